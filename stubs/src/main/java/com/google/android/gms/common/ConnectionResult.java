// Stand-in for Google Play services: the outcome of a failed client connection. The stand-in's
// connections never fail, so none is made.
package com.google.android.gms.common;

public class ConnectionResult {

	private int errorCode;

	public int getErrorCode() {
		return errorCode;
	}
}
