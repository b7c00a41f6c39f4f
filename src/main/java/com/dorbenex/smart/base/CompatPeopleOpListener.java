/*
 * Forwards each change of the people list property to the owning SmartCompatActivity, cast to a
 * list of PersonEntry.
 */
package com.dorbenex.smart.base;

import com.dorbenex.smart.people.PersonEntry;
import com.dorbenex.zen.core.observableprops.ObservablePropertyListener;

import java.util.List;

/** Passes the people list OP to SmartCompatActivity.smartPeopleChange; a cleared property arrives as null. */
class CompatPeopleOpListener extends ObservablePropertyListener {

	final SmartCompatActivity owner;

	CompatPeopleOpListener(SmartCompatActivity owner, int propId, String propName) {
		super(propId, propName);
		this.owner = owner;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onChange(int propId, Object value) {
		// The cast is unchecked: a list that holds other element types passes here and fails only
		// when the owner reads an element.
		owner.smartPeopleChange((List<PersonEntry>) value);
	}
}
