/*
 * Android started service that, once a last known location exists, starts tracking nearby people.
 * It loads saved people into the SmartPeople observable property, schedules a refresh every 180
 * seconds and registers activity, location and payload listeners. Each refresh gathers the API
 * key, user token, package name, product name, Base64 payload, recent activity and radius from
 * AppData and PeopleManager. It sends them with the coordinates to the Smart People web method,
 * and PeopleRefreshCallback publishes and saves the reply through savePeople. A static running
 * flag, guarded by the class lock, keeps repeated start commands from starting tracking twice;
 * onDestroy clears it and shuts the executor down.
 */
package com.dorbenex.smart.people;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.dorbenex.R;
import com.dorbenex.rpcconnect.WebmethodsStub;
import com.dorbenex.smart.activity.ActivityHistory;
import com.dorbenex.smart.base.SmartService;
import com.dorbenex.smart.location.LocationEntry;
import com.dorbenex.smart.location.LocationHistory;
import com.dorbenex.zen.core.AppData;
import com.dorbenex.zen.core.db.DbKVP;
import com.dorbenex.zen.core.localevent.LocalEventsListener;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

import constants.SharedConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import utils.SharedUtils;

import zen.rpc.json.me.JSONArray;
import zen.rpc.json.me.JSONException;

/**
 * This service defines Android Background Service for SmartPeople
 */
public class SmartPeopleService extends SmartService {

    /**
     * Key under which the JSON array of people is stored in the SmartServicesState key-value
     * store; savePeople and readSavedPeople must use the same key.
     */
    private static final String peopleDbKey = "smart_people";
    private static final boolean debugEnabled = false;
    private static StringBuilder logBuffer = new StringBuilder();

    /**
     * Static so isRunning works without an instance; it is read and written only through the
     * synchronized static methods, which share the class lock.
     */
    private static boolean running = false;

    /**
     * Null while not tracking. startRefreshTimer creates it only when null, and stopTracking shuts
     * it down and resets it to null, so a later start builds a fresh executor.
     */
    private ScheduledExecutorService refreshExecutor;
    /**
     * Seconds between the end of one refresh run and the start of the next.
     */
    private final int refreshIntervalSeconds = 180;
    /**
     * Package-private so RefreshTask can increment it on each scheduled run.
     */
    int refreshCount = 0;
    private LocalEventsListener activityListener;
    private LocalEventsListener locationListener;
    private LocalEventsListener payloadListener;

    public SmartPeopleService(){
        // The listeners are only built here; they are handed to addResource later, in
        // registerListeners during startTracking.
        activityListener = new ActivityListener(this, R.id.evt_ActivityHistory_added_activity, "Smart People Listening to activity");
        locationListener = new LocationListener2(this, R.id.evt_people_movement, "Smart People Listening to location");
        payloadListener = new PayloadListener(this, R.id.evt_payload_set, "Smart People Listening to payload");
    }

    /**
     * Serializes each entry with toJson and stores the array text under peopleDbKey. An entry that
     * fails to serialize is logged and left out, so two people with one failure store an array of
     * one.
     */
    void savePeople(List<PersonEntry> people) {
        DbKVP kvp = this.getAppData().dbManager.getDB_KVP(SharedConstants.DB_KVP.db_kvp_SmartServicesState.name());
        JSONArray peopleArray = new JSONArray();
        for (PersonEntry entry : people){
            try {
                peopleArray.put(entry.toJson());
            } catch (Exception e){
                AndroidUtils.log(IconPaths.DORBENEX_SmartPeople, "Error serializing PersonEntry: " + e.toString());
            }
        }

        kvp.add(SmartPeopleService.peopleDbKey, peopleArray.toString());
    }

    private static synchronized void setRunning(boolean isRunning){
        running = isRunning;
    }

    /**
     * The running flag is set first. Saved people are then loaded before the timer, whose first
     * run comes 5 seconds later, so the property shows the stored list until a refresh returns a
     * non-empty one.
     */
    private synchronized void startTracking(){
        setRunning(true);
        loadSavedPeople();
        startRefreshTimer();
        registerListeners();
    }

    /**
     * The database is read only when the property has no value, so a list already in memory wins.
     * An empty stored list leaves the property unset.
     */
    private void loadSavedPeople() {
        AppData appData = this.getAppData();
        try {
            List<PersonEntry> people = (List<PersonEntry>) appData.observablePropertyManager.getValue(R.id.op_SmartPeople, null);
            if (people == null) {
                people = this.readSavedPeople();
                if (people != null && people.size() > 0) {
                    AndroidUtils.log(IconPaths.DORBENEX_SmartPeople, "Deserialized " + people.size() + " people");
                    appData.observablePropertyManager.setValue(R.id.op_SmartPeople, people);
                }
            }
        } catch (Exception e){
            AndroidUtils.logErr(IconPaths.DORBENEX_SmartPeople, "Error loading people from DB", e);
        }
    }

