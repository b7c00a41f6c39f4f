/*
 * AppCompatActivity counterpart of SmartActivity with the same members and flow, wired to the
 * Compat* listener classes and CompatDelayedStartTask. onCreate creates a LifecycleHelper named
 * after the concrete class and posts the start task to the main looper. Resources registered
 * through addResource live in that helper until onDestroy. addDefaultResources hooks observable
 * property and invalid-key listeners to this activity, and subclasses override the empty
 * smart*Change methods to react. Shared managers and the database come from the AppData
 * application, and every permission outcome except request code 236 flows into
 * smartPermissionChange.
 */
package com.dorbenex.smart.base;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.dorbenex.R;
import com.dorbenex.smart.activity.ActivityEntry;
import com.dorbenex.smart.location.AddressEntry;
import com.dorbenex.smart.location.LocationEntry;
import com.dorbenex.smart.people.PeopleManager;
import com.dorbenex.smart.people.PersonEntry;
import com.dorbenex.smart.places.PlaceEntry;
import com.dorbenex.smart.places.PlacesManager;
import com.dorbenex.smart.weather.WeatherEntry;
import com.dorbenex.zen.core.AppData;
import com.dorbenex.zen.core.LifecycleHelper;
import com.dorbenex.zen.core.SmartResource;
import com.dorbenex.zen.core.DorbenexService;
import com.dorbenex.zen.core.db.DbManager;
import com.dorbenex.zen.core.localevent.LocalEventsManager;
import com.dorbenex.zen.core.observableprops.ObservablePropertyManager;
import com.dorbenex.zen.core.observableprops.PersistentObservablePropertyManager;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Base activity class to add interaction from observable properties
 */
public abstract class SmartCompatActivity extends AppCompatActivity implements SmartContextIF {

	/**
	 * Stays null until onCreate assigns it. Every addResource overload goes through
	 * getLifecycleHelper, so it must not be called before onCreate.
	 */
	protected LifecycleHelper lifecycleHelper;

	/** Registers the default OP and event listeners with the {@link LifecycleHelper}
	 */
	final void addDefaultResources() {
		// listen for callbacks from our OP's
		addResource(new CompatActivityOpListener(this, R.id.op_SmartActivity_UserActivity, "SmartActivity - default smart activity OP listener "));
		addResource(new CompatAddressOpListener(this, R.id.op_SmartLocation_Address, "SmartActivity - default smart location address OP listener "));
		addResource(new CompatLocationOpListener(this, R.id.op_SmartLocation_Location, "SmartActivity - default smart location location OP listener "));
		addResource(new CompatHighAccuracyOpListener(this, R.id.op_SmartLocation_HighAccuracy, "SmartActivity - default smart location GPS accuracy location OP listener "));
		addResource(new CompatWeatherOpListener(this, R.id.op_SmartWeather_CurLoc_Weather, "SmartActivity - default smart weather OP listener "));
		addResource(new CompatPlacesOpListener(this, R.id.op_SmartPlaces, "SmartPlaces - default listener"));
		addResource(new CompatPeopleOpListener(this, R.id.op_SmartPeople, "SmartPeople - default listener"));

		// This last listener is keyed by an event id rather than an observable property id like
		// the ones above it.
		addResource(new CompatInvalidApiKeyListener2(this, R.id.evt_invalid_api_key, "invalid api_key"));

	}

	@Override
	public void addResource(SmartResource... resourceRay) {
		// Hands the varargs array straight to the helper; a null lifecycleHelper here means
		// NullPointerException.
		getLifecycleHelper().addResource(resourceRay);
	}

	@Override
	public void addResource(ExecutorService... execServiceRay) {
		getLifecycleHelper().addResource(execServiceRay);
	}

	/**Used to set a background image on this {@link SmartCompatActivity}
	 * @param url
	 * @param restoreImageOPid
	 */
	public void downloadAndSaveImage(String url, int restoreImageOPid) {
		PersistentObservablePropertyManager pop = getPersistentObservablePropertyManager();
		// The parameters are reordered on the way through: the helper receives restoreImageOPid
		// first and url second.
		pop.getImageHelper().downloadAndSaveImage(restoreImageOPid, url);
	}

