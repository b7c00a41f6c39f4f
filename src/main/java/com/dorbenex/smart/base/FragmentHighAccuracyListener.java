/*
 * Bridges one observable property to a SmartFragment, unboxing the value to the owner's flag
 * callback and ignoring the propId argument.
 */
package com.dorbenex.smart.base;

import com.dorbenex.zen.core.observableprops.ObservablePropertyListener;

/** Passes the high-accuracy flag OP to SmartFragment.smartIsHighAccuracy; a cleared (null) value is skipped. */
class FragmentHighAccuracyListener extends ObservablePropertyListener {

	final SmartFragment owner;

	FragmentHighAccuracyListener(SmartFragment owner, int propId, String propName) {
		super(propId, propName);
		this.owner = owner;
	}

	@Override
	public void onChange(int propId, Object value) {
		// instanceof is false for null and for any non-Boolean, so the owner never sees a cleared
		// or mistyped flag and keeps its last value.
		if (value instanceof Boolean)
			owner.smartIsHighAccuracy((Boolean) value);
	}
}
