/*
 * Holds one place: the four identifying fields are final and set at construction, while the
 * details are filled by package-private setters and then read through public getters. toMap and
 * fromJSON convert to and from the saved form under the same keys, with enums as names and reviews
 * as maps, leaving out images. Every public getter except the photo-url and image accessors
 * signals on every call, with no per-entry deduplication, unlike the location entries.
 */
package com.dorbenex.smart.places;

import android.graphics.Bitmap;

import com.dorbenex.R;
import com.dorbenex.zen.core.SDK_Instrumentation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A place found near the user by Smart Places. Built by PlacesFetchTask from the place details;
 * the getters the app reads report the use of Smart Places.
 */
public class PlaceEntry {

    private final String name;
    private final Double latitude;
    private final Double longitude;
    private final String placeId;
    /**
     * The detail fields stay null until a setter or fromJSON sets them, and toMap drops whichever
     * are still null.
     */
    private String address;
    private String phoneNumber;
    private String internationalPhoneNumber;
    private String iconUrl;
    private Double rating;
    private String url;
    private String vicinity;
    private String website;
    private PriceLevel priceLevel;
    private String[] openHours;
    /**
     * The three lists start empty, so toMap and fromJSON work even if no setter ran; toMap
     * iterates types and reviews without a null check, so their setters must not pass null.
     */
    private List<PlaceType> types = new ArrayList<PlaceType>();
    private List<Review> reviews = new ArrayList<Review>();
    private List<String> photoUrls = new ArrayList<String>();
    /**
     * Synchronized, because one PhotoDownloadTask per photo url adds to it from pool threads.
     */
    private final List<Bitmap> images = Collections.synchronizedList(new ArrayList<Bitmap>());