    /**
     * shutdown stops future runs but does not interrupt a refresh that is already running.
     */
    private synchronized void stopTracking(){
        setRunning(false);

        if (refreshExecutor != null){
            refreshExecutor.shutdown();
            refreshExecutor = null;
            AndroidUtils.log(IconPaths.DORBENEX_SmartPeople, "Executor shutdown.");
        }
    }

    private void startRefreshTimer(){
        // The null check keeps a second start from creating a second executor and a second timer.
        if (refreshExecutor == null) {
            Runnable runTask = new RefreshTask(this);
            // A single thread means at most one refresh runs at a time.
            refreshExecutor = Executors.newSingleThreadScheduledExecutor();

            //The refresh is scheduled in a single recurring task, so the thread will wait for the
            //refresh to complete before cycling again (otherwise we might get multiple refresh cycles going
            //if a single attempt to refresh takes a super long time). If a refresh fails, it will be
            //tried again in X time, where X is the interval scheduled here.
            refreshExecutor.scheduleWithFixedDelay(runTask, 5, refreshIntervalSeconds, TimeUnit.SECONDS);
        }
    }

    private void registerListeners(){
        this.addResource(this.activityListener);
        this.addResource(this.locationListener);
        this.addResource(this.payloadListener);
    }

    /**
     * Always returns a list, never null: a missing key or unparseable text gives an empty list.
     * Each element is parsed in its own try, so a stored array of three with one malformed entry
     * returns two people.
     */
    private List<PersonEntry> readSavedPeople() {
        List<PersonEntry> retEntries = new ArrayList<>();
        AppData appData = this.getAppData();
        try {
            DbKVP kvp = appData.dbManager.getDB_KVP(SharedConstants.DB_KVP.db_kvp_SmartServicesState.name());
            String savedPeopleJson = kvp.get(SmartPeopleService.peopleDbKey);

            if (savedPeopleJson != null) {
                JSONArray json = new JSONArray(savedPeopleJson);
                PersonEntry temp;
                for (int i = 0; i < json.length(); i++) {
                    try {
                        temp = PersonEntry.fromJson(json.getJSONObject(i));
                        retEntries.add(temp);
                    } catch (Exception e) {
                        AndroidUtils.logErr(IconPaths.DORBENEX_SmartPeople,
                        "Error retreiving person from the database: ", e);
                    }
                }
                AndroidUtils.log(IconPaths.DORBENEX_SmartPeople, "Deserialized " + retEntries.size() + " people");
            }
        } catch (Exception e){
            AndroidUtils.log(IconPaths.DORBENEX_SmartPeople, "Error retreving people from the database: " + e.toString());
        }
        return retEntries;
    }

    /**
     * Returns true if this service is currently running. See {@link SmartPeopleService#startServiceNow(Context)}
     * and {@link SmartPeopleService#stopServiceNow(Context)} for affecting the state
     * of this service
     * @return True if Smart People is currently running, false otherwise.
     */
    public static synchronized boolean isRunning() {
        return running;
    }

    /**
     * Starts Smart People in this context.
     * @param context The Context in which Smart People should be started
     */
    public static void startServiceNow(Context context) {
        // This only sends the start intent; whether tracking actually begins is decided in
        // onStartCommand.
        Intent intent = new Intent(context, SmartPeopleService.class);
        context.startService(intent);
    }

    /**
     * Stops Smart People in this context.
     * @param context The Context in which Smart People should be stopped
     */
    public static void stopServiceNow(Context context) {
        // Stopping the service leads to onDestroy, which calls stopTracking and clears the running
        // flag.
        Intent intent = new Intent(context, SmartPeopleService.class);
        context.stopService(intent);
    }

