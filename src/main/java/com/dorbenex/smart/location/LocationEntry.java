/*
 * Holds one location fix as primitive fields and converts it to and from JSON text under the same
 * seven keys. Usage is reported through recordUsage, which remembers getter names per entry so
 * each getter signals once. recordedCalls is not part of the JSON, so an entry rebuilt by
 * fromJSONString signals afresh.
 */
package com.dorbenex.smart.location;

import com.javadocmd.simplelatlng.LatLng;
import com.dorbenex.R;
import com.dorbenex.zen.core.SDK_Instrumentation;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One location fix, the value of op_SmartLocation_Location. The getters other than getLatLng (which
 * the SDK uses internally) report their first use on this entry through SDK_Instrumentation.
 */
public class LocationEntry {

	private final float		accuracy;	// m
	private final double	altitude;	// m
	private final float		bearing;	// degrees
	private final double	latitude;
	private final double	longitude;
	private final float		speed;		// m/s
	private final long		time;		// epoch ms
	/**
	 * Getter names that have already signalled on this entry; not saved by toJSONString.
	 */
	private final List<String> recordedCalls = new ArrayList<>();

	public LocationEntry(float accuracy, double altitude, float bearing, double latitude, double longitude, float speed, long time) {
		this.accuracy = accuracy;
		this.altitude = altitude;
		this.bearing = bearing;
		this.latitude = latitude;
		this.longitude = longitude;
		this.speed = speed;
		this.time = time;
	}

	private void recordUsage(String item) {
		// For example, getSpeed twice sends one signal, while getSpeed then getTime sends two.
		if (!recordedCalls.contains(item)) {
			SDK_Instrumentation.op_signal_used(R.id.op_SmartLocation_Location);
			recordedCalls.add(item);
		}
	}

	/**
	 * A new LatLng on each call, built straight from the fields, so callers never share an
	 * instance and no use is recorded.
	 */
	public LatLng getLatLng() {
		return new LatLng(latitude, longitude);
	}

	public float getAccuracy() {
		recordUsage("getAccuracy");
		return accuracy;
	}

	public double getAltitude() {
		recordUsage("getAltitude");
		return altitude;
	}

	public float getBearing() {
		recordUsage("getBearing");
		return bearing;
	}

	public double getLatitude() {
		recordUsage("getLatitude");
		return latitude;
	}

	public double getLongitude() {
		recordUsage("getLongitude");
		return longitude;
	}

	public float getSpeed() {
		recordUsage("getSpeed");
		return speed;
	}

	public long getTime() {
		recordUsage("getTime");
		return time;
	}

	public String toJSONString() throws JSONException {
		// The float fields widen to double on output, which is exact, so the float casts in
		// fromJSONString give the same values back.
		return new JSONObject().put("accuracy", accuracy).put("altitude", altitude).put("bearing", bearing)
				.put("latitude", latitude).put("longitude", longitude).put("speed", speed).put("time", time).toString();
	}

	/**
	 * Reads what toJSONString wrote. Null for null input or text that does not parse.
	 */
	public static LocationEntry fromJSONString(String jsonString) {
		if (jsonString == null) return null;
		try {
			JSONObject json = new JSONObject(jsonString);
			// Every key is required: getDouble and getLong throw on a missing one, so a partial
			// text yields null, not zeros. A float round-trips exactly, e.g. 12.3f is written as
			// 12.300000190734863 and cast back to 12.3f.
			return new LocationEntry((float) json.getDouble("accuracy"), json.getDouble("altitude"), (float) json.getDouble("bearing"),
					json.getDouble("latitude"), json.getDouble("longitude"), (float) json.getDouble("speed"), json.getLong("time"));
		} catch (JSONException e) {
			AndroidUtils.logErr(IconPaths.DORBENEX_SmartLocation, "LocationEntry - cannot parse " + jsonString, e);
			return null;
		}
	}

	@Override
	public String toString() {
		// Reads the fields rather than the getters, so logging sends no usage signal; Date shows
		// the time in the default time zone.
		return String.format("LocationEntry: %s, %s (accuracy %s m, altitude %s m, bearing %s, speed %s m/s) at %s",
				latitude, longitude, accuracy, altitude, bearing, speed, new Date(time));
	}
}
