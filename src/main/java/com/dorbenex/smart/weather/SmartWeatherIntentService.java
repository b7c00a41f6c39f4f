/*
 * Runs as an IntentService that, for each intent, asks a web method for a weather report at the
 * current location and passes the response to a WeatherUpdateCallback that holds this service.
 * saveReport stores each of the five report parts in the weather key-value DB as indented JSON and
 * in its own observable property, then publishWeatherEntry combines those properties into one
 * WeatherEntry. loadData does the reverse, reading each DB key back into its property before
 * publishing. Requests are throttled through the static lastRequestTime and consecutiveRequests,
 * which every instance in the process shares, and scheduleRecurringAlarm has Android start the
 * service about every fifteen minutes.
 */
package com.dorbenex.smart.weather;

import adapters.flixter.MovieTheaterAdapter;
import adapters.geonames.WikiArticleAdapter;
import adapters.googlegeoandweather.GenericAddressAdapter;
import adapters.weatherapp.WeatherReport;
import adapters.weatherbug.CurrentWeatherAdapter;
import adapters.weatherbug.ForecastForDayAdapter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dorbenex.R;
import com.dorbenex.rpcconnect.WebmethodsStub;
import com.dorbenex.smart.GMSConstantsIF;
import com.dorbenex.smart.base.SmartIntentService;
import com.dorbenex.smart.location.LocationEntry;
import com.dorbenex.zen.core.AppData;
import com.dorbenex.zen.core.db.DbKVP;
import com.dorbenex.zen.rpcclient.NetClientWithoutExecutor;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

import constants.SharedConstants;
import constants.SharedConstants.DB_KVP;

import java.util.concurrent.TimeUnit;

import zen.rpc.json.me.JSONArray;

