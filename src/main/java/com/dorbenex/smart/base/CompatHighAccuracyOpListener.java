/*
 * Forwards each change of the high-accuracy flag property to the owning SmartCompatActivity.
 */
package com.dorbenex.smart.base;

import com.dorbenex.zen.core.observableprops.ObservablePropertyListener;

/** Passes the high-accuracy flag OP to SmartCompatActivity.smartIsHighAccuracy; a cleared (null) value is skipped. */
class CompatHighAccuracyOpListener extends ObservablePropertyListener {

	final SmartCompatActivity owner;

	CompatHighAccuracyOpListener(SmartCompatActivity owner, int propId, String propName) {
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
