package com.dorbenex.smart.people;

import adapters.geonames.PersonAdapter;

import android.util.Base64;

import com.javadocmd.simplelatlng.LatLng;
import com.javadocmd.simplelatlng.LatLngTool;
import com.javadocmd.simplelatlng.util.LengthUnit;
import com.dorbenex.R;
import com.dorbenex.smart.location.LocationEntry;
import com.dorbenex.smart.location.LocationHistory;
import com.dorbenex.zen.core.SDK_Instrumentation;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zen.rpc.json.me.JSONException;
import zen.rpc.json.me.JSONObject;

/**
 * Read-only wrapper over a PersonAdapter. Each getter reports usage of Smart People through
 * recordUsage.
 */
public class PersonEntry {

    private PersonAdapter adapter;
    /**
     * This list is per instance, so each getter name is reported at most once per PersonEntry.
     */
    private List<String> recordedCalls = new ArrayList<>();

    public PersonEntry(PersonAdapter adapter){
        this.adapter = adapter;
    }

    static PersonEntry fromJson(JSONObject json){
        PersonAdapter adapter = PersonAdapter.fromJSON(json);
        return new PersonEntry(adapter);
    }

    /**
     * A null item is reported on every call. A named item is reported only on its first call for
     * this entry.
     */
    private void recordUsage(String item){
        if (item == null){
            SDK_Instrumentation.op_signal_used(R.id.op_SmartPeople);
            return;
        }

        if (!recordedCalls.contains(item)) {
            SDK_Instrumentation.op_signal_used(R.id.op_SmartPeople);
            recordedCalls.add(item);
        }
    }

    JSONObject toJson() throws JSONException {
        return adapter.toJSON();
    }

    /**
     * Get the contents of the User Activity string
     * @return The User Activity string value
     */
    public String getActivityString() {
        recordUsage("getActivityString");
        return adapter.get_useractivity();
    }

    /**
     * Get the Base64-decoded contents of the User Payload
     * @return The User Payload string, or null
     */
    public String getDataPayload() {
        recordUsage("getDataPayload");
        String payload = adapter.get_jsonpayload();
        if (payload != null){
            // This reverses the Base64 encoding done in SmartPeopleService.refreshPeople.
            // Malformed Base64 throws IllegalArgumentException out of this getter. The bytes are
            // decoded with the platform default charset.
            byte[] dw = Base64.decode(payload, Base64.DEFAULT);
            payload = new String(dw);
        }
        return payload;
    }

    /**
     * Get the approximate distance between the latest location entry and this person's coordinates.
     * @return The distance in meters between the user's location and this person,
     *         or -1 if the distance was not available
     */
    public int getDistanceFromUser(){
        // This also reports getLatitude and getLongitude usage. Any exception, including a missing
        // last known location, returns -1. The cast truncates, e.g. 1234.9 m becomes 1234.
        recordUsage("getDistanceFromUser");
        try {
            LocationEntry lastKnownLocation = LocationHistory.getLastKnownLocation();
            Double lat = getLatitude();
            Double lng = getLongitude();
            if (lat == null || lng == null)
                return -1;

            LatLng temp = new LatLng(lat, lng);
            return (int) LatLngTool.distance(lastKnownLocation.getLatLng(), temp, LengthUnit.METER);
        } catch (Exception e){
            AndroidUtils.log(IconPaths.DORBENEX_System, "Error getting distance from user: " + e.toString());
            return -1;
        }
    }

    /**
     * Get the approximate distance between the latest location entry and this person's coordinates.
     * @param units The LengthUnit in which you would like the distance returned
     * @return The distance between the user and this person, or -1 if the distance
     *         could not be calculated
     */
    public int getDistanceFromUser(LengthUnit units){
        // The result is truncated in the requested unit, so with kilometers any distance under 1
        // km returns 0.
        recordUsage("getDistanceFromUser");
        try {
            LocationEntry lastKnownLocation = LocationHistory.getLastKnownLocation();
            Double lat = getLatitude();
            Double lng = getLongitude();
            if (lat == null || lng == null)
                return -1;

            LatLng temp = new LatLng(lat, lng);
            return (int) LatLngTool.distance(lastKnownLocation.getLatLng(), temp, units);
        } catch (Exception e){
            AndroidUtils.log(IconPaths.DORBENEX_System, "Error getting distance from user: " + e.toString());
            return -1;
        }
    }

    /**
     * Returns a Double representing the user's lat value as perceived by Smart People
     * @return The user's latitude as perceived by Smart People, or null if the value was not
     *         present in the response from Smart People or if the value was of an invalid type
     */
    public Double getLatitude() {
        // A parse failure is logged and returns null rather than throwing.
        recordUsage("getLatitude");
        String tempDub = adapter.get_lat();
        if (tempDub != null){
            try {
                return Double.parseDouble(tempDub);
            } catch (Exception e){
                AndroidUtils.log(IconPaths.DORBENEX_System, "Error parsing lat double: " + e.toString());
            }
        }
        return null;
    }

    /**
     * Returns a Double representing the user's lon value as perceived by Smart People
     * @return The user's longitude as perceived by Smart People, or null if the value was not
     *         present in the response from Smart People or if the value was of an invalid type
     */
    public Double getLongitude() {
        recordUsage("getLongitude");
        String tempDub = adapter.get_lon();
        if (tempDub != null){
            try {
                return Double.parseDouble(tempDub);
            } catch (Exception e){
                AndroidUtils.log(IconPaths.DORBENEX_System, "Error parsing lat double: " + e.toString());
            }
        }
        return null;
    }

    /**
     * Get the timestamp representing when this person was found nearby
     * @return The timestamp of this encounter
     */
    public Date getTimeStamp() {
        recordUsage("getTimeStamp");
        return adapter.get_timestamp();
    }

    /**
     * Returns the nearby user's user token
     * @return The user token representing this nearby user
     */
    public String getUserToken() {
        recordUsage("getUserToken");
        return adapter.get_token();
    }

    @Override
    public String toString(){
        // Building this string calls every getter, so it reports usage of all of them, including
        // the distance.
        return "Person\n  User Token: " + this.getUserToken() +
                "\n  Latitude: " + this.getLatitude() +
                "\n  Longitude: " + this.getLongitude() +
                "\n  Timestamp: " + this.getTimeStamp() +
                "\n  Activity: " + this.getActivityString() +
                "\n  Distance to user: " + this.getDistanceFromUser() + " m" +
                "\n  Data Payload: " + this.getDataPayload() + "\n";
    }
}
