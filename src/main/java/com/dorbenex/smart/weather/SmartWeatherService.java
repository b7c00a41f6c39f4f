/*
 * Keeps the current location's weather report as an Android service. On start it needs a known
 * location, sets the static running flag, restores the saved report parts from a key-value
 * database into observable properties, and schedules RefreshTask on a single-thread executor. Each
 * refresh is gated by allowRefresh and then calls the weatherupdate web method with the current
 * coordinates, handing the reply to a WeatherUpdateCallback2. saveWeatherReport writes each of the
 * five parts as JSON to the database and to its property, then rebuilds the combined WeatherEntry
 * property from whichever parts exist. The running flag, last refresh time and request count are
 * static fields shared by every instance.
 */
package com.dorbenex.smart.weather;

import adapters.flixter.MovieTheaterAdapter;
import adapters.geonames.WikiArticleAdapter;
import adapters.googlegeoandweather.GenericAddressAdapter;
import adapters.weatherapp.WeatherReport;
import adapters.weatherbug.CurrentWeatherAdapter;
import adapters.weatherbug.ForecastForDayAdapter;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.dorbenex.R;
import com.dorbenex.rpcconnect.WebmethodsStub;
import com.dorbenex.smart.GMSConstantsIF;
import com.dorbenex.smart.base.SmartService;
import com.dorbenex.smart.location.LocationEntry;
import com.dorbenex.zen.core.AppData;
import com.dorbenex.zen.core.db.DbKVP;
import com.dorbenex.zen.rpcclient.NetClientWithoutExecutor;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

import constants.SharedConstants;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import zen.rpc.json.me.JSONArray;

public class SmartWeatherService extends SmartService implements GMSConstantsIF, SharedConstants {
    private Handler handler = new Handler();
    /**
     * Null means no refresh is scheduled; scheduleRefresh creates it only when it is null, and
     * stopUpdates shuts it down and sets it back to null.
     */
    private ScheduledExecutorService executor;
    /**
     * Static, so the flag is shared by every instance in the process; it is read and written only
     * through the synchronized static isServiceRunning and setRunning.
     */
    private static boolean running = false;

    /**
     * Read by RefreshTask and allowRefresh; restoreState resets it to 0, which makes the elapsed
     * time far larger than five minutes, so the limiter's next check resets the count and allows a
     * refresh.
     */
    static long lastRefreshTime = 0;

    /**
     * Counts checks that came within five minutes of lastRefreshTime; allowRefresh sets it back to
     * 0 on any check that falls outside that window.
     */
    private static long requestCount = 0;

    /**
     * Saves the parts in enum order and publishes the combined entry only after all the properties
     * have been set. A part that fails to convert keeps its previous property value, so the entry
     * can mix new and older parts.
     */
    void saveWeatherReport(WeatherReport wr) {
        for(CurLocWeatherReportDB_keys k : CurLocWeatherReportDB_keys.values()) {
            saveReportKey(k, wr);
        }

        publishWeatherEntry(getAppData());
    }

