/*
 * Base class for receivers of local events: subclasses implement the two-argument onReceive, and
 * the final Android onReceive turns a broadcast built by LocalEventsManager.fireEvent back into a
 * category and a payload. LocalEventsManager registers the listener under the event id and
 * category given to the constructor. The category the subclass receives, however, is the one the
 * sender put in the intent.
 */
package com.dorbenex.zen.core.localevent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbenex.zen.core.SmartResource;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

/**
 * Receives the local events fired under its event id, whatever their category. It is registered
 * through a LifecycleHelper, and onReceive runs on the main thread.
 */
public abstract class LocalEventsListener extends BroadcastReceiver implements SmartResource {

	private final int eventId;
	private final String categoryId;

	public LocalEventsListener(int eventId, String categoryId) {
		this.eventId = eventId;
		this.categoryId = categoryId;
	}

	/**
	 * Unpacks the intent built by LocalEventsManager.fireEvent. An exception from the listener is
	 * logged, not passed on.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		String payload = intent.getStringExtra(LocalEventsManager.EXTRA_PAYLOAD);
		// A missing or unknown type extra counts as a String payload, so the raw extra is passed
		// on unchanged.
		boolean isObject = PayloadType.Object.name().equals(intent.getStringExtra(LocalEventsManager.EXTRA_PAYLOAD_TYPE));
		try {
			// For an Object payload, the String extra is handed to IntentHelper.getObject to get
			// the object back.
			onReceive(intent.getStringExtra(LocalEventsManager.EXTRA_CATEGORY), isObject ? IntentHelper.getObject(payload) : payload);
		} catch (Exception e) {
			AndroidUtils.logErr(IconPaths.DORBENEX_System, String.format("LocalEvent [%s] problem running listener [%s]", eventId, categoryId), e);
		}
	}

	public abstract void onReceive(String categoryId, Object payload);

	public int getEventId() {
		return eventId;
	}

	public String getCategoryId() {
		return categoryId;
	}
}
