/*
 * Polls from the test thread. Each round drains queued main-looper work in Robolectric, checks the
 * condition, then sleeps, so it sees both results set by background threads and results posted
 * back to the main thread.
 */
package com.dorbenex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for work that finishes on other threads and on the main looper. */
public final class TestSupport {

	/** Runs the main looper and waits until done holds, failing after 15 s. */
	public static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			// The deadline is checked only after a false condition, so a condition met in the last
			// round still passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
