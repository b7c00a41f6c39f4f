// Stand-in for Google Play services: activity recognition updates, sent to the PendingIntent an app gives.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Keeps the PendingIntent of the latest request. The device side (a test, the start command) sends
 * each result through it: getPendingIntent().send(context, 0, new Intent().putExtra(
 * ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, result)).
 */
public class ActivityRecognitionApi {

	private PendingIntent pendingIntent;

	public synchronized void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
		pendingIntent = callbackIntent;
	}

	public synchronized void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
		if (callbackIntent.equals(pendingIntent)) pendingIntent = null;
	}

	/**
	 * @return the PendingIntent results go to, or null when no updates are requested
	 */
	public synchronized PendingIntent getPendingIntent() {
		return pendingIntent;
	}
}
