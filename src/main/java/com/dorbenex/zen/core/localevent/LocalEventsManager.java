/*
 * Sends in-process events through LocalBroadcastManager and manages their receivers. fireEvent
 * packs the category and payload into a broadcast. register puts a ForwardingLocalEventsListener
 * in the listener's place, and unregister removes it again. The forwarders map ties each listener
 * to the receiver Android actually knows, so unregister must get the same listener, by equals,
 * that was registered.
 */
package com.dorbenex.zen.core.localevent;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dorbenex.zen.core.SDK_Instrumentation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Local events travel as in-process broadcasts whose action holds the event id, so listeners match
 * by id only. A String payload rides in the intent; any other payload is held by IntentHelper.
 * Delivery is asynchronous, on the main thread.
 */
public class LocalEventsManager {

	static final String ACTION_PREFIX = "com.dorbenex.localevent.";
	static final String EXTRA_CATEGORY = "category";
	static final String EXTRA_PAYLOAD = "payload";
	static final String EXTRA_PAYLOAD_TYPE = "payload_type";

	/**
	 * May be called from any thread; category and payload may be null.
	 */
	public static void fireEvent(Context ctx, int eventId, String category, Object payload) {
		// Event id 7 gives the action "com.dorbenex.localevent.7", which the filter built in
		// register matches.
		Intent intent = new Intent(ACTION_PREFIX + eventId);
		intent.putExtra(EXTRA_CATEGORY, category);
		if (payload instanceof String) {
			intent.putExtra(EXTRA_PAYLOAD_TYPE, PayloadType.String.name());
			intent.putExtra(EXTRA_PAYLOAD, (String) payload);
		} else {
			intent.putExtra(EXTRA_PAYLOAD_TYPE, PayloadType.Object.name());
			intent.putExtra(EXTRA_PAYLOAD, IntentHelper.putObject(payload));
		}
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
		SDK_Instrumentation.le_fired(eventId);
	}

	/** The forwarder registered in each listener's place. */
	private static final Map<LocalEventsListener, ForwardingLocalEventsListener> forwarders = new ConcurrentHashMap<>();

	public static void register(Context ctx, LocalEventsListener listener) {
		// computeIfAbsent keeps one forwarder per listener, from any thread; registering the same
		// listener again reuses that forwarder and registers it with another filter.
		ForwardingLocalEventsListener f = forwarders.computeIfAbsent(listener,
				l -> new ForwardingLocalEventsListener(l.getEventId(), l.getCategoryId(), l));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(f, new IntentFilter(ACTION_PREFIX + listener.getEventId()));
	}

	public static void unregister(Context ctx, LocalEventsListener listener) {
		// An unknown or already removed listener finds no forwarder, and nothing happens.
		ForwardingLocalEventsListener f = forwarders.remove(listener);
		if (f != null) {
			LocalBroadcastManager.getInstance(ctx).unregisterReceiver(f);
		}
	}
}
