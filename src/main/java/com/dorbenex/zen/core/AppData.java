/*
 * Serves as the process-wide Application of the SDK. onCreate builds the main-thread Handler, the
 * key-value DbManager, both property managers and the net client that the rest of the SDK reaches
 * through this object. It then restores the stored API key, asks the server to validate the
 * manifest key, and makes the SDK id on first use. startSmartServices marks services active, may
 * ask for permissions, and starts the core scheduler whose ServiceMonitorTask uses the
 * start…Service methods; stopSmartServices and stopCoreServices undo this. The API key, its
 * validation flag and the SDK id are static, so they are shared for the whole process.
 */
package com.dorbenex.zen.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.dorbenex.rpcconnect.WebmethodsStub;
import com.dorbenex.smart.activity.SmartActivityService;
import com.dorbenex.smart.location.SmartLocationService;
import com.dorbenex.smart.people.SmartPeopleService;
import com.dorbenex.smart.places.SmartPlacesService;
import com.dorbenex.smart.weather.SmartWeatherService;
import com.dorbenex.zen.core.db.DbKVP;
import com.dorbenex.zen.core.db.DbManager;
import com.dorbenex.zen.core.observableprops.ObservablePropertyManager;
import com.dorbenex.zen.core.observableprops.PersistentObservablePropertyManager;
import com.dorbenex.zen.rpcclient.NetClient;
import com.dorbenex.zen.rpcclient.NetClientWithExecutor;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

import constants.SharedConstants;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import zen.rpc.json.me.JSONException;
import zen.rpc.json.me.JSONObject;

/**
 * The SDK's Application: builds the managers and the net client, checks the API key the app
 * presents in its manifest (meta-data "com.dorbenex.API_KEY"), keeps the SDK id, and starts and
 * stops the smart services.
 */
public class AppData extends Application implements ContextHolderIF {

	public DbManager dbManager;
	public ObservablePropertyManager observablePropertyManager;
	public PersistentObservablePropertyManager popManager;
	public NetClient netClient;

	/**
	 * apiKeyValidated starts false, and nothing in this class sets it to true.
	 */
	static String apiKey;
	static boolean apiKeyValidated;
	static String sdkId;

	private Handler handler;
	private ScheduledExecutorService coreExecutor;

	/**
	 * A key stored by an earlier validation is restored, but only a new "true" answer validates it.
	 * A missing SDK id is made, stored, and announced once.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Built first because both property managers deliver their listener calls through it, on
		// the main thread.
		handler = new Handler(Looper.getMainLooper());
		dbManager = new DbManager(this);
		observablePropertyManager = new ObservablePropertyManager(handler, this);
		popManager = new PersistentObservablePropertyManager(handler, this);
		netClient = new NetClientWithExecutor(this);

		// The system table keeps the stored API key and the SDK id across launches.
		DbKVP system = dbManager.getDB_KVP(SharedConstants.DB_KVP.db_kvp_DORBENEX_SYSTEM.name());
		// Read before the request goes out, so getApiKey has a value at once.
		apiKey = system.get("KEY_API");
		try {
			// When the manifest has no meta-data, metaData is null and this throws; the exception
			// is logged, no validation is requested, and apiKeyValidated stays false.
			String key = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.dorbenex.API_KEY");
			WebmethodsStub.isapikeyvalid(key, netClient, new ApiKeyValidationCallback(this, key));
		} catch (Exception e) {
			AndroidUtils.logErr(IconPaths.DORBENEX_System, "Error requesting API key validation", e);
		}

		sdkId = system.get("KEY_SDK_ID");
		// Reached only when no id is stored yet; later starts reuse the stored one.
		if (sdkId == null) {
			sdkId = UUID.randomUUID().toString();
			system.add("KEY_SDK_ID", sdkId);
			// The announcement is sent off the main thread, on an executor of its own that the
			// task is given.
			ScheduledExecutorService emailExecutor = Executors.newSingleThreadScheduledExecutor();
			emailExecutor.execute(new SdkIdEmailTask(this, emailExecutor));
		}
	}

	static String getSdkId() {
		return sdkId;
	}

	String getUniqueDeviceId() {
		return AndroidUtils.getUniqueId(this);
	}

	String getAppPackageName() {
		return getPackageName();
	}

	public String getApiKey() {
		return apiKey;
	}

	public boolean isApiKeyValidated() {
		return apiKeyValidated;
	}

	/**
	 * The resource's entry name (e.g. "op_SmartPlaces"), or the number when it has none.
	 */
	public String getResourceName(int id) {
		try {
			// Unknown ids throw Resources.NotFoundException, so log lines fall back to the decimal
			// id.
			return getResources().getResourceEntryName(id);
		} catch (Exception e) {
			return Integer.toString(id);
		}
	}

