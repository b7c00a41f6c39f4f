/*
 * Bridges one observable property to a SmartFragment: onChange ignores its propId argument and
 * casts the raw value before handing it to the owner.
 */
package com.dorbenex.smart.base;

import com.dorbenex.smart.activity.ActivityEntry;
import com.dorbenex.zen.core.observableprops.ObservablePropertyListener;

/** Passes the user activity OP to SmartFragment.smartActivityChange; a cleared property arrives as null. */
class FragmentActivityListener extends ObservablePropertyListener {

	final SmartFragment owner;

	FragmentActivityListener(SmartFragment owner, int propId, String propName) {
		super(propId, propName);
		this.owner = owner;
	}

	@Override
	public void onChange(int propId, Object value) {
		// A value of any other type throws ClassCastException here, while null passes the cast and
		// reaches the owner.
		owner.smartActivityChange((ActivityEntry) value);
	}
}
