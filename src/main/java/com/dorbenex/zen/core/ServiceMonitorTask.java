/*
 * Matches running services to the observable-property listeners currently attached. If no tracked
 * property has listeners, it stops smart services, then core services, and returns. Otherwise it
 * starts core services, then starts each smart service whose DorbenexService entry is active and
 * whose properties have listeners. Any exception is logged and ends the pass.
 */
package com.dorbenex.zen.core;

import com.dorbenex.R;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

/**
 * Checks which observable properties have listeners attached and makes sure
 * the matching services are running. When no listeners are attached at all,
 * the entire system is shut down.
 */
class ServiceMonitorTask implements Runnable {
	
	final AppData appData;
	
	ServiceMonitorTask(AppData appData) {
		this.appData = appData;
	}
	
	@Override
	public void run() {
		try {			
			// Location counts as needed when either the location or the address property has
			// listeners, and both lead to the one startLocationService call below.
			boolean locationListeners_Active = appData.observablePropertyManager.areListenersAttached(R.id.op_SmartLocation_Location) || appData.observablePropertyManager.areListenersAttached(R.id.op_SmartLocation_Address);
			boolean activityListeners_Active = appData.observablePropertyManager.areListenersAttached(R.id.op_SmartActivity_UserActivity);
			boolean weatherListeners_Active = appData.observablePropertyManager.areListenersAttached(R.id.op_SmartWeather_CurLoc_Weather);
			boolean placesListeners_Active = appData.observablePropertyManager.areListenersAttached(R.id.op_SmartPlaces);
			boolean peopleListeners_Active = appData.observablePropertyManager.areListenersAttached(R.id.op_SmartPeople);
			
			// Example: with only weather listeners attached, opsActive is true and the system
			// stays up, even if WEATHER is inactive and nothing beyond core services gets started.
			boolean opsActive = locationListeners_Active || activityListeners_Active || weatherListeners_Active || placesListeners_Active || peopleListeners_Active;
			
			if (!opsActive) {
				AndroidUtils.log(IconPaths.DORBENEX_System,"ServiceMonitor: No OP's attached: Shutting down entire system.");
				// Smart services are stopped before core services.
				appData.stopSmartServices();
				appData.stopCoreServices();
				return;				
			} else {
				AndroidUtils.log(IconPaths.DORBENEX_System,"ServiceMonitor: OP Listeners attached - making sure the right services" +
						 "are running");
			}
			
			// Core services start before any smart service, on every pass that finds listeners,
			// whatever the per-service flags say.
			appData.startCoreServices();
			
			// A service starts only when its DorbenexService entry is active and it has listeners.
			// This variable is reused for each service below. Services are only started here,
			// never stopped one by one.
			boolean shouldBeRunning = DorbenexService.LOCATION.isActive();
			AndroidUtils.log(IconPaths.DORBENEX_System,"ServiceMonitor: Location - Listeners: " 
					+ locationListeners_Active + ", ShouldBeRunning: " + shouldBeRunning);
			if (shouldBeRunning && locationListeners_Active) {appData.startLocationService();}
			
			shouldBeRunning = DorbenexService.ACTIVITY.isActive();
			AndroidUtils.log(IconPaths.DORBENEX_System,"ServiceMonitor: Activity - Listeners: " 
					+ activityListeners_Active + ", ShouldBeRunning: " + shouldBeRunning);
			if (shouldBeRunning && activityListeners_Active) {appData.startActivityService();}
			
			shouldBeRunning = DorbenexService.WEATHER.isActive();
			AndroidUtils.log(IconPaths.DORBENEX_System,"ServiceMonitor: Weather - Listeners: " 
					+ weatherListeners_Active + ", ShouldBeRunning: " + shouldBeRunning);
			if (shouldBeRunning && weatherListeners_Active) {appData.startWeatherService();}
			
			
			shouldBeRunning = DorbenexService.PLACES.isActive();
			AndroidUtils.log(IconPaths.DORBENEX_System,"ServiceMonitor: Places - Listeners: " 
					+ placesListeners_Active + ", ShouldBeRunning: " + shouldBeRunning);
			if (shouldBeRunning && placesListeners_Active) {appData.startPlacesService();}
			
			shouldBeRunning = DorbenexService.PEOPLE.isActive();
			AndroidUtils.log(IconPaths.DORBENEX_System,"ServiceMonitor: People - Listeners: " 
					+ peopleListeners_Active + ", ShouldBeRunning: " + shouldBeRunning);
			if (shouldBeRunning && peopleListeners_Active) {appData.startPeopleService();}
			
		} catch(Exception e) {
			// An exception partway through leaves the services already started running, and later
			// services wait for the next run.
			AndroidUtils.logErr(IconPaths.DORBENEX_System, "Error running service monitor runnable", e);
		}
	}
	
}
