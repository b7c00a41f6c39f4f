/*
 * Base class for platform android.app.Fragment subclasses, mirroring the support-library variant,
 * that exposes the SmartContextIF services: AppData and its managers, the people and places
 * singletons, and toasts shown on the host activity. onCreate creates and starts a LifecycleHelper
 * named after the subclass, and addResource forwards to it, so resources can be added only once
 * onCreate has run. registerDefaultListeners binds eight default listeners to this fragment, and
 * the smart...Change methods are empty hooks for subclasses.
 */
package com.dorbenex.smart.base;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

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
import com.dorbenex.zen.core.db.DbManager;
import com.dorbenex.zen.core.localevent.LocalEventsManager;
import com.dorbenex.zen.core.observableprops.ObservablePropertyManager;
import com.dorbenex.zen.core.observableprops.PersistentObservablePropertyManager;
import com.dorbenex.zen.utlis.AndroidUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;

public abstract class SmartFragment extends Fragment implements SmartContextIF {

    /**
     * Stays null until onCreate, and addResource dereferences it through getLifecycleHelper, so
     * registering resources before then throws NullPointerException.
     */
    protected LifecycleHelper lifecycleHelper;

    /**
     * Creates one listener per op or event resource id, each holding this fragment and a label,
     * and registers all eight with the lifecycle helper. It must be called after onCreate.
     */
    final void registerDefaultListeners() {
        addResource(new FragmentActivityListener(this, R.id.op_SmartActivity_UserActivity, "SmartFragment - default smart activity OP listener "));
        addResource(new FragmentAddressListener(this, R.id.op_SmartLocation_Address, "SmartFragment - default smart location address OP listener "));
        addResource(new FragmentLocationListener(this, R.id.op_SmartLocation_Location, "SmartFragment - default smart location location OP listener "));
        addResource(new FragmentHighAccuracyListener(this, R.id.op_SmartLocation_HighAccuracy, "SmartFragment - default smart location GPS accuracy location OP listener "));
        addResource(new FragmentWeatherListener(this, R.id.op_SmartWeather_CurLoc_Weather, "SmartFragment - default smart weather OP listener "));
        addResource(new FragmentPlacesListener(this, R.id.op_SmartPlaces, "SmartPlaces - default listener"));
        addResource(new FragmentPeopleListener(this, R.id.op_SmartPeople, "SmartPeople - default listener"));
        addResource(new FragmentInvalidApiKeyListener(this, R.id.evt_invalid_api_key, "invalid api_key"));
    }

    final void onDefaultSetup() {
    }

    @Override
    public void addResource(SmartResource... resourceRay) {
        getLifecycleHelper().addResource(resourceRay);
    }

    @Override
    public void addResource(ExecutorService... execServiceRay) {
        getLifecycleHelper().addResource(execServiceRay);
    }

    public void downloadAndSaveImage(String url, int id) {
        // The arguments are passed in swapped order, because the image helper expects the id
        // before the url.
        getPersistentObservablePropertyManager().getImageHelper().downloadAndSaveImage(id, url);
    }

    ////////////////////////  living easier  ///////////////////////////////////////////////////
    protected void smartActivityChange(ActivityEntry userActivity) {
    }

    /**
     * This and the neighbouring smart...Change methods do nothing by default; a subclass overrides
     * the ones it wants.
     */
    protected void smartAddressChange(AddressEntry address) {
    }

    protected void smartIsHighAccuracy(boolean isHighAcc) {
    }

    protected void smartLatLngChange(LocationEntry location) {
    }

    protected void smartPeopleChange(List<PersonEntry> people) {
    }

    protected void smartPlacesChange(List<PlaceEntry> places) {
    }

    protected void smartWeatherChange(WeatherEntry weather) {
    }

///////////////////////  Overrides  ////////////////////////////////////////////////


    @Override
    public AppData getAppData() {
        // Requires an attached fragment, since getActivity is null otherwise, and an application
        // class of type AppData for the cast to succeed.
        return (AppData) getActivity().getApplication();
    }


    @Override
    public DbManager getDBManager() {
        return getAppData().dbManager;
    }

    @Override
    public LifecycleHelper getLifecycleHelper() {
        return lifecycleHelper;
    }

    /**
     * @return a new instance of LocalEventsManager for this fragment
     */
    @Override
    public LocalEventsManager getLocalEventsManager() {
        // A new manager is returned on every call, so nothing is shared between two calls unless
        // the caller keeps the instance.
        return new LocalEventsManager();
    }

    @Override
    public ObservablePropertyManager getObservablePropertyManager() {
        return getAppData().observablePropertyManager;
    }

    public PeopleManager getPeopleManager() {
        // These come from process-wide singletons, not from AppData.
        return PeopleManager.INSTANCE;
    }

    public PersistentObservablePropertyManager getPersistentObservablePropertyManager() {
        return getAppData().popManager;
    }

    public PlacesManager getPlacesManager() {
        return PlacesManager.INSTANCE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Naming the helper with getSimpleName gives each subclass its own label, for example
        // "MapFragment".
        lifecycleHelper = new LifecycleHelper(getClass().getSimpleName(), getAppData());
        lifecycleHelper.onCreate();
        // The 1 ms delayed post on the main looper ensures the views-inflated task runs only after
        // onCreate returns and the current main-thread message completes.
        new Handler(Looper.getMainLooper()).postDelayed(new FragmentViewsInflatedTask(this), SMART_ON_VIEWS_INFLATED_DELAY);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper is released after super.onDestroy here, whereas the service base classes
        // release it before.
        lifecycleHelper.onDestroy();
    }

    @Override
    public void showToastLong(int rid) {
        AndroidUtils.showToastLong(getActivity(), rid);
    }

    @Override
    public void showToastLong(String msg) {
        AndroidUtils.showToastLong(getActivity(), msg);
    }

    @Override
    public void showToastShort(int rid) {
        AndroidUtils.showToastShort(getActivity(), rid);
    }

    @Override
    public void showToastShort(String msg) {
        AndroidUtils.showToastShort(getActivity(), msg);
    }

}