    /**
     * Converts one part to JSON text indented by 2 spaces, stores it under the enum constant's
     * name, then sets the matching observable property to the unconverted object. If converting
     * throws, for example when get_currentconditions or get_address returns null, the catch logs
     * it and neither the database nor the property changes for this key.
     */
    private void saveReportKey(CurLocWeatherReportDB_keys key, WeatherReport wr) {
        if(key == null || wr == null) {
            AndroidUtils.logErr(IconPaths.DORBENEX_SmartWeather, "SmartWeatherService - problem saving data to DB - either key or report is null");
            return;
        }

        try {
            // -1 means no case matched, which happens for an enum constant without a case here;
            // then nothing is stored and no property is set.
            int opID = -1;

            Object oph_val = null;
            String s = null;

            switch (key) {
                case CurrentConditions:
                    oph_val = wr.get_currentconditions();
                    s = ((CurrentWeatherAdapter) oph_val).transformToString(2);
                    opID = R.id.op_SmartWeather_CurLoc_CurrentConditions;
                    break;
                case WeeklyForecast:
                    oph_val = wr.get_weeklyforecast();
                    s = ForecastForDayAdapter.toJSONArray((ForecastForDayAdapter[]) oph_val).toString(2);
                    opID = R.id.op_SmartWeather_CurLoc_WeeklyForecast;
                    break;
                case Address:
                    oph_val = wr.get_address();
                    s = ((GenericAddressAdapter) oph_val).transformToString(2);
                    opID = R.id.op_SmartWeather_CurLoc_Address;
                    break;
                case WikiArticles:
                    oph_val = wr.get_wikiarticles();
                    s = WikiArticleAdapter.toJSONArray((WikiArticleAdapter[]) oph_val).toString(2);
                    opID = R.id.op_SmartWeather_CurLoc_WikiArticles;
                    break;
                case Theaters:
                    oph_val = wr.get_theaters();
                    s = MovieTheaterAdapter.toJSONArray((MovieTheaterAdapter[]) oph_val).toString(2);
                    opID = R.id.op_SmartWeather_CurLoc_Theaters;
                    break;
            }

            if (s != null) {
                // An add result of -1 is treated as a failed write and only logged; the property
                // below is still set from the in-memory value.
                if(getKvpDb().add(key.name(), s) == -1) {
                    AndroidUtils.logErr(IconPaths.DORBENEX_SmartWeather, String.format("SmartWeatherService - problem saving data for key [%s] to the DB [%s]!", key.name(), getKvpDb().getDbName()));
                } else {
                    AndroidUtils.log(IconPaths.DORBENEX_SmartWeather, String.format("SmartWeatherService - saved data for key [%s] to the DB [%s]", key.name(), getKvpDb().getDbName()));
                }
            }

            if(opID != -1 && oph_val != null) {
                getAppData().observablePropertyManager.setValue(opID, oph_val);
                AndroidUtils.log(IconPaths.DORBENEX_SmartWeather, String.format("SmartWeatherService - set OP [%s] value", getAppData().getResourceName(opID)));
            }
        } catch (Exception e) {
            AndroidUtils.logErr(IconPaths.DORBENEX_SmartWeather, String.format("SmartWeatherService - problem serializing [%s] to JSON!", key.name()), e);
        }
    }

    /**
     * Runs from startUpdates before the first refresh is scheduled: it clears lastRefreshTime so
     * the limiter starts fresh, loads every part from the same database that saveReportKey writes
     * to, then republishes the combined entry.
     */
    private void restoreState(AppData n_app) {
        lastRefreshTime = 0;

        DbKVP db = n_app.dbManager.getDB_KVP(SharedConstants.DB_KVP.db_kvp_SmartWeatherCurLocWeatherReport.name());

        for(CurLocWeatherReportDB_keys k : CurLocWeatherReportDB_keys.values()) {
            restoreReportKey(db, k, n_app);
        }

        publishWeatherEntry(n_app);
    }

    /**
     * Inverse of saveReportKey: parses the text stored under the key's name back into that key's
     * adapter type and sets its property. A missing key leaves the property as it was and is
     * logged as not restored. A parse failure is caught here, so restoreState still loads the
     * remaining keys.
     */
    private void restoreReportKey(DbKVP db, CurLocWeatherReportDB_keys key, AppData n_app) {
        try {
            String s = db.get(key.name());
            int opID = -1;

            Object oph_val = null;

            if(s != null) {
                switch (key) {
                    case CurrentConditions:
                        oph_val = CurrentWeatherAdapter.transformFromString(s);
                        opID = R.id.op_SmartWeather_CurLoc_CurrentConditions;
                        break;
                    case WeeklyForecast:
                        oph_val = ForecastForDayAdapter.fromJSONArray(new JSONArray(s));
                        opID = R.id.op_SmartWeather_CurLoc_WeeklyForecast;
                        break;
                    case Address:
                        oph_val = GenericAddressAdapter.transformFromString(s);
                        opID = R.id.op_SmartWeather_CurLoc_Address;
                        break;
                    case WikiArticles:
                        oph_val = WikiArticleAdapter.fromJSONArray(new JSONArray(s));
                        opID = R.id.op_SmartWeather_CurLoc_WikiArticles;
                        break;
                    case Theaters:
                        oph_val = MovieTheaterAdapter.fromJSONArray(new JSONArray(s));
                        opID = R.id.op_SmartWeather_CurLoc_Theaters;
                        break;
                }
            }

            if(oph_val != null && opID != -1) {
                n_app.observablePropertyManager.setValue(opID, oph_val);
                AndroidUtils.log(IconPaths.DORBENEX_SmartWeather, String.format("SmartWeatherService - restored ObservableProperty.[%s] from DB [%s] key [%s]", n_app.getResourceName(opID), db.getDbName(), key.name()));
            } else {
                AndroidUtils.log(IconPaths.DORBENEX_SmartWeather, String.format("SmartWeatherService - DB [%s] key [%s] not restored", db.getDbName(), key.name()));
            }
        } catch(Exception e) {
            AndroidUtils.logErr(IconPaths.DORBENEX_SmartWeather, String.format("SmartWeatherService - problem unmarshalling serialized form from DB[%s] key[%s]", db.getDbName(), key.name()), e);
        }
    }

