/*
 * Runs a started, unbound Android service that receives fused location fixes from Google Play
 * services and feeds them into LocationHistory, which fires movement events. onStartCommand takes
 * startLock and calls startTracking, which restores the saved address and location and connects
 * the API client. onConnected marks the service running, releases the lock, subscribes with the
 * balanced request and registers an ActivityLocationListener that later switches requests. Each
 * fix updates the location property, saves state, and may start the weather service or a
 * GeocodeTask. Connection failure or suspension calls _respawn, and onDestroy calls stopTracking.
 */
package com.dorbenex.smart.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbenex.R;
import com.dorbenex.smart.GMSConstantsIF;
import com.dorbenex.smart.base.SmartService;
import com.dorbenex.smart.weather.SmartWeatherService;
import com.dorbenex.zen.core.db.DbKVP;
import com.dorbenex.zen.core.localevent.LocalEventsManager;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

import constants.SharedConstants;

import java.util.concurrent.locks.ReentrantLock;

public class SmartLocationService extends SmartService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
LocationListener, GMSConstantsIF {

	/**
	 * Locked in onStartCommand and released in onConnected, or in stopTracking when the service
	 * stops before connecting. A ReentrantLock can only be released by the thread that locked it,
	 * otherwise unlock throws.
	 */
	private static ReentrantLock	startLock			= new ReentrantLock();
	/**
	 * Static, so it outlives instances; set true in onConnected and false in stopTracking, and
	 * onStartCommand ignores starts while it is true.
	 */
	private static boolean			running				= false;

	/**
	 * Created and connected in startTracking; requestLocationUpdates does nothing until it reports
	 * connected.
	 */
	private GoogleApiClient			apiClient;
	/**
	 * Package-visible so ActivityLocationListener can pass either request back;
	 * requestLocationUpdates tells them apart by reference.
	 */
	LocationRequest					highAccuracyRequest;
	LocationRequest					balancedRequest;			// to optimize battery usage
	private Location				lastLocation;



	/**
	 * Returns null for a null location or when building the entry throws; the caller checks for
	 * null.
	 */
	private LocationEntry toLocationEntry(Location location) {
		LocationEntry loc = null;
		try {
			loc = location == null ? null:
				new LocationEntry(location.getAccuracy(),
						location.getAltitude(),
						location.getBearing(),
						location.getLatitude(),
						location.getLongitude(),
						location.getSpeed(),
						location.getTime());
		} catch (Exception e) {
			AndroidUtils.logErr(IconPaths.DORBENEX_SmartLocation, "Error converting Location object to LocationEntry", e);
		}
		return loc;
	}


	private void startTracking() {

		AndroidUtils.log(IconPaths.DORBENEX_SmartLocation, "SmartLocationService - attempting to start");

		// Restoring first puts any saved address back in the property, so the first fix does not
		// start geocoding just because the address is null.
		loadStateFromDb();

		// Both requests ask for an update every 10 s and accept them as often as every 1 s; only
		// the power priority differs.
		highAccuracyRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(10000).setFastestInterval(1000);
		balancedRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY).setInterval(10000).setFastestInterval(1000);

		apiClient  = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		// Connection is asynchronous: onConnected or onConnectionFailed continues the start, and
		// startLock stays held until then.
		apiClient.connect();
	}


	void requestLocationUpdates(LocationRequest request) {

		if (apiClient.isConnected()) {
			try {
				try {
					// Removing the current subscription first keeps this listener from receiving
					// two streams after a switch; a failure is logged and the new request is still
					// made.
					LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
				} catch (Exception e) {
					AndroidUtils.logErr(IconPaths.DORBENEX_SmartLocation, "SmartLocationService - problem with location updates", e);
				}

				LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, this);
				// Feeds the provider's cached fix through onLocationChanged at once rather than
				// waiting for the first update; a null cached fix is only logged there.
				lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
				onLocationChanged(lastLocation);

				// Only the highAccuracyRequest object sets the flag true; any other request sets
				// it false.
				if (request == highAccuracyRequest)
					getObservablePropertyManager().setValue(R.id.op_SmartLocation_HighAccuracy, true);
				else
					getObservablePropertyManager().setValue(R.id.op_SmartLocation_HighAccuracy, false);

			} catch (Exception e) {
				AndroidUtils.logErr(IconPaths.DORBENEX_SmartLocation, "SmartLocationService - problem with _requestLocationUpdates()", e);
			}
		}
	}


	private void stopTracking() {

		setIsRunning(false);
		// a start that never reached onConnected (failed or cut short) releases its lock here
		if (startLock.isHeldByCurrentThread()) {
			startLock.unlock();
		}

		try {
			if (apiClient.isConnecting() || apiClient.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
				apiClient.disconnect();
			}
			// stopForeground(true) also removes the notification if the service was in the
			// foreground.
			stopForeground(true);
			stopSelf();
			AndroidUtils.log(IconPaths.DORBENEX_SmartLocation, "SmartLocationService - shut down complete");

		} catch (Exception e) {
			AndroidUtils.logErr(IconPaths.DORBENEX_SmartLocation, "SmartLocationService - shut down complete, with errors", e);
		}
	}


	/**
	 * @return the service start/run status.
	 */
	public synchronized static boolean isRunning() {
		return running;
	}


	/**
	 * Sets the service start/run flag.
	 * @param isRunning - Set to 'true' if the service is indeed running. 
	 */
	public synchronized static void setIsRunning(boolean isRunning) {
		SmartLocationService.running = isRunning;
	}


	/**
	 * Static class method to start this service immediately.
	 * 
	 * @param ctx
	 */
	public static void startServiceNow(Context ctx)
	{
		Intent intent = new Intent(ctx, SmartLocationService.class);
		ctx.startService(intent);
	}


	/**
	 * Static class method to stop this service.
	 * 
	 * @param ctx
	 */
	public static void stopServiceNow(Context ctx)
	{
		Intent intent = new Intent(ctx, SmartLocationService.class);
		ctx.stopService(intent);
	}


	public void _respawn() {

		AndroidUtils.log(IconPaths.DORBENEX_SmartLocation, "SmartLocationService - respawning!");

		// The new start only proceeds if onStartCommand finds running false and startLock free
		// when the intent arrives.
		stopSelf();
		startServiceNow(getAppData());
	}


	/**
	 * Fires the same event id that LocationHistory fires for places movement, with a different
	 * label.
	 */
	void notifyPlacesMovement(LocationEntry loc) {
		LocalEventsManager.fireEvent(this, R.id.evt_places_movement, "Places Movement Threshold Exceeded", loc);
	}


	/**
	 * Reads the keys that saveStateToDb writes. Each key is parsed in its own try, so a bad
	 * address does not stop the location from loading, and a null parse result leaves the property
	 * as it was.
	 */
	public void loadStateFromDb() {

		DbKVP stateTable = getDBManager().getDB_KVP(SharedConstants.DB_KVP.db_kvp_SmartServicesState.name());

		try {
			String addressJsonStr = stateTable.get("address");
			AddressEntry addr = AddressEntry.fromJSONString(addressJsonStr);
			if (addr != null) {
				getObservablePropertyManager().setValue(R.id.op_SmartLocation_Address, addr);
				AndroidUtils.log(IconPaths.DORBENEX_SmartLocation, "SmartLocationService - loaded AddressEntry from, db", addressJsonStr);
			}
		} catch (Exception e) {
			AndroidUtils.logErr(IconPaths.DORBENEX_SmartLocation, "SmartLocationService - problem loading AddressEntry from db", e);
		}

		try {
			String currentLocJsonStr = stateTable.get("location");
			LocationEntry currentLoc = LocationEntry.fromJSONString(currentLocJsonStr);
			if (currentLoc != null) {
				getObservablePropertyManager().setValue(R.id.op_SmartLocation_Location, currentLoc);
				AndroidUtils.log(IconPaths.DORBENEX_SmartLocation, "SmartLocationService - loaded LocationEntry from, db", currentLocJsonStr);
			}
		} catch (Exception e) {
			AndroidUtils.logErr(IconPaths.DORBENEX_SmartLocation, "SmartLocationService - problem loading LocationEntry to db", e);
		}
	}


	@Override 
	public IBinder onBind(Intent intent) {
		return null;	// this is a start & forget service - no binders allowed
	}


	@Override
	public void onConnected(Bundle bundle) {

		// Marked running before the lock is released, so a start intent arriving between the two
		// steps is still ignored.
		setIsRunning(true);

		try {
			startLock.unlock();
			// Every connection begins on the balanced request; the activity listener registered
			// next can switch to high accuracy.
			requestLocationUpdates(balancedRequest);
			addResource(new ActivityLocationListener(this, R.id.evt_ActivityHistory_added_activity,
					"ActivityHistory - added user activity entry"));
			AndroidUtils.log(IconPaths.DORBENEX_SmartLocation, "Service has started; GMS Fusion Location connected!");

		} catch (Exception e) {
			AndroidUtils.logErr(IconPaths.DORBENEX_SmartLocation, "Problem in onConnected()", e);
			// Any exception in these steps restarts the service.
			_respawn();
		}
	}


	@Override
	public void onConnectionFailed(ConnectionResult result) {
		AndroidUtils.logErr(IconPaths.DORBENEX_SmartLocation,
				String.format("SmartLocationService - GAPIClient connection has failed, errCode:%d", result.getErrorCode()));
		// The failed client is not retried; the service restarts instead.
		_respawn();
	}


	@Override
	public void onConnectionSuspended(int causeCode) {
		AndroidUtils.logErr(IconPaths.DORBENEX_SmartLocation,
				String.format("SmartLocationService - GAPIClient connection has been suspended, errCode:%d", causeCode));
		_respawn();
	}


	@Override
	public void onCreate() {
		super.onCreate();
		AndroidUtils.log(IconPaths.DORBENEX_SmartLocation, "Service onCreate method called");
	}


	@Override
	public void onDestroy() {
		// stopTracking clears running and releases startLock if this thread still holds it, so a
		// later start is not blocked.
		stopTracking();
		AndroidUtils.log(IconPaths.DORBENEX_SmartLocation, "Service onDestroy method called");
		super.onDestroy();
	}


	/**
	 * Receives location updates, records them and refreshes weather and address when needed.
	 */
	@Override
	public void onLocationChanged(Location location) {

		if (location == null) {
			AndroidUtils.logErr(IconPaths.DORBENEX_SmartLocation, "GMS returned null for Location, make sure that location is enabled on the phone");

		} else {
			try {
				LocationEntry currentLocation = toLocationEntry(location);
				if (currentLocation == null) {
					AndroidUtils.logErr(IconPaths.DORBENEX_SmartLocation, "Error converting Location object to LocationEntry");

				} else {
					// Recording first makes this fix the newest buffer entry, which the next line
					// publishes, and lets LocationHistory fire places and people events.
					LocationHistory.record(currentLocation, this);

					getObservablePropertyManager().setValue(R.id.op_SmartLocation_Location, LocationHistory.getLastKnownLocation());
					// Saves both properties after each fix; saveStateToDb skips any that are null.
					saveStateToDb();

					// With no address yet the weather service starts without calling
					// isStillForWeatherMovement, so the weather anchor does not move on that path.
					// Otherwise a move over 1000 m from that anchor starts it.
					if ( ( getObservablePropertyManager().getValue( R.id.op_SmartLocation_Address, null ) == null ) 
							|| (!LocationHistory.isStillForWeatherMovement()) ) {
						SmartWeatherService.startServiceNow(getAppData());
					}

					// Geocodes when there is no address, or when the two newest fixes are over 5 m
					// apart or could not be measured. Example: fixes 12 m apart start a
					// GeocodeTask; fixes 3 m apart do not.
					if ( ( getObservablePropertyManager().getValue( R.id.op_SmartLocation_Address, null ) == null ) 
							|| (!LocationHistory.isStillForUserActivityMovement()) ) { 
						new GeocodeTask(this).execute(location);
					}	
				}
			} catch (Exception e) {
				AndroidUtils.logErr(IconPaths.DORBENEX_SmartLocation, "SmartLocationService - problem executing onLocationChanged()", e);
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// True only between the lock in onStartCommand and the unlock in onConnected (or
		// stopTracking). This keeps a second start from running during that window.
		boolean startBlocked = startLock.isLocked();

		AndroidUtils.log(IconPaths.DORBENEX_SmartLocation,
				String.format("onStartCommand called, serviceIsStarting: %s, serviceIsRunning: %s",
						startBlocked, isRunning()));

		if (isRunning()) {
			AndroidUtils.log(IconPaths.DORBENEX_SmartLocation, "Ignoring onStartCommand - service is already running");

		} else if (startBlocked){
			AndroidUtils.log(IconPaths.DORBENEX_SmartLocation, "Ignoring onStartCommand - service is already starting");

		} else {
			AndroidUtils.log(IconPaths.DORBENEX_SmartLocation, "onStartCommand - Starting service");
			startLock.lock();
			startTracking();
		}

		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// unless start intents are pending.
		return START_NOT_STICKY;
	}


	@Override
	public void onTaskRemoved(Intent rootIntent) {
		;	// method not implemented
	}


	/**
	 * Writes only non-null properties, under the keys loadStateFromDb reads, so a null property
	 * leaves the saved value in place. Each write has its own try, so one failure does not stop
	 * the other.
	 */
	public void saveStateToDb() {

		DbKVP stateTable = getDBManager().getDB_KVP(SharedConstants.DB_KVP.db_kvp_SmartServicesState.name());

		try {
			AddressEntry address = (AddressEntry)getObservablePropertyManager().getValue(R.id.op_SmartLocation_Address, null);
			if (address != null) {
				String addressJsonStr = address.toJSONString();
				stateTable.add("address", addressJsonStr);
				AndroidUtils.log(IconPaths.DORBENEX_SmartLocation, "SmartLocationService - saved AddressEntry to db", addressJsonStr);
			}

		} catch (Exception e) {
			AndroidUtils.logErr(IconPaths.DORBENEX_SmartLocation, "SmartLocationService - problem saving AddressEntry to db", e);
		}

		try {
			LocationEntry loc = (LocationEntry) getObservablePropertyManager().getValue(R.id.op_SmartLocation_Location, null);
			if (loc != null) {
				String currentLocJsonStr = loc.toJSONString();
				stateTable.add("location", currentLocJsonStr);
				AndroidUtils.log(IconPaths.DORBENEX_SmartLocation, "SmartLocationService - saved LocationEntry to db", currentLocJsonStr);
			}

		} catch (Exception e) {
			AndroidUtils.logErr(IconPaths.DORBENEX_SmartLocation, "SmartLocationService - problem saving LocationEntry to db", e);
		}
	}
}
