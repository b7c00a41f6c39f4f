/*
 * Forwards each change of the user activity property to the owning SmartActivity, cast to
 * ActivityEntry.
 */
package com.dorbenex.smart.base;

import com.dorbenex.smart.activity.ActivityEntry;
import com.dorbenex.zen.core.observableprops.ObservablePropertyListener;

/** Passes the user activity OP to SmartActivity.smartActivityChange; a cleared property arrives as null. */
class ActivityOpListener extends ObservablePropertyListener {

	final SmartActivity owner;

	ActivityOpListener(SmartActivity owner, int propId, String propName) {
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
