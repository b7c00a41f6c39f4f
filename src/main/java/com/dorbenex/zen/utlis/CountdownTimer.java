/*
 * Polled timer on the wall clock; because hasExpired is synchronized, among threads polling one
 * instance only the first one after expiry gets true.
 */
package com.dorbenex.zen.utlis;

/**
 * Reports once that its duration has passed, then starts counting the next duration.
 */
public class CountdownTimer {

	final long durationMs;
	final String name;
	private long startMs;

	public CountdownTimer(long durationMs, String name) {
		this.durationMs = durationMs;
		this.name = name;
		this.startMs = System.currentTimeMillis();
	}

	public synchronized boolean hasExpired() {
		long now = System.currentTimeMillis();
		if (now - startMs < durationMs) {
			return false;
		}
		// Restarts from now, not from startMs + durationMs, so late polls shift later expiries:
		// with a duration of 1000 polled at 1500, the next expiry is at 2500.
		startMs = now;
		return true;
	}
}
