/*
 * Runs both steps as one Runnable, so onDefaultSetup always starts with the default listeners
 * already registered.
 */
package com.dorbenex.smart.base;

/** Registers the default listeners of the SmartFragment, then runs its default setup. */
class FragmentViewsInflatedTask implements Runnable {

	final SmartFragment owner;

	FragmentViewsInflatedTask(SmartFragment owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.registerDefaultListeners();
		owner.onDefaultSetup();
	}
}
