/*
 * Reacts to a local event rather than a property: the category and payload are ignored and the
 * message is fixed text. If the fragment is not added when the event arrives, nothing is shown and
 * the event is not retried.
 */
package com.dorbenex.smart.base;

import com.dorbenex.zen.core.localevent.LocalEventsListener;

/** Tells the user of the SmartFragment that the API key is invalid. */
class FragmentInvalidApiKeyListener extends LocalEventsListener {

	final SmartFragment owner;

	FragmentInvalidApiKeyListener(SmartFragment owner, int eventId, String name) {
		super(eventId, name);
		this.owner = owner;
	}

	@Override
	public void onReceive(String categoryId, Object payload) {
		// The toast needs the attached activity.
		if (owner.isAdded())
			owner.showToastLong("Invalid API Key");
	}
}
