/*
 * On every event it receives, calls service.saveStateToDb and ignores the label and the payload.
 * The event id and the label are passed on to LocalEventsListener.
 */
package com.dorbenex.smart.activity;

import com.dorbenex.zen.core.localevent.LocalEventsListener;

/**
 * On each activity added to ActivityHistory, publishes and saves it through the service.
 */
class ActfivityHistoryListener extends LocalEventsListener {

	final SmartActivityService service;

	ActfivityHistoryListener(SmartActivityService service, int onEventId, String label) {
		super(onEventId, label);
		this.service = service;
	}

	@Override
	public void onReceive(String label, Object payload) {
		service.saveStateToDb();
	}
}