    /**
     * Requests nearby people from the Smart People web service for the last known location.
     */
    void refreshPeople(){
        // Without AppData the refresh returns silently. Otherwise the checks run in order
        // (location, API key, user token, package name), and the first one that fails logs its
        // reason and sends nothing.
        AppData appData = this.getAppData();
        PeopleManager manager = PeopleManager.INSTANCE;

        if (appData != null){
            AndroidUtils.log(IconPaths.DORBENEX_SmartPeople, "Initiating SmartPeople Refresh.");

            //First, check for last known location:
            LocationEntry lastLoc = LocationHistory.getLastKnownLocation();

            //If the last known location is valid, proceed with the refresh op:
            if(lastLoc != null){
                Double lat = lastLoc.getLatitude();
                Double lng = lastLoc.getLongitude();

                // This is the same key condition that PeopleManager.validateSettings enforces, but
                // here it is logged instead of thrown.
                if (appData.isApiKeyValidated() && !SharedUtils.isNullOrEmpty(appData.getApiKey())) {
                    String accessToken = appData.getApiKey();
                    String userToken = manager.getUserToken();
                    if (SharedUtils.isNullOrEmpty(userToken)){
                        AndroidUtils.log(IconPaths.DORBENEX_SmartPeople, "Refresh aborted: No User Token");
                        return;
                    }

                    String appId = appData.getPackageName();
                    if (SharedUtils.isNullOrEmpty(appId)){
                        AndroidUtils.log(IconPaths.DORBENEX_SmartPeople, "Refresh aborted: No App Id");
                        return;
                    }

                    String productName = manager.getProductName();
                    // Product name, payload and activity fall back to empty strings, so the
                    // request always carries a value for each.
                    if (productName == null)
                        productName = "";

                    String jsonpayload = manager.getDataPayload();
                    if (jsonpayload == null)
                        jsonpayload = "";

                    // The payload is encoded from the platform default charset with
                    // Base64.DEFAULT, which wraps lines. PersonEntry decodes received payloads
                    // with the same flag.
                    byte[] dw = Base64.encode(jsonpayload.getBytes(), Base64.DEFAULT);
                    String utf_encoded = new String(dw);

                    String activity = ActivityHistory.getRecentMovement().getActivityString();
                    if (activity == null)
                        activity = "";

                    // PeopleManager keeps this at 0 or more meters, 8000 by default.
                    int radius = manager.getSearchRadius();

                    // The reply arrives asynchronously. The callback holds this service so it can
                    // call savePeople when people are returned.
                    PeopleRefreshCallback callback = new PeopleRefreshCallback(this, appData);
                    try {
                        // Every numeric value is sent as a string. A JSONException is caught here
                        // so the scheduled task continues normally.
                        WebmethodsStub.smartpeople(productName, userToken, "android", accessToken, appId, utf_encoded, String.valueOf(lat), String.valueOf(lng), activity, String.valueOf(radius), appData.netClient, callback);
                    } catch (JSONException e) {
                        AndroidUtils.log(IconPaths.DORBENEX_SmartPeople, "Error refreshing Smart People: " + e.toString());
                    }
                }
                else {
                    AndroidUtils.log(IconPaths.DORBENEX_SmartPeople, "Refresh aborted: Invalid API Key");
                }
            } else {
                AndroidUtils.log(IconPaths.DORBENEX_SmartPeople, "Refresh aborted: lastLoc is null.");
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it only runs when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AndroidUtils.log(IconPaths.DORBENEX_SmartPeople,"Service onCreate method called");
        // initAppData keeps the first AppData it receives, so a later service instance does not
        // replace it.
        PeopleManager.INSTANCE.initAppData(this.getAppData());
    }

    @Override
    public void onDestroy() {
        // Tracking is stopped before the superclass teardown, which clears the running flag and
        // lets a later start command begin tracking again.
        stopTracking();
        AndroidUtils.log(IconPaths.DORBENEX_SmartPeople, "Service onDestroy method called");
        super.onDestroy();
    }

    // Service onStart routine:
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AndroidUtils.log(IconPaths.DORBENEX_SmartPeople, "Service onStartCommand method called");
        // With no last known location the service stays created but does not track. Because
        // running is still false, the next start command tries again.
        if (!isRunning()) {
            AndroidUtils.log(IconPaths.DORBENEX_SmartPeople, "People service is not already running, proceeding with startup");
            LocationEntry currentLoc = LocationHistory.getLastKnownLocation();

            if (currentLoc != null) {
                AndroidUtils.log(IconPaths.DORBENEX_SmartPeople, "Current location is not null, actually starting service.");
                startTracking();
            } else {
                AndroidUtils.log(IconPaths.DORBENEX_SmartPeople, "Current location IS null, not starting service.");
            }
        } else {
            AndroidUtils.log(IconPaths.DORBENEX_SmartPeople, "Service Already Running; Not Starting Service");
        }
        // START_NOT_STICKY asks Android not to recreate the service after killing it unless a new
        // start intent arrives.
        return START_NOT_STICKY;
    }
}
