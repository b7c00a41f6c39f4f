/*
 * Bridges one observable property to a SmartActivity: onChange ignores its propId argument and
 * casts the raw value before handing it to the owner.
 */
package com.dorbenex.smart.base;

import com.dorbenex.smart.location.LocationEntry;
import com.dorbenex.zen.core.observableprops.ObservablePropertyListener;

/** Passes the location OP to SmartActivity.smartLatLngChange; a cleared property arrives as null. */
class LocationOpListener extends ObservablePropertyListener {

	final SmartActivity owner;

	LocationOpListener(SmartActivity owner, int propId, String propName) {
		super(propId, propName);
		this.owner = owner;
	}

	@Override
	public void onChange(int propId, Object value) {
		// A value that is not a LocationEntry throws ClassCastException here, while null passes
		// the cast.
		owner.smartLatLngChange((LocationEntry) value);
	}
}
