/*
 * Throttles people refreshes driven by activity events using the shared static LocationHistory
 * state; the threshold check and the anchor move happen in that order on the receiving thread,
 * before any refresh starts.
 */
package com.dorbenex.smart.people;

import com.dorbenex.smart.location.LocationHistory;
import com.dorbenex.zen.core.localevent.LocalEventsListener;

/**
 * Activity events come very often, so this refreshes people only when the last fix is past the
 * people threshold; the anchor then moves to that fix. The refresh runs off the main thread.
 */
class ActivityListener extends LocalEventsListener {

    final SmartPeopleService service;

    ActivityListener(SmartPeopleService service, int eventId, String label) {
        super(eventId, label);
        this.service = service;
    }

    @Override
    public void onReceive(String label, Object payload) {
        if (LocationHistory.hasExceededPeopleThreshold()) {
            // The anchor moves before the refresh starts, so later events compare against the new
            // fix and do not start another refresh for the same movement.
            LocationHistory.updatePeopleThreshold(LocationHistory.getLastKnownLocation());
            new Thread(new RefreshTask(service)).start();
        }
    }
}
