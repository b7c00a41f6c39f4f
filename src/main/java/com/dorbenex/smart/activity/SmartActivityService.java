package com.dorbenex.smart.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.dorbenex.R;
import com.dorbenex.smart.GMSConstantsIF;
import com.dorbenex.smart.base.SmartService;
import com.dorbenex.zen.core.db.DbKVP;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

import constants.SharedConstants;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 
 * The SmartActivityService:
 * <ul>
 * <li> Controls connection to the GMS ActivityRecognition API</li>
 * <li> Receives activity updates through {@link ActivityRecognitionIntentService}</li>
 * <li> Listens for activities added to {@link ActivityHistory}</li>
 * </ul>
 *
 */
public class SmartActivityService extends SmartService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GMSConstantsIF {

	/**
	 * This is static so it spans service instances. It is held from onStartCommand until
	 * onConnected, or until the service shuts down first, so repeated starts during the GMS
	 * connect are ignored.
	 */
	private static ReentrantLock startLock = new ReentrantLock();
	/**
	 * This is read and written only through the synchronized static accessors below.
	 */
	private static boolean serviceRunning = false;
	private GoogleApiClient apiClient;

	@Override
	public IBinder onBind(Intent intent) {
		// Used only in case of bound services.
		return null;
	}

	@Override
	public void onConnected(Bundle connectionHint) {

		// service is now started.
		setIsRunning(true);

		try {

			// The running flag is set before this unlock, so onStartCommand never sees "not
			// running" and "not starting" at the same moment. ReentrantLock.unlock throws
			// IllegalMonitorStateException unless this runs on the thread that locked in
			// onStartCommand. That exception lands in the catch below and triggers _respawn.
			startLock.unlock();

			// An interval of 0 asks for updates as often as the recognition API can supply them.
			long activityDetectionInterval = 0; // Get real-time updates
			requestActivityUpdates(activityDetectionInterval);

			// listen for new activity added
			ActfivityHistoryListener newActivtyListener = new ActfivityHistoryListener(this,
				R.id.evt_ActivityHistory_added_activity, "SmartActivityService - responding to ActivityHistory activity added event");
			addResource(newActivtyListener);

			AndroidUtils.log(IconPaths.DORBENEX_SmartActivity, "SmartActivityService has started; GMS Activity Recognition Service connected!");

		} catch (Exception E) {
			AndroidUtils.logErr(IconPaths.DORBENEX_SmartActivity, "SmartActivityService - problem in onConnected()", E);

			// Any failure during setup stops this instance and starts a fresh one.
			_respawn();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		AndroidUtils.logErr(IconPaths.DORBENEX_SmartActivity, String.format("SmartActivityService - GAPIClient connection has failed, errCode:%d", connectionResult.getErrorCode()));
		_respawn();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		AndroidUtils.logErr(IconPaths.DORBENEX_SmartActivity, String.format("SmartActivityService - GAPIClient connection has been suspended, errCode:%d", cause));
		_respawn();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AndroidUtils.log(IconPaths.DORBENEX_SmartLocation, "Service onCreate method called");
	}

	@Override
	public void onDestroy() {
		shutdownService();
		AndroidUtils.log(IconPaths.DORBENEX_SmartActivity, "Service onDestroy method called");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This is only used for the log line. The branches below query the lock again.
		boolean serviceIsStarting = startLock.isLocked();
		AndroidUtils.log(IconPaths.DORBENEX_SmartActivity, String.format("onStartCommand called, serviceIsStarting: %s, serviceIsRunning: %s", serviceIsStarting, isRunning()));

		if( isRunning() ) {

			AndroidUtils.log(IconPaths.DORBENEX_SmartActivity, "Ignoring onStartCommand - service is already running");

		}else if( startLock.isLocked() ) {

			AndroidUtils.log(IconPaths.DORBENEX_SmartActivity, "Ignoring onStartCommand - service is already starting");

		}else {

			AndroidUtils.log(IconPaths.DORBENEX_SmartActivity, "onStartCommand - Starting service");
			
			startLock.lock(); // lock service from starting twice; released in onConnected() or shutdownService()
			connectToGms();
		}

		// With START_NOT_STICKY, a service killed by the system is not recreated until
		// startService is called again.
		return START_NOT_STICKY;
	}

	/**
	 * Connects to the Android GMS service for activity recognition
	 */
	private void connectToGms() {
		AndroidUtils.log(IconPaths.DORBENEX_SmartActivity, "SmartActivityService - attempting to start");
		// This runs before connecting so the activity OP already holds a value before the first
		// recognition update arrives.
		loadStateFromDb();

		// connect to the Google APIs
		apiClient = new GoogleApiClient.Builder(this)
		.addApi(ActivityRecognition.API)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.build();

		apiClient.connect();
	}

	/**
	 * Requests activity updates.
	 * @param detectionIntervalMillis - hint for how often activity updates are wanted, in milliseconds.
	 */
	private void requestActivityUpdates(long detectionIntervalMillis) {
		// Request code 0 and this Intent must match removeActivityUpdates exactly. Otherwise
		// removal targets a different PendingIntent and updates keep arriving.
		PendingIntent intent = PendingIntent.getService(this, 0, new Intent(this, ActivityRecognitionIntentService.class),
			PendingIntent.FLAG_UPDATE_CURRENT);
		ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(apiClient, detectionIntervalMillis, intent);
	}

	private void shutdownService() {

		// tell the service its not running anymore
		setIsRunning(false);
		// a start that never reached onConnected (failed or cut short) releases its lock here
		if (startLock.isHeldByCurrentThread()) {
			startLock.unlock();
		}

		try {
			// close activity recognition
			if(apiClient.isConnecting() || apiClient.isConnected()) {
				removeActivityUpdates();
				apiClient.disconnect();
			}

			stopForeground(true);
			stopSelf();

			AndroidUtils.log(IconPaths.DORBENEX_SmartActivity, "SmartActivityService - shut down complete");

		} catch (Exception E) {
			AndroidUtils.logErr(IconPaths.DORBENEX_SmartActivity, "SmartActivityService - shut down complete, with errors", E);
		}
	}

	/**
	 * Removes activity recognition updates.
	 */
	private void removeActivityUpdates() {
		// This must build the same PendingIntent as requestActivityUpdates for the removal to
		// match.
		PendingIntent intent = PendingIntent.getService(this, 0, new Intent(this, ActivityRecognitionIntentService.class),
			PendingIntent.FLAG_UPDATE_CURRENT);
		ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(apiClient, intent);
	}

	/**
	 * Both accessors synchronize on the class object, so the flag is shared by all instances.
	 */
	public synchronized static boolean isRunning() {
		return serviceRunning;
	}

	public synchronized static void setIsRunning(boolean isRunning) {
		serviceRunning = isRunning;
	}

	/**Starts the service directly
	 * @param ctx
	 */
	public static void startServiceNow(Context ctx) {
		//start the service
		ctx.startService(new Intent(ctx, SmartActivityService.class));
	}

	/**Stops the service directly
	 * @param ctx
	 */
	public static void stopServiceNow(Context ctx) {
		ctx.stopService(new Intent(ctx, SmartActivityService.class));
	}

	/**
	 * This stops this instance and then starts a new one through the application context.
	 */
	public void _respawn() {
		AndroidUtils.log(IconPaths.DORBENEX_SmartActivity, "SmartActivityService - respawning!");
		this.stopSelf();
		SmartActivityService.startServiceNow(getAppData());
	}

	/** Loads the serialized {@link ActivityEntry} from the db so that its value is already 
	 * there when we walk into the room
	 */
	public void loadStateFromDb() {
		// get the saved state of this service from the database
		DbKVP smartServicesState = getDBManager().getDB_KVP(SharedConstants.DB_KVP.db_kvp_SmartServicesState.name());

		try {
			// The key "activity" must match the one written in saveStateToDb.
			String userActivityString = smartServicesState.get("activity");
			ActivityEntry lastActivity = ActivityEntry.fromJSONString(userActivityString);
			
			// A null entry falls back to the most recent movement in ActivityHistory.
			if(null != lastActivity) {
				getObservablePropertyManager().setValue(R.id.op_SmartActivity_UserActivity, lastActivity);
				AndroidUtils.log(IconPaths.DORBENEX_SmartActivity, "SmartActivityService - loaded UserActivityEntry from, db", userActivityString);
			}
			else{
				// nothing saved, fall back to the most recent movement
				lastActivity = ActivityHistory.getRecentMovement();
				getObservablePropertyManager().setValue(R.id.op_SmartActivity_UserActivity, lastActivity);
				AndroidUtils.log(IconPaths.DORBENEX_SmartActivity, "SmartActivityService - nothing to load from db, creating a new entry for OP", lastActivity.toString());
			}
		} catch (Exception E) {
			AndroidUtils.logErr(IconPaths.DORBENEX_SmartActivity, "SmartActivityService - problem loading UserActivityEntry from db", E);
		}
	}

	/** Persists the last known {@link ActivityEntry} entry as a property of this {@link SmartActivityService}
	 */
	public void saveStateToDb() {

		// get the saved state of this service from the database
		DbKVP smartServicesState = getDBManager().getDB_KVP(SharedConstants.DB_KVP.db_kvp_SmartServicesState.name());

		try {
			// The OP is updated even when this is null. The db is written only for a non-null
			// entry, so in that case the previously saved value stays.
			ActivityEntry lastActivity = ActivityHistory.getRecentMovement();
			
			//put the last ActivityEntry into the op
			getObservablePropertyManager().setValue(R.id.op_SmartActivity_UserActivity, lastActivity);
			
			//save it to the db
			if(null != lastActivity) {
				String lastActivityString = lastActivity.toJSONString();
				smartServicesState.add("activity", lastActivityString);

				AndroidUtils.log(IconPaths.DORBENEX_SmartActivity, "SmartActivityService - saved UserActivityEntry to db", lastActivityString);
			}

		} catch (Exception E) {
			AndroidUtils.logErr(IconPaths.DORBENEX_SmartActivity, "SmartActivityService - problem saving UserActivityEntry to db", E);
		}
	}

}
