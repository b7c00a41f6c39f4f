/*
 * Forwards each change of the location property to the owning SmartCompatActivity, cast to
 * LocationEntry.
 */
package com.dorbenex.smart.base;

import com.dorbenex.smart.location.LocationEntry;
import com.dorbenex.zen.core.observableprops.ObservablePropertyListener;

/** Passes the location OP to SmartCompatActivity.smartLatLngChange; a cleared property arrives as null. */
class CompatLocationOpListener extends ObservablePropertyListener {

	final SmartCompatActivity owner;

	CompatLocationOpListener(SmartCompatActivity owner, int propId, String propName) {
		super(propId, propName);
		this.owner = owner;
	}

	@Override
	public void onChange(int propId, Object value) {
		// A non-null value of another type throws ClassCastException before the owner runs. propId
		// is ignored.
		owner.smartLatLngChange((LocationEntry) value);
	}
}
