/*
 * Provides no-op hooks that callers subclass. NetTask calls begin, then ok, error or nocoverage,
 * then end, all on the task's thread. If ok_inBGT throws, error_inBGT is called after it.
 */
package com.dorbenex.zen.rpcclient;

import android.content.Context;

/**
 * Callbacks invoked on the background thread while a network request runs.
 */
public class NetCallback {

	// ok() == a response with a body was received
	// error() == any exception that was thrown
	// nocoverage() == no network connection

	public void ok_inBGT(byte[] responsebytes) {
		// override to handle
	}

	public void error_inBGT(Exception e) {
		// override to handle
	}

	public void nocoverage_inBGT(Context activity) {
		// override to handle.
	}

	public void begin_inBGT() {

	}

	public void end_inBGT() {

	}
}
