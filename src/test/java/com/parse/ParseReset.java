package com.parse;

/** Clears Parse's static state, which survives between Robolectric tests. */
public final class ParseReset {

	public static void reset() {
		Parse.destroy();
		Parse.setLocalDatastore(null);
	}
}
