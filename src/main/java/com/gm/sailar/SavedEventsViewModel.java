/*
 * Copies nine fields out of a ParseObject once, in the constructor, and exposes them read-only, so
 * later changes to that ParseObject are not seen. Identity rests on eventId alone, with equals and
 * hashCode kept in agreement, so two pins of the same event give equal models.
 */
package com.gm.sailar;

import com.parse.ParseObject;

/**
 * One saved event, read from a pinned Parse "SavedEvents" object. Two models are equal when they
 * name the same event id, so the adapter can find a row's model in its list.
 */
public class SavedEventsViewModel {
    private String eventId;
    private String eventName;
    private String eventInfo;
    private String eventStartDate;
    private String eventLink;
    private String eventImage;
    private double eventLatitude;
    private double eventLongitude;
    private String eventCategory;

    /**
     * getString gives null for a missing or non-string key and getDouble gives 0 for a missing or
     * non-number one, so an incomplete pin yields null text and a 0, 0 position rather than an
     * exception.
     */
    public SavedEventsViewModel(ParseObject savedEvent) {
        eventId = savedEvent.getString("eventId");
        eventName = savedEvent.getString("eventName");
        eventInfo = savedEvent.getString("eventInfo");
        eventStartDate = savedEvent.getString("eventStartDate");
        eventLink = savedEvent.getString("eventLink");
        eventImage = savedEvent.getString("eventImage");
        eventLatitude = savedEvent.getDouble("eventLatitude");
        eventLongitude = savedEvent.getDouble("eventLongitude");
        eventCategory = savedEvent.getString("eventCategory");
    }

    public String getEventId() {
        return eventId;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventInfo() {
        return eventInfo;
    }

    public String getEventStartDate() {
        return eventStartDate;
    }

    public String getEventLink() {
        return eventLink;
    }

    public String getEventImage() {
        return eventImage;
    }

    public double getEventLatitude() {
        return eventLatitude;
    }

    public double getEventLongitude() {
        return eventLongitude;
    }

    public String getEventCategory() {
        return eventCategory;
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals makes two models that both lack an eventId equal; an instance of a
        // subclass also passes the instanceof test.
        return o instanceof SavedEventsViewModel && java.util.Objects.equals(eventId, ((SavedEventsViewModel) o).eventId);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode maps a null eventId to 0, matching equals for models without an id.
        return java.util.Objects.hashCode(eventId);
    }
}
