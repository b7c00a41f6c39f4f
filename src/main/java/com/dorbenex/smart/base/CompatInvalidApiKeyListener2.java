/*
 * Shows a long "Invalid API Key" toast on the owning SmartCompatActivity whenever its event
 * arrives. The category and the payload are ignored, and nothing is checked before the toast.
 */
package com.dorbenex.smart.base;

import com.dorbenex.zen.core.localevent.LocalEventsListener;

/** Tells the user of the SmartCompatActivity that the API key is invalid. */
class CompatInvalidApiKeyListener2 extends LocalEventsListener {

	final SmartCompatActivity owner;

	CompatInvalidApiKeyListener2(SmartCompatActivity owner, int eventId, String name) {
		super(eventId, name);
		this.owner = owner;
	}

	@Override
	public void onReceive(String categoryId, Object payload) {
		owner.showToastLong("Invalid API Key");
	}
}