@Deprecated
public class SmartWeatherIntentService extends SmartIntentService implements GMSConstantsIF, 
	SharedConstants {
	
	/**
	 * Package-private and static, so it outlives the short-lived service instance. allowRefresh
	 * compares against it but does not set it, and loadData resets it to 0.
	 */
	static long lastRequestTime = 0;
	/**
	 * Counts requests that arrive within five minutes of lastRequestTime. It is reset to 0 when a
	 * request arrives after a longer gap.
	 */
	private static long consecutiveRequests = 0;
	
	public SmartWeatherIntentService() {
		super(SmartWeatherIntentService.class.getSimpleName());
	}

	
	/**
	 * Looked up on each call by the db_kvp_SmartWeatherCurLocWeatherReport name, the same name
	 * loadData uses to read the entries back.
	 */
	private DbKVP getCurLocWeatherDb(){
		return getDBManager().getDB_KVP( DB_KVP.db_kvp_SmartWeatherCurLocWeatherReport.name());
	}
	
	
	/**
	 * Walks every key in enum order. A failure for one key is logged inside saveReportEntry and
	 * the remaining keys are still saved. Publishing comes last so the WeatherEntry sees all the
	 * properties just set.
	 */
	void saveReport(WeatherReport report) {
		
		for (CurLocWeatherReportDB_keys k : CurLocWeatherReportDB_keys.values()) {
			saveReportEntry(k, report);
		}
		
		//publish a weather entry based on all the saved entries
		SmartWeatherIntentService.publishWeatherEntry(getAppData());
	}

	/**
	 * For one key, picks the matching part of the report and serializes it with an indent of 2. It
	 * writes that text to the DB under the key's name, then sets the matching observable property
	 * to the unserialized object. A key with no case leaves serializedValue null and opId at -1,
	 * so nothing is written or set.
	 */
	private void saveReportEntry(CurLocWeatherReportDB_keys key, WeatherReport report) {
		if (key != null && report != null) {
			try {
				String serializedValue = null;
				Object observablePropertyValue = null;
				int opId = -1;
				
				//saves string to the DB 
				//saves value to the ObservableProperty
				switch (key) {
				case CurrentConditions:
					// If the report returns null for this part, transformToString throws
					// NullPointerException. The catch logs it as a serialization problem, and
					// neither the DB nor the property is updated for this key.
					CurrentWeatherAdapter cc = report.get_currentconditions();
					observablePropertyValue = cc;
					serializedValue = cc.transformToString(2);
					opId = R.id.op_SmartWeather_CurLoc_CurrentConditions;
					break;
				case WeeklyForecast:
					ForecastForDayAdapter[] wf = report.get_weeklyforecast();
					observablePropertyValue = wf;
					serializedValue = ForecastForDayAdapter.toJSONArray(wf).toString(2);
					opId = R.id.op_SmartWeather_CurLoc_WeeklyForecast;
					break;
				case Address:
					GenericAddressAdapter ad = report.get_address();
					observablePropertyValue = ad;
					serializedValue = ad.transformToString(2);
					opId = R.id.op_SmartWeather_CurLoc_Address;
					break;
				case WikiArticles:
					WikiArticleAdapter[] wa = report.get_wikiarticles();
					observablePropertyValue = wa;
					serializedValue = WikiArticleAdapter.toJSONArray(wa).toString(2);
					opId = R.id.op_SmartWeather_CurLoc_WikiArticles;
					break;
				case Theaters:
					MovieTheaterAdapter[] thea = report.get_theaters();
					observablePropertyValue = thea;
					serializedValue = MovieTheaterAdapter.toJSONArray(thea).toString(2);
					opId = R.id.op_SmartWeather_CurLoc_Theaters;
					break;
				default:
				}				
				
				if (serializedValue != null) {
					long id = getCurLocWeatherDb()
							.add(key.name(), serializedValue);
					// An id of -1 means the DB write failed. This is only logged, and the
					// observable property below is still set from the in-memory value.
					if (id == -1) {
						AndroidUtils
								.logErr(
										IconPaths.DORBENEX_System,
										String.format(
												"SmartWeatherIntentService - problem saving data for key [%s] to the DB [%s]!",
												key.name(),
												getCurLocWeatherDb().getDbName()));
					} else {
						AndroidUtils
								.log(IconPaths.DORBENEX_System,
										String.format(
												"SmartWeatherIntentService - saved data for key [%s] to the DB [%s]",
												key.name(),
												getCurLocWeatherDb().getDbName()));
					}					
				}
				
				//now, update local ObservableProperty that corresponds to this DB 
				if (opId != -1 && observablePropertyValue != null) {

					// we have some value, save it to appropriate OP:
					getAppData()
						.observablePropertyManager
						.setValue(opId, observablePropertyValue);
					
					AndroidUtils
						.log(IconPaths.DORBENEX_System,
								String.format(
										"SmartWeatherIntentService - set OP [%s] value", 
										getAppData().getResourceName(opId)));
				}
			} catch (Exception e) {
				// Any exception from serializing, writing or setting ends the work for this key
				// only. The property keeps its old value if the exception came before setValue.
				AndroidUtils.logErr(IconPaths.DORBENEX_System, String.format("SmartWeatherIntentService - problem serializing [%s] to JSON!", 
						key.name()), e);
			}
		} else {
			AndroidUtils.logErr(IconPaths.DORBENEX_System, "SmartWeatherIntentService - problem saving data to DB - either key or report is null");
		}		
	}



	/**
	 * Static so loadData can call it without a service instance. It reads the five part properties
	 * and replaces op_SmartWeather_CurLoc_Weather with a new WeatherEntry when at least one of
	 * them is non-null. If all five are null, the previous entry is kept.
	 */
	private static void publishWeatherEntry(AppData appData) {
		
		//get the current value for all these
		CurrentWeatherAdapter cc = (CurrentWeatherAdapter) appData.observablePropertyManager.getValue(R.id.op_SmartWeather_CurLoc_CurrentConditions, null);
		GenericAddressAdapter ad = (GenericAddressAdapter) appData.observablePropertyManager.getValue(R.id.op_SmartWeather_CurLoc_Address, null);		
		ForecastForDayAdapter[] wf = (ForecastForDayAdapter[]) appData.observablePropertyManager.getValue(R.id.op_SmartWeather_CurLoc_WeeklyForecast, null);
		WikiArticleAdapter[] wa = (WikiArticleAdapter[]) appData.observablePropertyManager.getValue(R.id.op_SmartWeather_CurLoc_WikiArticles, null);
		MovieTheaterAdapter[] thea = (MovieTheaterAdapter[]) appData.observablePropertyManager.getValue(R.id.op_SmartWeather_CurLoc_Theaters, null);
				
		//see if we have anything of interest in the saved values
		if (cc != null || ad != null || wf != null || wa != null || thea != null) {
			
			//we have some value, save it to appropriate OP:
			WeatherEntry currentEntry = new WeatherEntry(cc, ad, wf, wa, thea);			
			appData.observablePropertyManager.setValue(R.id.op_SmartWeather_CurLoc_Weather, currentEntry);			
		}		
	}


	/**
	 * Reverses saveReportEntry for one key: it reads the stored text, parses it with the adapter
	 * that matches the key, and sets the matching property. A missing key (null text) or an
	 * unmatched key is only logged as not restored. A parse failure is caught and logged, so
	 * loadData goes on with the next key.
	 */
	private static void restoreReportEntry(DbKVP cache, CurLocWeatherReportDB_keys key, AppData appData) {
		
		try{
			String serialValue = cache.get(key.name());
			Object deSerialValue = null;
			int opId = -1;
			
			if (serialValue != null){
				//reads the value back from its serialized form
				switch (key) {
				case CurrentConditions:
					deSerialValue = CurrentWeatherAdapter.transformFromString(serialValue);
					opId = R.id.op_SmartWeather_CurLoc_CurrentConditions;
					break;
				case WeeklyForecast:
					deSerialValue = ForecastForDayAdapter.fromJSONArray(new JSONArray(serialValue));
					opId = R.id.op_SmartWeather_CurLoc_WeeklyForecast;
					break;
				case Address:
					deSerialValue = GenericAddressAdapter.transformFromString(serialValue);
					opId = R.id.op_SmartWeather_CurLoc_Address;
					break;
				case WikiArticles:
					deSerialValue = WikiArticleAdapter.fromJSONArray(new JSONArray(serialValue));
					opId = R.id.op_SmartWeather_CurLoc_WikiArticles;
					break;
				case Theaters:
					deSerialValue = MovieTheaterAdapter.fromJSONArray(new JSONArray(serialValue));
					opId = R.id.op_SmartWeather_CurLoc_Theaters;
					break;
				default:
				}				
				
			}

			if (deSerialValue != null && opId != -1) {				
				// we have some value, save it to appropriate OP:
				appData
						.observablePropertyManager.setValue(opId, deSerialValue);
								
				AndroidUtils
						.log(IconPaths.DORBENEX_System,
								String.format(
										"SmartWeatherIntentService - restored ObservableProperty.[%s] from DB [%s] key [%s]", 
										appData.getResourceName(opId), cache.getDbName(), key.name()));
			} else {
				//ObservableProperty is not restored!
				AndroidUtils
						.log(IconPaths.DORBENEX_System,
								String.format(
										"SmartWeatherIntentService - DB [%s] key [%s] not restored", 
										cache.getDbName(), key.name()));
				
			}
		}catch (Exception e) {
			AndroidUtils.logErr(IconPaths.DORBENEX_System, String.format("SmartWeatherIntentService - problem unmarshalling serialized form from DB[%s] key[%s]", 
					cache.getDbName(), key.name()), e);
		}
	}

	
	// refuses a refresh once 3 consecutive requests came less than 5 minutes after the last request
	private boolean allowRefresh() {
		boolean returnVal = true;
		
		// Example with lastRequestTime two minutes ago and consecutiveRequests at 0: the next
		// three calls raise the count to 1, 2 and 3, allowing the first two and refusing the
		// third. Every later call is refused until more than 300000 ms have passed, when the count
		// drops back to 0 and the call is allowed.
		if (System.currentTimeMillis() - lastRequestTime > 5 * 60 * 1000) {
			//been > 5 min since request - consider this request fresh!
			consecutiveRequests = 0;
		}  else {
			consecutiveRequests++;
			
			if (consecutiveRequests >= 3) {
				returnVal = false;
			}
		}
		return returnVal;
	}

	
	
	// -----------------------------------------
	// Static methods:
	// --- loadData - this is to restore state from sqlite DB
	// --- scheduleRecurringAlarm - this will set the AlarmManager with recurring alarms to start appropriate PendingIntent
	// --- startServiceNow - we will kick off the IntentService right away
	// -------------------------------------------
	public static void loadData(AppData appData) {
		// set data from local DB to proper ObservableProperty:
		lastRequestTime = 0;
		// lastRequestTime was just reset to 0, so the next allowRefresh sees a gap far above five
		// minutes and allows the request.
		DbKVP sqliteCache = appData.dbManager
				.getDB_KVP(DB_KVP.db_kvp_SmartWeatherCurLocWeatherReport
						.name());
		for (CurLocWeatherReportDB_keys key : CurLocWeatherReportDB_keys
				.values()) {
			restoreReportEntry(sqliteCache, key, appData);
		}

		// now, publish a summarized, aggregated WeatherEntry based on all
		// of the
		// values restored from DB:
		publishWeatherEntry(appData);
	}
	
	
	public static void scheduleRecurringAlarm(Context ctx, boolean scheduleInexactRepeating){
		// schedule the alarm with the Android OS
		
		Intent alarmIntent = new Intent(ctx, SmartWeatherIntentService.class);
		
		// Scheduling and cancelling use the same explicit Intent and request code -1, so this
		// PendingIntent matches an earlier one and cancel removes the alarm set before.
		// FLAG_UPDATE_CURRENT reuses that PendingIntent instead of creating another.
		PendingIntent pendIntentToSend = PendingIntent.getService(ctx, -1, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		
		if (scheduleInexactRepeating) {
			
			// Cancelling first means repeated calls leave a single repeating alarm. RTC does not
			// wake the device, so an alarm due while it sleeps fires when it next wakes. The first
			// alarm fires SmartWeatherServiceStartDelay_ms from now, and later ones come about
			// every fifteen minutes with inexact timing.
			alarmManager.cancel(pendIntentToSend);
			alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + SmartWeatherServiceStartDelay_ms, 
				AlarmManager.INTERVAL_FIFTEEN_MINUTES, 
				pendIntentToSend);
			
			AndroidUtils.log(IconPaths.DORBENEX_System, "SmartWeatherIntentService - alarm added to Android OS");
			
		} else {
			alarmManager.cancel(pendIntentToSend);
			AndroidUtils.log(IconPaths.DORBENEX_System, "SmartWeatherIntentService - alarm removed from Android OS");
		}
	}
	/***
	 * starts the IntentService immediately and schedules the recurring alarm
	 */
	public static void startServiceNow(Context ctx){
		Intent alarmIntent = new Intent(ctx, SmartWeatherIntentService.class);					
		// The immediate run happens now, while the recurring alarm's first run still waits for
		// SmartWeatherServiceStartDelay_ms.
		ctx.startService(alarmIntent);		
		scheduleRecurringAlarm(ctx, true);
	}

	/*
	 * this method is called back on a worker thread - not UI thread
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Measured before the throttle check and used only in the log messages.
		long lastRequestWasAgo = System.currentTimeMillis() - lastRequestTime;
		boolean allowedToPerform = allowRefresh();
		
		if (allowedToPerform) {
			try {
				LocationEntry le = (LocationEntry) getObservablePropertyManager()
						.getValue(R.id.op_SmartLocation_Location, null);
				AndroidUtils
						.log(IconPaths.DORBENEX_System,
								String.format(
										"SmartWeatherIntentService - about to get weather for curloc: [%s], prev request came [%s] sec ago",
										(le != null ? le
												: "curloc is null"),
										TimeUnit.SECONDS.convert(lastRequestWasAgo, TimeUnit.MILLISECONDS)));
				// Without a known location, no request is made and only the log above is written.
				if (le != null) {

					NetClientWithoutExecutor client = new NetClientWithoutExecutor(
							getAppData());
					// The latitude and longitude are sent as decimal strings from String.valueOf.
					// The response goes to WeatherUpdateCallback, which receives this service and
					// the same client.
					WebmethodsStub.weatherupdate(String.valueOf(le.getLatitude()),
							String.valueOf(le.getLongitude()), AndroidUtils.getUniqueId(this),
							"", client, new WeatherUpdateCallback(this, client));
				}
			} catch (Exception e) {
				AndroidUtils
						.logErr(IconPaths.DORBENEX_System,
								"SmartWeatherIntentService - Problem making webmethod call, details: ",
								e);
			}			
		} else {
			AndroidUtils
			.log(IconPaths.DORBENEX_System,
					"SmartWeatherIntentService - Not doing weather refresh, this request came in too soon after previous refresh!",
					TimeUnit.SECONDS.convert(lastRequestWasAgo, TimeUnit.MILLISECONDS) + " sec");						
		}

	}

	/***
	 * These are keys to be used with the local cache of WeatherReport(s);
	 * each key maps to an entry in the local DB
	 */
	public enum CurLocWeatherReportDB_keys {
		/**
		 * The constant names are the DB keys, and the values() order is the save and restore
		 * order. Renaming a constant therefore leaves its stored text unread by loadData.
		 */
		CurrentConditions, WeeklyForecast, Address, WikiArticles, Theaters;
	}

}
