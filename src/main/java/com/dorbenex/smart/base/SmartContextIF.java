/*
 * Common contract for the fragment and service base classes: access to the AppData application
 * object and its managers, registration of resources and executors with a LifecycleHelper, and
 * short or long toasts from a string resource id or from text.
 */
package com.dorbenex.smart.base;

import com.dorbenex.zen.core.AppData;
import com.dorbenex.zen.core.LifecycleHelper;
import com.dorbenex.zen.core.SmartResource;
import com.dorbenex.zen.core.db.DbManager;
import com.dorbenex.zen.core.localevent.LocalEventsManager;
import com.dorbenex.zen.core.observableprops.ObservablePropertyManager;

import java.util.concurrent.ExecutorService;

public interface SmartContextIF {

    /**
     * A delay in milliseconds, passed to Handler.postDelayed when the fragment base classes
     * schedule their views-inflated task.
     */
    public static final int SMART_ON_VIEWS_INFLATED_DELAY = 1;


    public void addResource(SmartResource... resourceRay);

    public void addResource(ExecutorService... execServiceRay);


    public AppData getAppData();

    public DbManager getDBManager();

    public LifecycleHelper getLifecycleHelper();

    public LocalEventsManager getLocalEventsManager();

    public ObservablePropertyManager getObservablePropertyManager();


    public void showToastLong(int rid);

    public void showToastLong(String msg);

    public void showToastShort(int rid);

    public void showToastShort(String msg);

}