	@Override
	public AppData getAppData() {
		// The Application is cast to AppData, so any other application class throws
		// ClassCastException here.
		return (AppData) this.getApplication();
	}

	@Override
	public DbManager getDBManager() {
		return getAppData().dbManager;
	}

	@Override
	public LifecycleHelper getLifecycleHelper() {
		return lifecycleHelper;
	}

	@Override
	public LocalEventsManager getLocalEventsManager() {
		// A fresh LocalEventsManager is created on every call; none is kept by the activity or by
		// AppData.
		return new LocalEventsManager();
	}

	@Override
	public ObservablePropertyManager getObservablePropertyManager() {
		return getAppData().observablePropertyManager;
	}

	/**
	 * @return the instance of the {@link PeopleManager} singleton.
	 */
	public PeopleManager getPeopleManager() {
		return PeopleManager.INSTANCE;
	}

	public PersistentObservablePropertyManager getPersistentObservablePropertyManager() {
		return getAppData().popManager;
	}

	/**
	 * @return the instance of the {@link PlacesManager} singleton.
	 */
	public PlacesManager getPlacesManager() {
		return PlacesManager.INSTANCE;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//instantiate a lifecycle helper for this SmartActivity
		lifecycleHelper = new LifecycleHelper(this.getClass().getSimpleName(), getAppData());
		// The helper is built only after super.onCreate, with getSimpleName as its name, for
		// example "MainActivity" for that subclass. The start task posted afterwards runs at least
		// 1 ms later on the main looper, once onCreate has finished.
		lifecycleHelper.onCreate(); // let the lifecycle helper deal with us

		// post the delayed start task to the main thread
		new Handler(Looper.getMainLooper()).postDelayed(new CompatDelayedStartTask(this), 1);
	}

	/** On destroy
	 */
	@Override
	protected void onDestroy() {
		// Helper teardown happens first, then the framework's onDestroy.
		lifecycleHelper.onDestroy(); // lifecycle helper deals with us
		super.onDestroy();
	}

	/* Android Permission Callback methods */

	private boolean allPermissionsGranted(final int[] grantResults) {
		boolean allPermissionsGranted = true;
		for (int result : grantResults) {
			if (result == PackageManager.PERMISSION_DENIED) {
				allPermissionsGranted = false;
			}
		}
		return allPermissionsGranted;
	}