    /**
     * Any argument may be null.
     */
    PlaceEntry(String name, Double latitude, Double longitude, String placeId) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.placeId = placeId;
    }

    /**
     * Rebuilds an entry saved by {@link #toMap()} (the "smart_places" DB value). Images are not
     * saved, so a restored entry has none.
     */
    static PlaceEntry fromJSON(JSONObject j) throws JSONException {
        // The has checks keep a missing coordinate or rating null rather than 0.0.
        PlaceEntry p = new PlaceEntry(j.optString("name", null), j.has("lat") ? Double.valueOf(j.getDouble("lat")) : null,
                j.has("lng") ? Double.valueOf(j.getDouble("lng")) : null, j.optString("place_id", null));
        p.address = j.optString("address", null);
        p.phoneNumber = j.optString("phone_number", null);
        p.internationalPhoneNumber = j.optString("international_phone_number", null);
        p.iconUrl = j.optString("icon_url", null);
        p.rating = j.has("rating") ? Double.valueOf(j.getDouble("rating")) : null;
        p.url = j.optString("url", null);
        p.vicinity = j.optString("vicinity", null);
        p.website = j.optString("website", null);
        // valueOf takes the enum name that toMap writes; an unknown name throws
        // IllegalArgumentException, which is not a JSONException and so reaches the caller.
        p.priceLevel = j.has("price_level") ? PriceLevel.valueOf(j.getString("price_level")) : null;
        JSONArray a = j.optJSONArray("types");
        for (int i = 0; a != null && i < a.length(); i++) {
            p.types.add(PlaceType.valueOf(a.getString(i)));
        }
        a = j.optJSONArray("reviews");
        for (int i = 0; a != null && i < a.length(); i++) {
            // Each review is rebuilt by Review.fromJSON, where a missing rating or time becomes 0.
            p.reviews.add(Review.fromJSON(a.getJSONObject(i)));
        }
        a = j.optJSONArray("photos");
        for (int i = 0; a != null && i < a.length(); i++) {
            p.photoUrls.add(a.getString(i));
        }
        // openHours stays null when the key is absent, which keeps "no hours" apart from an empty
        // array.
        a = j.optJSONArray("open_hours_string");
        if (a != null) {
            p.openHours = new String[a.length()];
            for (int i = 0; i < a.length(); i++) {
                p.openHours[i] = a.getString(i);
            }
        }
        return p;
    }

    /**
     * JSON-ready values under the keys of the details JSON: enums as their names, reviews as maps,
     * no images. Null values are left out.
     */
    Map<String, Object> toMap() {
        // A HashMap, so the order of keys in the saved form is not fixed.
        Map<String, Object> m = new HashMap<String, Object>();
        put(m, "name", name);
        put(m, "lat", latitude);
        put(m, "lng", longitude);
        put(m, "place_id", placeId);
        put(m, "address", address);
        put(m, "phone_number", phoneNumber);
        put(m, "international_phone_number", internationalPhoneNumber);
        put(m, "icon_url", iconUrl);
        put(m, "rating", rating);
        put(m, "url", url);
        put(m, "vicinity", vicinity);
        put(m, "website", website);
        put(m, "price_level", priceLevel == null ? null : priceLevel.name());
        put(m, "open_hours_string", openHours);
        List<String> typeNames = new ArrayList<String>();
        for (PlaceType t : types) {
            typeNames.add(t.name());
        }
        // The three lists are always present, possibly empty, unlike the null-skipping fields
        // above.
        m.put("types", typeNames);
        List<Map<String, Object>> reviewMaps = new ArrayList<Map<String, Object>>();
        for (Review r : reviews) {
            reviewMaps.add(r.toMap());
        }
        m.put("reviews", reviewMaps);
        // Stores the photoUrls list object itself, not a copy.
        m.put("photos", photoUrls);
        return m;
    }

    private static void put(Map<String, Object> m, String key, Object value) {
        // Because nulls never become keys, fromJSON's has checks and optString fallbacks restore
        // them as null.
        if (value != null) {
            m.put(key, value);
        }
    }

    /**
     * Counts one use of Smart Places by the app.
     */
    private static void used() {
        // Runs on every getter call, so reading the name twice counts two uses.
        SDK_Instrumentation.op_signal_used(R.id.op_SmartPlaces);
    }

    void setAddress(String address) {
        this.address = address;
    }

    void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    void setInternationalPhoneNumber(String internationalPhoneNumber) {
        this.internationalPhoneNumber = internationalPhoneNumber;
    }

    void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    void setRating(Double rating) {
        this.rating = rating;
    }

    void setUrl(String url) {
        this.url = url;
    }

    void setVicinity(String vicinity) {
        this.vicinity = vicinity;
    }

    void setWebsite(String website) {
        this.website = website;
    }

    void setPriceLevel(PriceLevel priceLevel) {
        this.priceLevel = priceLevel;
    }

    void setOpenHours(String[] openHours) {
        this.openHours = openHours;
    }

    void setTypes(List<PlaceType> types) {
        // The list is stored, not copied, so later changes by the caller show through getTypes and
        // toMap.
        this.types = types;
    }

    void setReviews(List<Review> reviews) {
        this.reviews = reviews;
    }

    void setPhotoUrls(List<String> photoUrls) {
        this.photoUrls = photoUrls;
    }

    public String getName() {
        used();
        return name;
    }

    public Double getLatitude() {
        used();
        return latitude;
    }

    public Double getLongitude() {
        used();
        return longitude;
    }

    public String getPlaceId() {
        used();
        return placeId;
    }

    public String getAddress() {
        used();
        return address;
    }

    public String getPhoneNumber() {
        used();
        return phoneNumber;
    }

    public String getInternationalPhoneNumber() {
        used();
        return internationalPhoneNumber;
    }

    public String getIconUrl() {
        used();
        return iconUrl;
    }

    /**
     * @return The rating, or null if the place has none
     */
    public Double getRating() {
        used();
        return rating;
    }

    public String getUrl() {
        used();
        return url;
    }

    public String getVicinity() {
        used();
        return vicinity;
    }

    public String getWebsite() {
        used();
        return website;
    }

    /**
     * @return The price level, or null if the place has none
     */
    public PriceLevel getPriceLevel() {
        used();
        return priceLevel;
    }

    /**
     * @return The opening hours, one line per day, or null if the place has none
     */
    public String[] getOpenHours() {
        used();
        return openHours;
    }

    public List<PlaceType> getTypes() {
        used();
        return types;
    }

    public List<Review> getReviews() {
        used();
        return reviews;
    }

    /**
     * Not counted as a use: PlacesFetchTask reads it for every place it downloads photos for.
     */
    public List<String> getPhotoUrls() {
        return photoUrls;
    }

    /**
     * The downloaded photos (empty unless PlacesManager.isIncludingImages()). Thread-safe; iterate
     * it inside synchronized (list). Not counted as a use, for the same reason as getPhotoUrls().
     */
    public List<Bitmap> getImages() {
        return images;
    }
}
