/*
 * Each event starts a RefreshTask for the service on a fresh thread; neither the label nor the
 * payload argument is read, so the event serves only as a trigger.
 */
package com.dorbenex.smart.people;

import com.dorbenex.zen.core.localevent.LocalEventsListener;

/**
 * Refreshes people when PeopleManager.setDataPayload sets a new payload (evt_payload_set), so the
 * server gets it without waiting for the timer. The refresh runs off the main thread.
 */
class PayloadListener extends LocalEventsListener {

    final SmartPeopleService service;

    PayloadListener(SmartPeopleService service, int eventId, String label) {
        super(eventId, label);
        this.service = service;
    }

    @Override
    public void onReceive(String label, Object payload) {
        new Thread(new RefreshTask(service)).start();
    }
}