	/**
	 * Callback received when a permissions request has been completed.
	 *
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
		// Request code 236 is handled on its own path: it logs, then calls the no-argument
		// AppData.startSmartServices(), and smartPermissionChange is skipped.
		case 236: {
			AndroidUtils.log(IconPaths.DORBENEX_System, "System Permissions Request Received: Generic");
			getAppData().startSmartServices();
			break;
		}

		default:
			List<String> approvedPermissions = new ArrayList<String>();
			List<String> deniedPermissions = new ArrayList<String>();

			// Indexes permissions and grantResults in step. A missing grantResults entry throws
			// inside the try, gets logged, and leaves that permission out of both lists before the
			// next index.
			for (int i = 0; i < permissions.length; i++) {
				try {
					String permission = permissions[i];

					// Any result other than PERMISSION_DENIED is sorted as approved.
					if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
						deniedPermissions.add(permission);
					}
					else{
						approvedPermissions.add(permission);
					}
				} catch (Exception E) {
					AndroidUtils.logErr(IconPaths.DORBENEX_System, "Error interpreting permissions result", E);
				}
			}

			// Example: [CAMERA, RECORD_AUDIO] with [DENIED, GRANTED] yields approved
			// [RECORD_AUDIO] and denied [CAMERA].
			smartPermissionChange(requestCode, approvedPermissions, deniedPermissions);
			break;
		}
	}

	/**Requests permissions from the user, the resulting method call is the
	 * {@link #onRequestPermissionsResult(int, String[], int[]) callback method}
	 * @param permissionRequestCode
	 * @see #onRequestPermissionsResult(int, String[], int[])
	 */
	public void requestPermissions(int permissionRequestCode, boolean forcePermissionRequest, String ... permissionRequestRay) {
		// When the request is null or empty, only a log line is written and no hook runs.
		if(permissionRequestRay != null && permissionRequestRay.length >= 1) {
			List<String> approvedPermissions = new ArrayList<String>();
			List<String> deniedPermissions = new ArrayList<String>();

			for (String permission : permissionRequestRay) {
				int permissionResult = ContextCompat.checkSelfPermission(this, permission);

				if(permissionResult == PackageManager.PERMISSION_DENIED) {
					deniedPermissions.add(permission);
				}else if(permissionResult == PackageManager.PERMISSION_GRANTED){
					approvedPermissions.add(permission);
				}
			}

			// The dialog is requested only if something is denied and forcePermissionRequest is
			// true, and then the full array, including granted entries, is sent. The reply comes
			// back via onRequestPermissionsResult. In every other case smartPermissionChange runs
			// right away with the lists built above.
			if(deniedPermissions.size() > 0 && forcePermissionRequest) {
				AndroidUtils.log(IconPaths.DORBENEX_System, "Permissions have been denied, requesting permissions");
				ActivityCompat.requestPermissions(this, permissionRequestRay, permissionRequestCode);
			}else {
				AndroidUtils.log(IconPaths.DORBENEX_System, "No Permissions were denied or denied permissions are not being requested");
				// Example: CAMERA granted and RECORD_AUDIO denied with force false gives approved
				// [CAMERA] and denied [RECORD_AUDIO].
				smartPermissionChange(permissionRequestCode, approvedPermissions, deniedPermissions);
			}

		}else {
			AndroidUtils.log(IconPaths.DORBENEX_System, "permissions requested is null or empty");
		}
	}

	/* S H O R T C U T S */

	/**Shows a long toast
	 * @param msgResId
	 */
	@Override
	public void showToastLong(int msgResId) {
		// All four toast shortcuts pass this activity as the Context.
		AndroidUtils.showToastLong(this, msgResId);
	}

	@Override
	public void showToastLong(String message) {
		AndroidUtils.showToastLong(this, message);
	}

	/**Shows a short toast
	 * @param msgResId
	 */
	@Override
	public void showToastShort(int msgResId) {
		AndroidUtils.showToastShort(this, msgResId);
	}

	@Override
	public void showToastShort(String message) {
		AndroidUtils.showToastShort(this, message);
	}

	/**
	 * The smart*Change methods do nothing by default; a subclass overrides the ones it cares
	 * about.
	 */
	protected void smartActivityChange(ActivityEntry userActivity) {
	}

	protected void smartAddressChange(AddressEntry address) {
	}

	protected void smartIsHighAccuracy(boolean isHighAcc) {
	}

	protected void smartLatLngChange(LocationEntry location) {
	}

	protected void smartPeopleChange(List<PersonEntry> people) {
	}

	protected void smartPermissionChange(int requestCode, List<String> approvedPermissions, List<String> deniedPermissions) {
	}

	protected void smartPlacesChange(List<PlaceEntry> places) {
	}

	/**
	 * Override to receive weather changes.
	 * @param weather
	 */
	protected void smartWeatherChange(WeatherEntry weather) {
	}

	/**
	 * It does nothing and is final, so subclasses cannot hook it.
	 */
	final void onSmartReady() {
	}

	public void startSmartServices(boolean askForPermissions) {
		// values() passes every DorbenexService type.
		getAppData().startSmartServices(this, askForPermissions, DorbenexService.values());
	}

	/**
	 * Only the given types are started, and an empty varargs reaches AppData as an empty array.
	 * askForPermissions is forwarded as-is.
	 */
	public void startSmartServices(boolean askForPermissions, DorbenexService ... smartServiceTypesToStart) {
		getAppData().startSmartServices(this, askForPermissions, smartServiceTypesToStart);
	}

}