    private static synchronized void setRunning(boolean running) {
        SmartWeatherService.running = running;
    }

    /**
     * Order matters: the flag is set first so later onStartCommand calls do not start again, and
     * saved data is restored before scheduleRefresh so an older stored report cannot overwrite a
     * freshly fetched one.
     */
    private synchronized void startUpdates() {
        AndroidUtils.log(IconPaths.DORBENEX_SmartWeather, "Setting service as running");

        setRunning(true);

        AndroidUtils.log(IconPaths.DORBENEX_SmartWeather, "Loading data");

        restoreState(getAppData());

        AndroidUtils.log(IconPaths.DORBENEX_SmartWeather, "Initializing executor");

        scheduleRefresh();
    }

    /**
     * Called from RefreshTask on the executor thread after allowRefresh agrees. With no current
     * location nothing is requested. Otherwise the latitude and longitude are sent as strings
     * along with the device id and an empty string, and a new net client is passed both to the
     * call and to its callback.
     */
    void fetchWeather(long msSinceLastRequest) {
        try {
            LocationEntry currentLocation = (LocationEntry) getObservablePropertyManager().getValue(R.id.op_SmartLocation_Location, null);
            AndroidUtils.log(IconPaths.DORBENEX_SmartWeather, String.format("SmartWeatherService - about to get weather for curloc: [%s], prev request came [%s] sec ago",
                    currentLocation != null ? currentLocation : "curloc is null",
                    TimeUnit.SECONDS.convert(msSinceLastRequest, TimeUnit.MILLISECONDS)));

            if (currentLocation != null) {

                final NetClientWithoutExecutor netClient = new NetClientWithoutExecutor(getAppData());

                WebmethodsStub.weatherupdate(String.valueOf(currentLocation.getLatitude()),
                        String.valueOf(currentLocation.getLongitude()),
                        AndroidUtils.getUniqueId(this),
                        "",
                        netClient,
                        new WeatherUpdateCallback2(this, netClient));

            }
        } catch(Exception e) {
            final String msg = "SmartWeatherService - Problem making webmethod call, details: ";
            final IconPaths TAG = IconPaths.DORBENEX_SmartWeather;
            AndroidUtils.logErr(TAG, msg, e);
        }
    }

    /**
     * Rebuilds the combined entry from the five part properties. It is published when at least one
     * part is non-null, so with no data at all the previous combined value is left unchanged.
     */
    private void publishWeatherEntry(AppData n_app) {
        CurrentWeatherAdapter cc = (CurrentWeatherAdapter) n_app.observablePropertyManager.getValue(R.id.op_SmartWeather_CurLoc_CurrentConditions, null);
        GenericAddressAdapter addy = (GenericAddressAdapter) n_app.observablePropertyManager.getValue(R.id.op_SmartWeather_CurLoc_Address, null);
        ForecastForDayAdapter[] wf = (ForecastForDayAdapter[]) n_app.observablePropertyManager.getValue(R.id.op_SmartWeather_CurLoc_WeeklyForecast, null);

        WikiArticleAdapter[] wl = (WikiArticleAdapter[]) n_app.observablePropertyManager.getValue(R.id.op_SmartWeather_CurLoc_WikiArticles, null);
        MovieTheaterAdapter[] mt = (MovieTheaterAdapter[]) n_app.observablePropertyManager.getValue(R.id.op_SmartWeather_CurLoc_Theaters, null);

        if(cc != null || addy != null || wf != null || wl != null || mt != null) {
            WeatherEntry we = new WeatherEntry(cc, addy, wf, wl, mt);
            n_app.observablePropertyManager.setValue(R.id.op_SmartWeather_CurLoc_Weather, we);
        }
    }

