// Stand-in for Google Play services: how accurate and how often fused location fixes are wanted.
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY				= 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY	= 102;

	private int		priority = PRIORITY_BALANCED_POWER_ACCURACY;
	private long	fastestInterval;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	/** The wanted time between fixes, in ms; the stand-in paces fixes by the fastest interval alone. */
	public LocationRequest setInterval(long millis) {
		return this;
	}

	/** Fixes never arrive closer together than this, in ms. */
	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public int getPriority() {
		return priority;
	}

	public long getFastestInterval() {
		return fastestInterval;
	}
}
