// Stand-in for Google Play services: an activity-recognition result, sent to the app as an intent extra.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;

/**
 * A sender puts a result into the intent with
 * intent.putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, result).
 */
public class ActivityRecognitionResult implements Serializable {

	public static final String EXTRA_ACTIVITY_RESULT = "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

	private final DetectedActivity mostProbableActivity;

	public ActivityRecognitionResult(DetectedActivity mostProbableActivity) {
		this.mostProbableActivity = mostProbableActivity;
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT) instanceof ActivityRecognitionResult;
	}

	/**
	 * @return the result in the intent, or null when it has none
	 */
	public static ActivityRecognitionResult extractResult(Intent intent) {
		return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT) : null;
	}

	public DetectedActivity getMostProbableActivity() {
		return mostProbableActivity;
	}
}
