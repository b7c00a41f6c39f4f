/*
 * Unlike FragmentInvalidApiKeyListener, this shows the toast on every event without checking the
 * owner's state; the category and payload are ignored.
 */
package com.dorbenex.smart.base;

import com.dorbenex.zen.core.localevent.LocalEventsListener;

/** Tells the user of the SmartActivity that the API key is invalid. */
class InvalidApiKeyListener extends LocalEventsListener {

	final SmartActivity owner;

	InvalidApiKeyListener(SmartActivity owner, int eventId, String name) {
		super(eventId, name);
		this.owner = owner;
	}

	@Override
	public void onReceive(String categoryId, Object payload) {
		owner.showToastLong("Invalid API Key");
	}
}