	@Override
	public Context getMyContext() {
		return this;
	}

	@Override
	public Handler getMyHandler() {
		return handler;
	}

	/**
	 * The web method takes one text, so to, subject and body travel as one JSON object.
	 */
	static void sendEmail(AppData appData, String to, String subject, String body) throws JSONException {
		// If building the object throws, the exception goes to the caller and nothing is sent.
		JSONObject email = new JSONObject();
		email.put("to", to);
		email.put("subject", subject);
		email.put("body", body);
		WebmethodsStub.sendemail(email.toString(), appData.netClient, new EmailCallback(appData));
	}

	/**
	 * The first monitor run is posted 1 ms on, behind the delayed start tasks that an activity's
	 * onCreate has already posted, so the default listeners are attached when it looks for them.
	 */
	public void startSmartServices() {
		startCoreServices();
		handler.postDelayed(new ServiceMonitorTask(this), 1);
	}

	/**
	 * Marks the given services active. When asked to, and a permission the services need is
	 * missing, the activity requests them all with code 236, whose result calls
	 * startSmartServices(); otherwise the services start at once.
	 */
	public void startSmartServices(Activity activity, boolean askForPermissions, DorbenexService... services) {
		for (DorbenexService service : services) {
			service.setActive(true);
		}
		if (askForPermissions) {
			// The loop stops at the first missing permission and then asks for the whole list at
			// once, granted ones included.
			List<String> perms = DorbenexService.allRequiredPermissions();
			for (String perm : perms) {
				if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(activity, perms.toArray(new String[perms.size()]), 236);
					return;
				}
			}
		}
		startSmartServices();
	}

	/**
	 * Idempotent. The monitor runs every 10 s, the key check every minute, the instrumentation
	 * snapshot every 15 minutes.
	 */
	synchronized void startCoreServices() {
		// A fixed delay makes a slow run push the next one back rather than pile up. All three
		// tasks share one thread, so a long snapshot also delays the monitor.
		if (coreExecutor == null) {
			coreExecutor = Executors.newSingleThreadScheduledExecutor();
			coreExecutor.scheduleWithFixedDelay(new ServiceMonitorTask(this), 10, 10, TimeUnit.SECONDS);
			coreExecutor.scheduleWithFixedDelay(new ApiKeyCheckTask(this), 60, 60, TimeUnit.SECONDS);
			coreExecutor.scheduleWithFixedDelay(new InstrumentationSnapshotTask(this), 15, 15, TimeUnit.MINUTES);
		}
	}

	synchronized void stopCoreServices() {
		if (coreExecutor != null) {
			// shutdown lets a running task finish but stops later runs; clearing the field lets
			// startCoreServices build a new scheduler.
			coreExecutor.shutdown();
			coreExecutor = null;
		}
	}

	void stopSmartServices() {
		// A stop for a service that is not running is ignored by Android, so this may be called in
		// any state.
		SmartLocationService.stopServiceNow(this);
		SmartActivityService.stopServiceNow(this);
		SmartWeatherService.stopServiceNow(this);
		SmartPlacesService.stopServiceNow(this);
		SmartPeopleService.stopServiceNow(this);
	}

	void startLocationService() {
		SmartLocationService.startServiceNow(this);
	}

	void startActivityService() {
		SmartActivityService.startServiceNow(this);
	}

	void startWeatherService() {
		SmartWeatherService.startServiceNow(this);
	}

	void startPlacesService() {
		SmartPlacesService.startServiceNow(this);
	}

	void startPeopleService() {
		SmartPeopleService.startServiceNow(this);
	}
}
