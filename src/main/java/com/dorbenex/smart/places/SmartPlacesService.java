/*
 * Runs Smart Places as a started Android service. On creation it republishes the last stored
 * places list into op_SmartPlaces and attaches a PlacesMovementListener for evt_places_movement.
 * On its first start command it fetches places around the last known location, unless a list is
 * already published. A fetch builds a search URL from the location and PlacesManager's radius and
 * hands it to a PlacesFetchTask on AsyncTask's thread pool. The in-memory value of op_SmartPlaces
 * is the shared state that decides whether a start fetches at all.
 */
package com.dorbenex.smart.places;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.dorbenex.R;
import com.dorbenex.smart.base.SmartService;
import com.dorbenex.smart.location.LocationEntry;
import com.dorbenex.smart.location.LocationHistory;
import com.dorbenex.zen.core.AppData;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

import constants.SharedConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * This service defines Android Background Service for SmartPlaces: every places movement of the
 * user starts one PlacesFetchTask for the places within the radius, which saves and publishes them.
 */
public class SmartPlacesService extends SmartService {

    /**
     * Key under which the places list is kept as JSON array text in the db_kvp_SmartServicesState
     * table; loadSavedPlaces reads it back from there.
     */
    private static final String placesDbKey = "smart_places";

    /**
     * Read by PlacesFetchTask on its worker thread.
     */
    final PlacesManager settings = PlacesManager.INSTANCE;

    /**
     * The service monitor repeats the start command, so only the first one may fetch.
     */
    private boolean started = false;

    /**
     * Starts Smart Places in this context.
     * @param context The Context in which Smart Places should be started
     */
    public static void startServiceNow(Context context) {
        // On an instance that is already running, this only delivers another onStartCommand, which
        // the started flag turns into a no-op.
        Intent intent = new Intent(context, SmartPlacesService.class);
        context.startService(intent);
    }

    /**
     * Stops Smart Places in this context.
     * @param context The Context in which Smart Places should be stopped
     */
    public static void stopServiceNow(Context context) {
        // Android stops the service however many start commands it received, and onDestroy then
        // runs.
        Intent intent = new Intent(context, SmartPlacesService.class);
        context.stopService(intent);
    }

    /**
     * The places search on the places host, in the form of PlacesFetchTask's details URL. Its answer
     * is {"results":[{"place_id":...},...]}.
     */
    static String buildSearchUrl(LocationEntry loc, int radius) {
        // Coordinates and radius are appended with Java's default number-to-text conversion, e.g.
        // latitude 48.2, longitude 16.37 and radius 500 end the query with
        // lat=48.2&lng=16.37&radius=500.
        return "http://places.example:9090/secure/rpc?method=search&authkey=YOUR_AUTH_KEY&lat=" + loc.getLatitude()
                + "&lng=" + loc.getLongitude() + "&radius=" + radius;
    }

    /**
     * Fetches the places within the radius of loc. One run can take minutes with photos, so it runs on
     * the thread pool rather than AsyncTask's serial executor.
     */
    void fetchPlaces(LocationEntry loc) {
        // The radius is read at each fetch, so a changed PlacesManager setting applies from the
        // next fetch on.
        String searchUrl = buildSearchUrl(loc, settings.getRadius());
        AndroidUtils.log(IconPaths.DORBENEX_SmartPlaces, "Fetching places: " + searchUrl);
        new PlacesFetchTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchUrl);
    }

    /**
     * Publishes the places PlacesFetchTask saved last, when op_SmartPlaces has no value yet. An entry
     * that cannot be read is skipped; an empty list is not published.
     */
    private void loadSavedPlaces() {
        AppData appData = getAppData();
        try {
            // A value already held in memory is left as it is; the stored copy only fills an empty
            // property.
            if (appData.observablePropertyManager.getValue(R.id.op_SmartPlaces, null) != null) {
                return;
            }
            String saved = appData.dbManager.getDB_KVP(SharedConstants.DB_KVP.db_kvp_SmartServicesState.name()).get(placesDbKey);
            if (saved == null) {
                return;
            }
            // Malformed text throws here and is caught by the outer handler, so nothing is
            // published; with three stored entries of which one fails to read, two places are
            // published.
            JSONArray json = new JSONArray(saved);
            List<PlaceEntry> places = new ArrayList<PlaceEntry>();
            for (int i = 0; i < json.length(); i++) {
                try {
                    places.add(PlaceEntry.fromJSON(json.getJSONObject(i)));
                } catch (Exception e) {
                    AndroidUtils.logErr(IconPaths.DORBENEX_SmartPlaces, "Error reading a place from the DB", e);
                }
            }
            AndroidUtils.log(IconPaths.DORBENEX_SmartPlaces, "Deserialized " + places.size() + " places");
            // ObservablePropertyManager treats null as no value, so leaving an empty result
            // unpublished keeps op_SmartPlaces empty, which lets onStartCommand still fetch.
            if (places.size() > 0) {
                appData.observablePropertyManager.setValue(R.id.op_SmartPlaces, places);
            }
        } catch (Exception e) {
            AndroidUtils.logErr(IconPaths.DORBENEX_SmartPlaces, "Error loading places from DB", e);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AndroidUtils.log(IconPaths.DORBENEX_SmartPlaces, "Service onCreate method called");
        // Loading before the first start command matters: a restored list makes onStartCommand
        // skip its initial fetch.
        loadSavedPlaces();
        addResource(new PlacesMovementListener(this, R.id.evt_places_movement, "Smart Places listening to movement"));
    }

    @Override
    public void onDestroy() {
        AndroidUtils.log(IconPaths.DORBENEX_SmartPlaces, "Service onDestroy method called");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AndroidUtils.log(IconPaths.DORBENEX_SmartPlaces, "Service onStartCommand method called");
        // The first fix fires evt_places_movement only once; if it came before this service
        // listened, the last known location is fetched here instead.
        if (!started) {
            // The flag belongs to this instance, so a service recreated after onDestroy fetches
            // again on its first start.
            started = true;
            LocationEntry lastLoc = LocationHistory.getLastKnownLocation();
            if (lastLoc != null && getObservablePropertyManager().getValue(R.id.op_SmartPlaces, null) == null) {
                fetchPlaces(lastLoc);
            }
        }
        // If the process is killed, the system does not recreate the service; it only runs again
        // once it is started again.
        return START_NOT_STICKY;
    }
}
