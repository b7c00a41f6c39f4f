/*
 * Forwards each change of the high-accuracy flag property to the owning SmartCompatFragment.
 */
package com.dorbenex.smart.base;

import com.dorbenex.zen.core.observableprops.ObservablePropertyListener;

/** Passes the high-accuracy flag OP to SmartCompatFragment.smartIsHighAccuracy; a cleared (null) value is skipped. */
class CompatHighAccuracyListener extends ObservablePropertyListener {

	final SmartCompatFragment owner;

	CompatHighAccuracyListener(SmartCompatFragment owner, int propId, String propName) {
		super(propId, propName);
		this.owner = owner;
	}

	@Override
	public void onChange(int propId, Object value) {
		// The instanceof check also drops any value that is not a Boolean, so the unboxing in the
		// call never meets null. propId is ignored.
		if (value instanceof Boolean)
			owner.smartIsHighAccuracy((Boolean) value);
	}
}
