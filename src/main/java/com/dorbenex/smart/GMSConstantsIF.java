package com.dorbenex.smart;

/**
 * Constants of the services that run on Google Play services' location and activity APIs.
 */
public interface GMSConstantsIF {

	/** Delay before the first weather refresh, in ms. */
	long SmartWeatherServiceStartDelay_ms = 5000;
}
