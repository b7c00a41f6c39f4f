/*
 * Starts a RefreshTask for the shared service on a new thread for every event it receives; neither
 * the label nor the payload is read.
 */
package com.dorbenex.smart.people;

import com.dorbenex.zen.core.localevent.LocalEventsListener;

/**
 * Refreshes people on each people movement (evt_people_movement, fired by LocationHistory once the
 * user is past the people threshold). Events arrive on the main thread, so the refresh runs on a
 * thread of its own.
 */
class LocationListener2 extends LocalEventsListener {

    final SmartPeopleService service;

    LocationListener2(SmartPeopleService service, int eventId, String label) {
        super(eventId, label);
        this.service = service;
    }

    @Override
    public void onReceive(String label, Object payload) {
        // A new Thread per event, so two events in quick succession start two overlapping
        // refreshes.
        new Thread(new RefreshTask(service)).start();
    }
}
