// Stand-in for Google Play services: fused location, handed on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The request's priority picks the LocationManager provider: high accuracy the gps provider,
 * otherwise the network provider, falling back to whichever of gps, network and fused is enabled.
 * Fixes are delivered on the main looper, no closer together than the request's fastest interval.
 */
public class FusedLocationProviderApi {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER };

	/** One Android listener per app listener, so a new request replaces the earlier one. */
	private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();

	private static LocationManager getManager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	private static String pickProvider(LocationManager manager, int priority) {
		String wanted = priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		if (manager.isProviderEnabled(wanted)) return wanted;
		for (String provider : PROVIDERS) {
			if (manager.isProviderEnabled(provider)) return provider;
		}
		return wanted;	// none enabled: fixes come once it is enabled
	}

	public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
		LocationManager manager = getManager(client);
		android.location.LocationListener forwarder = forwarders.get(listener);
		if (forwarder == null) {
			forwarder = listener::onLocationChanged;
			forwarders.put(listener, forwarder);
		} else {
			manager.removeUpdates(forwarder);
		}
		manager.requestLocationUpdates(pickProvider(manager, request.getPriority()), request.getFastestInterval(), 0f, forwarder, Looper.getMainLooper());
	}

	public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener forwarder = forwarders.remove(listener);
		if (forwarder != null) getManager(client).removeUpdates(forwarder);
	}

	/**
	 * The last known fix of the first enabled provider (gps, network, fused) that has one; null
	 * when none has.
	 */
	public Location getLastLocation(GoogleApiClient client) {
		LocationManager manager = getManager(client);
		for (String provider : PROVIDERS) {
			Location location = manager.isProviderEnabled(provider) ? manager.getLastKnownLocation(provider) : null;
			if (location != null) return location;
		}
		return null;
	}
}
