/*
 * Holds one activity reading as three final values and turns it into JSON text and back. The
 * getters report each distinct call once per entry through recordUsage. toString, toJSONString and
 * same-package reads of the fields go straight to the fields and report nothing. ActivityHistory
 * creates the entries and reads type directly.
 */
package com.dorbenex.smart.activity;

import com.google.android.gms.location.DetectedActivity;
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
 * One recognised user activity (a DetectedActivity type with its confidence and time), the value of
 * op_SmartActivity_UserActivity. Each getter reports its first use on this entry through
 * SDK_Instrumentation.
 */
public class ActivityEntry {

	final int		type;
	final int		confidence;		// percent
	final long		time;			// epoch ms
	/**
	 * Names of the getters already reported for this entry. There are at most four, so the linear
	 * contains check stays short.
	 */
	private final List<String> recordedCalls = new ArrayList<>();

	public ActivityEntry(int type, int confidence, long time) {
		this.type = type;
		this.confidence = confidence;
		this.time = time;
	}

	private void recordUsage(String item) {
		// Example: calling getType twice and getTime once calls op_signal_used twice, once for
		// each distinct name.
		if (!recordedCalls.contains(item)) {
			SDK_Instrumentation.op_signal_used(R.id.op_SmartActivity_UserActivity);
			recordedCalls.add(item);
		}
	}

	/**
	 * @return a DetectedActivity type, e.g. DetectedActivity.WALKING
	 */
	public int getType() {
		recordUsage("getType");
		return type;
	}

	public int getConfidence() {
		recordUsage("getConfidence");
		return confidence;
	}

	public long getTime() {
		recordUsage("getTime");
		return time;
	}

	public String getActivityString() {
		recordUsage("getActivityString");
		// Reports only its own use; the static overload it calls reports nothing.
		return getActivityString(type);
	}

	/**
	 * The name of a DetectedActivity type; "Unknown" for UNKNOWN and any type not listed.
	 */
	public static String getActivityString(int activityType) {
		switch (activityType) {
			case DetectedActivity.IN_VEHICLE:	return "In Vehicle";
			case DetectedActivity.ON_BICYCLE:	return "On Bicycle";
			case DetectedActivity.ON_FOOT:		return "On Foot";
			case DetectedActivity.STILL:		return "Still";
			case DetectedActivity.TILTING:		return "Tilting";
			case DetectedActivity.WALKING:		return "Walking";
			case DetectedActivity.RUNNING:		return "Running";
			default:							return "Unknown";
		}
	}

	public String toJSONString() throws JSONException {
		// Reads the fields directly, so turning an entry into JSON is never counted as a use.
		return new JSONObject().put("type", type).put("confidence", confidence).put("time", time).toString();
	}

	/**
	 * Reads what toJSONString wrote. Null for null input or text that does not parse.
	 */
	public static ActivityEntry fromJSONString(String jsonString) {
		if (jsonString == null) return null;
		try {
			JSONObject json = new JSONObject(jsonString);
			// A missing or unreadable key throws JSONException, which is logged and returns null,
			// the same as text that does not parse.
			return new ActivityEntry(json.getInt("type"), json.getInt("confidence"), json.getLong("time"));
		} catch (JSONException e) {
			AndroidUtils.logErr(IconPaths.DORBENEX_SmartActivity, "ActivityEntry - cannot parse " + jsonString, e);
			return null;
		}
	}

	@Override
	public String toString() {
		// Example: an entry of type WALKING with confidence 80 prints "ActivityEntry: Walking,
		// confidence 80% at " followed by the time as a Date. The %% gives the percent sign.
		return String.format("ActivityEntry: %s, confidence %d%% at %s", getActivityString(type), confidence, new Date(time));
	}
}
