/*
 * Bridges one observable property to a SmartActivity: onChange ignores its propId argument and
 * casts the raw value to a list of people before handing it on.
 */
package com.dorbenex.smart.base;

import com.dorbenex.smart.people.PersonEntry;
import com.dorbenex.zen.core.observableprops.ObservablePropertyListener;

import java.util.List;

/** Passes the people list OP to SmartActivity.smartPeopleChange; a cleared property arrives as null. */
class PeopleOpListener extends ObservablePropertyListener {

	final SmartActivity owner;

	PeopleOpListener(SmartActivity owner, int propId, String propName) {
		super(propId, propName);
		this.owner = owner;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onChange(int propId, Object value) {
		// Only List is checked at run time, so a list holding other element types fails later,
		// where the owner reads an element.
		owner.smartPeopleChange((List<PersonEntry>) value);
	}
}
