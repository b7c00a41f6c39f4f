/*
 * Bridges the local event bus to SmartPlacesService: the fetch is called directly on the thread
 * delivering the event, and categoryId is not read.
 */
package com.dorbenex.smart.places;

import com.dorbenex.smart.location.LocationEntry;
import com.dorbenex.zen.core.localevent.LocalEventsListener;

/**
 * Listens to evt_places_movement (fired by LocationHistory with the new LocationEntry) and makes
 * the service fetch the places around that location.
 */
class PlacesMovementListener extends LocalEventsListener {

    final SmartPlacesService service;

    PlacesMovementListener(SmartPlacesService service, int eventId, String categoryId) {
        super(eventId, categoryId);
        this.service = service;
    }

    @Override
    public void onReceive(String categoryId, Object payload) {
        // Any other payload carries no location to search around, so it is ignored.
        if (payload instanceof LocationEntry) {
            // A null payload also fails instanceof, so it is dropped like any other type.
            service.fetchPlaces((LocationEntry) payload);
        }
    }
}
