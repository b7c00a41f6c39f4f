/*
 * Forwards each change of the places list property to the owning SmartCompatFragment, cast to a
 * list of PlaceEntry.
 */
package com.dorbenex.smart.base;

import com.dorbenex.smart.places.PlaceEntry;
import com.dorbenex.zen.core.observableprops.ObservablePropertyListener;

import java.util.List;

/** Passes the places list OP to SmartCompatFragment.smartPlacesChange; a cleared property arrives as null. */
class CompatPlacesListener extends ObservablePropertyListener {

	final SmartCompatFragment owner;

	CompatPlacesListener(SmartCompatFragment owner, int propId, String propName) {
		super(propId, propName);
		this.owner = owner;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onChange(int propId, Object value) {
		// The cast is unchecked: a list that holds other element types passes here and fails only
		// when the owner reads an element.
		owner.smartPlacesChange((List<PlaceEntry>) value);
	}
}
