/*
 * Switches the location service between balanced and high-accuracy update requests whenever the
 * listened-for local event arrives, choosing by recent user activity.
 */
package com.dorbenex.smart.location;

import com.dorbenex.smart.activity.ActivityHistory;
import com.dorbenex.zen.core.localevent.LocalEventsListener;

class ActivityLocationListener extends LocalEventsListener {

	final SmartLocationService service;

	ActivityLocationListener(SmartLocationService service, int onEventId, String label) {
		super(onEventId, label);
		this.service = service;
	}
	
	@Override
	public void onReceive(String label, Object payload) {
		// Re-requesting replaces the current subscription, because requestLocationUpdates removes
		// earlier updates first.
		if( ActivityHistory.requiresLowAccuracy() )
			service.requestLocationUpdates(service.balancedRequest);
		else
			service.requestLocationUpdates(service.highAccuracyRequest);		
	}
}
