/*
 * Base class for long-running Services that provides the SmartContextIF services: AppData obtained
 * through the service's getApplication, its database and property managers, the people and places
 * singletons, and toasts that use the service as their Context. onCreate creates and starts a
 * LifecycleHelper named after the subclass, and onDestroy stops it before calling super. Every
 * addResource call goes to that helper, so it works only after onCreate.
 */
package com.dorbenex.smart.base;

import android.app.Service;

import com.dorbenex.smart.people.PeopleManager;
import com.dorbenex.smart.places.PlacesManager;
import com.dorbenex.zen.core.AppData;
import com.dorbenex.zen.core.LifecycleHelper;
import com.dorbenex.zen.core.SmartResource;
import com.dorbenex.zen.core.db.DbManager;
import com.dorbenex.zen.core.localevent.LocalEventsManager;
import com.dorbenex.zen.core.observableprops.ObservablePropertyManager;
import com.dorbenex.zen.utlis.AndroidUtils;

import java.util.concurrent.ExecutorService;

public abstract class SmartService extends Service implements SmartContextIF {

    /**
     * Null until onCreate assigns it, so addResource fails with NullPointerException before then.
     */
    protected LifecycleHelper lifecycleHelper;

    @Override
    public void addResource(SmartResource... resourceRay) {
        getLifecycleHelper().addResource(resourceRay);
    }

    @Override
    public void addResource(ExecutorService... execServiceRay) {
        getLifecycleHelper().addResource(execServiceRay);
    }

    @Override
    public AppData getAppData() {
        // The cast succeeds only if the application class is AppData.
        return (AppData) getApplication();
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
        // Each call returns a separate instance, so state does not carry over between calls.
        return new LocalEventsManager();
    }

    @Override
    public ObservablePropertyManager getObservablePropertyManager() {
        return getAppData().observablePropertyManager;
    }

    public PeopleManager getPeopleManager() {
        return PeopleManager.INSTANCE;
    }

    public PlacesManager getPlacesManager() {
        return PlacesManager.INSTANCE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lifecycleHelper = new LifecycleHelper(getClass().getSimpleName(), getAppData());
        // The helper is started only after super.onCreate, once getApplication can supply AppData.
        lifecycleHelper.onCreate();
    }

    @Override
    public void onDestroy() {
        // The helper's resources are released before Service teardown runs.
        lifecycleHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void showToastLong(int rid) {
        AndroidUtils.showToastLong(this, rid);
    }

    @Override
    public void showToastLong(String msg) {
        AndroidUtils.showToastLong(this, msg);
    }

    @Override
    public void showToastShort(int rid) {
        AndroidUtils.showToastShort(this, rid);
    }

    @Override
    public void showToastShort(String msg) {
        AndroidUtils.showToastShort(this, msg);
    }

}