    /**
     * Acts only while the static flag is set; shutdown stops further scheduled runs, while a
     * refresh already in progress runs to its end.
     */
    private synchronized void stopUpdates() {
        if(isServiceRunning()) {
            AndroidUtils.log(IconPaths.DORBENEX_SmartWeather, "Shutting down service");

            executor.shutdown();
            executor = null;

            setRunning(false);
        }
    }

    /**
     * The first refresh runs after SmartWeatherServiceStartDelay_ms, and each later one runs
     * 900000 ms (15 minutes) after the previous run ends, so a slow fetch pushes the next one
     * back. The null check keeps repeated calls from creating a second executor.
     */
    private void scheduleRefresh() {
        if(executor == null) {
            RefreshTask tsk = new RefreshTask(this);
            executor = Executors.newSingleThreadScheduledExecutor();
            executor.scheduleWithFixedDelay(tsk, SmartWeatherServiceStartDelay_ms, 900000L, TimeUnit.MILLISECONDS);
        }
    }

    // allows at most 3 refreshes within 5 minutes of the last refresh
    final boolean allowRefresh() {
        // Each check within 300000 ms of lastRefreshTime increments the count before comparing, so
        // checks in that window return true at counts 1 and 2 and false from count 3 on. The first
        // check after that window resets the count to 0 and returns true.
        boolean rv = true;

        long msSinceLastRequest = System.currentTimeMillis()-lastRefreshTime;
        if(msSinceLastRequest > 300000L) {
            requestCount = 0;
        } else {
            ++requestCount;

            rv = (requestCount < 3);
        }

        return rv;
    }

    /**
     * Returning null means clients cannot bind; the service works only through startService and
     * stopService.
     */
    @Nullable
	@Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AndroidUtils.log(IconPaths.DORBENEX_SmartWeather, "Service onCreate method called");
    }

    /**
     * Updates are stopped before super.onDestroy so the executor does not keep refreshing after
     * the service is destroyed.
     */
    @Override
    public void onDestroy() {
        stopUpdates();
        AndroidUtils.log(IconPaths.DORBENEX_SmartWeather, "Service onDestroy method called");
        super.onDestroy();
    }

    /**
     * Starts updates only when the static flag is clear and a current location property exists;
     * otherwise it just logs, and a later start command has to try again. START_NOT_STICKY tells
     * the system not to recreate the service after killing it unless a new start request is
     * pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AndroidUtils.log(IconPaths.DORBENEX_SmartWeather, "onstartCommand called");

        if(!isServiceRunning()) {
            AndroidUtils.log(IconPaths.DORBENEX_SmartWeather, "Weather service is not already running, proceeding with startup");

            LocationEntry curloc = (LocationEntry) getObservablePropertyManager().getValue(R.id.op_SmartLocation_Location, null);
            if(curloc != null) {
                AndroidUtils.log(IconPaths.DORBENEX_SmartWeather, "Current loc NOT null, actually starting service");
                startUpdates();
            } else {
                AndroidUtils.log(IconPaths.DORBENEX_SmartWeather, "Current loc IS null, NOT starting service");
            }
		} else {
            AndroidUtils.log(IconPaths.DORBENEX_SmartWeather, "Weather service already running; not starting");
		}

        return Service.START_NOT_STICKY;
    }

    public static synchronized boolean isServiceRunning() {
        return running;
    }

    private DbKVP getKvpDb() {
        return getDBManager().getDB_KVP(SharedConstants.DB_KVP.db_kvp_SmartWeatherCurLocWeatherReport.name());
    }

    /**
     * Starting goes through onStartCommand, which decides whether updates actually begin.
     */
    public static void startServiceNow(Context ctx) {
        Intent intent = new Intent(ctx, SmartWeatherService.class);
        ctx.startService(intent);
    }

    /**
     * Stopping the service leads to onDestroy, which shuts down the executor and clears the
     * running flag.
     */
    public static void stopServiceNow(Context ctx) {
        Intent intent = new Intent(ctx, SmartWeatherService.class);
        ctx.stopService(intent);
    }

    /**
     * Each constant's name is the database key for one report part, and values() drives both
     * saving and restoring. A new constant therefore needs a case in both switches, or that part
     * is never stored or restored.
     */
    public enum CurLocWeatherReportDB_keys {
        CurrentConditions,
        WeeklyForecast,

        Address,
        WikiArticles,
        Theaters;
    }

}
