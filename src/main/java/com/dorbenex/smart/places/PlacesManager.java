/*
 * A single-constant enum serving as the one shared settings holder. Both fields are volatile, so a
 * value set on one thread is seen by the next read on any other thread, but the two settings are
 * read and written independently.
 */
package com.dorbenex.smart.places;

/**
 * Settings of Smart Places.
 */
public enum PlacesManager {

    INSTANCE;

    /**
     * setRadius has no range check, so any int, including zero or a negative value, is stored as
     * given.
     */
    private volatile int radius = 1000;
    private volatile boolean includingImages = false;

    /**
     * The search radius, in meters. It is also the distance the user must move before the places
     * are fetched again (LocationHistory).
     * @return The radius in meters, 1000 by default
     */
    public int getRadius() {
        return radius;
    }

    /**
     * Sets the search radius in meters, which is also the movement that triggers a new fetch.
     * @param radius The radius in meters
     */
    public void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * Whether the photos of each place are downloaded as Bitmaps (see PlaceEntry.getImages()).
     * @return True if photos are downloaded; false by default
     */
    public boolean isIncludingImages() {
        return includingImages;
    }

    /**
     * The setting is only read, not acted on here; a change matters only to later fetches that
     * consult it.
     */
    public void setIncludingImages(boolean includingImages) {
        this.includingImages = includingImages;
    }
}
