/*
 * Holds one review as final fields and converts it to and from a map with the details' keys;
 * fromJSON reads that map back and fills anything missing with defaults rather than failing.
 */
package com.dorbenex.smart.places;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One review of a place, as given in the place details.
 */
public class Review {

    private final int rating;
    private final String text;
    private final String authorName;
    private final String authorUrl;
    /**
     * Seconds since the epoch.
     */
    private final long time;

    public Review(int rating, String text, String authorName, String authorUrl, long time) {
        this.rating = rating;
        this.text = text;
        this.authorName = authorName;
        this.authorUrl = authorUrl;
        this.time = time;
    }

    /**
     * Rebuilds a review saved by {@link #toMap()}.
     */
    static Review fromJSON(JSONObject j) {
        // optInt and optLong give 0 for a missing rating or time, so a review saved without them
        // comes back with 0 instead of an error.
        return new Review(j.optInt("rating"), j.optString("text", null), j.optString("author_name", null),
                j.optString("author_url", null), j.optLong("time"));
    }

    /**
     * Same keys as the details JSON. Null texts are left out.
     */
    Map<String, Object> toMap() {
        Map<String, Object> m = new HashMap<String, Object>();
        // rating and time are primitives, so they are always written and round-trip exactly; the
        // null checks below keep absent texts absent after fromJSON.
        m.put("rating", rating);
        m.put("time", time);
        if (text != null) m.put("text", text);
        if (authorName != null) m.put("author_name", authorName);
        if (authorUrl != null) m.put("author_url", authorUrl);
        return m;
    }

    /**
     * Review getters send no usage signal, unlike those of PlaceEntry.
     */
    public int getRating() {
        return rating;
    }

    public String getText() {
        return text;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getAuthorUrl() {
        return authorUrl;
    }

    public long getTime() {
        return time;
    }
}
