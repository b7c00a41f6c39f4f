/*
 * Forwards each change of the user activity property to the owning SmartCompatActivity, cast to
 * ActivityEntry.
 */
package com.dorbenex.smart.base;

import com.dorbenex.smart.activity.ActivityEntry;
import com.dorbenex.zen.core.observableprops.ObservablePropertyListener;

/** Passes the user activity OP to SmartCompatActivity.smartActivityChange; a cleared property arrives as null. */
class CompatActivityOpListener extends ObservablePropertyListener {

	final SmartCompatActivity owner;

	CompatActivityOpListener(SmartCompatActivity owner, int propId, String propName) {
		super(propId, propName);
		this.owner = owner;
	}

	@Override
	public void onChange(int propId, Object value) {
		// A non-null value of another type throws ClassCastException before the owner runs. propId
		// is ignored.
		owner.smartActivityChange((ActivityEntry) value);
	}
}
