/*
 * Runs two owner steps in a fixed order: the default listeners are registered before
 * onDefaultSetup, so the setup runs with them already in place.
 */
package com.dorbenex.smart.base;

/** Registers the default listeners of the SmartCompatFragment, then runs its default setup. */
class CompatViewsInflatedTask implements Runnable {

	final SmartCompatFragment owner;

	CompatViewsInflatedTask(SmartCompatFragment owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.registerDefaultListeners();
		owner.onDefaultSetup();
	}
}
