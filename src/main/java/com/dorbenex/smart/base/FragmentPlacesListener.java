/*
 * Bridges one observable property to a SmartFragment: onChange ignores its propId argument and
 * casts the raw value to a list of places before handing it on.
 */
package com.dorbenex.smart.base;

import com.dorbenex.smart.places.PlaceEntry;
import com.dorbenex.zen.core.observableprops.ObservablePropertyListener;

import java.util.List;

/** Passes the places list OP to SmartFragment.smartPlacesChange; a cleared property arrives as null. */
class FragmentPlacesListener extends ObservablePropertyListener {

	final SmartFragment owner;

	FragmentPlacesListener(SmartFragment owner, int propId, String propName) {
		super(propId, propName);
		this.owner = owner;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onChange(int propId, Object value) {
		// The cast checks only List, not the element type, so a wrong element type fails later,
		// when the owner reads an element.
		owner.smartPlacesChange((List<PlaceEntry>) value);
	}
}
