/*
 * Handles intents from Google Play services activity recognition. It takes the most probable
 * detected activity, logs its type name and confidence, and adds both to the ActivityHistory
 * buffer. Intents that carry no recognition result are only logged as errors.
 */
package com.dorbenex.smart.activity;

import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbenex.smart.base.SmartIntentService;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

/**
 * Receives callback from {@link SmartActivityService}
 * 
 */
public class ActivityRecognitionIntentService extends SmartIntentService {
	
	public ActivityRecognitionIntentService() {
		// The name is handed up to SmartIntentService unchanged.
		super("ActivityRecognitionIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// extractResult is reached only when hasResult is true, so an intent without recognition
		// data falls to the error branch.
		if (ActivityRecognitionResult.hasResult(intent)) {
			// get the most probable activity
			ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
			DetectedActivity mostProbableActivity = result.getMostProbableActivity();

			int confidence = mostProbableActivity.getConfidence();
			int activityType = mostProbableActivity.getType();

			// With a confidence of 75, the message ends "confidence = 75%". The %% prints a
			// literal percent sign.
			String msg = String.format(
				"ActivityRecognitionIntentService - %s\n confidence = %d%%",
				ActivityEntry.getActivityString(activityType),
				confidence
				);

			AndroidUtils.log(IconPaths.DORBENEX_SmartActivity, msg);

			//update the activity history; the 'SmartActivityService' listens on R.id.evt_ActivityHistory_added_activity
			ActivityHistory.addToActivityBuffer(this, activityType, confidence);
		} else {
			AndroidUtils.logErr(IconPaths.DORBENEX_SmartActivity, "ActivityRecognitionIntentService - Intent had no ActivityRecognitionData");
		}
	}
}
