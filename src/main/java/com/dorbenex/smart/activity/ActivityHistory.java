/*
 * Keeps the recent activity entries in one static HistoryBuffer shared by the whole process.
 * addToActivityBuffer stamps, stores and announces each reading. getRecentMovement and
 * requiresLowAccuracy read the newest entry back, and use a new UNKNOWN entry when the buffer is
 * empty.
 */
package com.dorbenex.smart.activity;

import android.content.Context;

import com.google.android.gms.location.DetectedActivity;
import com.dorbenex.R;
import com.dorbenex.zen.core.localevent.LocalEventsManager;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.HistoryBuffer;
import com.dorbenex.zen.utlis.IconPaths;

/**
 * Static store of the recent user activities, fed by ActivityRecognitionIntentService.
 */
public final class ActivityHistory {

	/**
	 * Read once by the static block below, so changing it afterwards does not resize the buffer.
	 */
	static int							bufferSize		= 4;
	static HistoryBuffer<ActivityEntry>	activityBuffer;

	static {
		activityBuffer = new HistoryBuffer<>(bufferSize);
	}


	/**
	 * Buffers a new entry stamped now, then fires R.id.evt_ActivityHistory_added_activity with the
	 * entry as payload.
	 */
	public static void addToActivityBuffer(Context ctx, int activityType, int confidence) {
		ActivityEntry entry = new ActivityEntry(activityType, confidence, System.currentTimeMillis());
		// The entry is stored before the event fires, so a listener that reads the buffer already
		// finds it there.
		activityBuffer.add(entry);
		AndroidUtils.log(IconPaths.DORBENEX_SmartActivity, "ActivityHistory - adding to activity buffer", entry.toString());
		LocalEventsManager.fireEvent(ctx, R.id.evt_ActivityHistory_added_activity, "ActivityHistory - added user activity entry", entry);
	}


	/**
	 * The newest entry, or an UNKNOWN entry stamped now when nothing was recognised yet. Never null.
	 */
	public static ActivityEntry getRecentMovement() {
		ActivityEntry entry = activityBuffer.getNewestItem();
		// The fallback entry is built anew on every call and is never stored, so its time is the
		// time of the call.
		return entry != null ? entry : new ActivityEntry(DetectedActivity.UNKNOWN, 0, System.currentTimeMillis());
	}


	/**
	 * True while the user is still, tilting the phone, unknown or not yet recognised; false while
	 * moving (walking, running, on foot, on a bicycle, in a vehicle).
	 */
	public static boolean requiresLowAccuracy() {
		// Reads the type field directly, so this check is never counted as a use. Example: an
		// empty buffer gives UNKNOWN and returns true, and a newest entry of WALKING returns
		// false.
		switch (getRecentMovement().type) {
			case DetectedActivity.STILL:
			case DetectedActivity.TILTING:
			case DetectedActivity.UNKNOWN:
				return true;
			default:
				return false;
		}
	}
}
