/*
 * Runs two owner steps in a fixed order: the resources are added before onSmartReady, so the ready
 * step finds them in place.
 */
package com.dorbenex.smart.base;

/** Adds the default resources of the SmartCompatActivity, then tells it that it is ready. */
class CompatDelayedStartTask implements Runnable {

	final SmartCompatActivity owner;

	CompatDelayedStartTask(SmartCompatActivity owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.addDefaultResources();
		owner.onSmartReady();
	}
}
