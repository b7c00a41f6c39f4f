/*
 * Packages the start-up of a SmartActivity as one Runnable, adding resources first so onSmartReady
 * runs with them in place.
 */
package com.dorbenex.smart.base;

/** Adds the default resources of the SmartActivity, then tells it that it is ready. */
class DelayedStartTask implements Runnable {

	final SmartActivity owner;

	DelayedStartTask(SmartActivity owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.addDefaultResources();
		owner.onSmartReady();
	}
}
