/*
 * Forwards each change of the address property to the owning SmartCompatActivity, cast to
 * AddressEntry.
 */
package com.dorbenex.smart.base;

import com.dorbenex.smart.location.AddressEntry;
import com.dorbenex.zen.core.observableprops.ObservablePropertyListener;

/** Passes the address OP to SmartCompatActivity.smartAddressChange; a cleared property arrives as null. */
class CompatAddressOpListener extends ObservablePropertyListener {

	final SmartCompatActivity owner;

	CompatAddressOpListener(SmartCompatActivity owner, int propId, String propName) {
		super(propId, propName);
		this.owner = owner;
	}

	@Override
	public void onChange(int propId, Object value) {
		// A non-null value of another type throws ClassCastException before the owner runs. propId
		// is ignored.
		owner.smartAddressChange((AddressEntry) value);
	}
}
