/*
 * Forwards each change of the address property to the owning SmartCompatFragment, cast to
 * AddressEntry.
 */
package com.dorbenex.smart.base;

import com.dorbenex.smart.location.AddressEntry;
import com.dorbenex.zen.core.observableprops.ObservablePropertyListener;

/** Passes the address OP to SmartCompatFragment.smartAddressChange; a cleared property arrives as null. */
class CompatAddressListener extends ObservablePropertyListener {

	final SmartCompatFragment owner;

	CompatAddressListener(SmartCompatFragment owner, int propId, String propName) {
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
