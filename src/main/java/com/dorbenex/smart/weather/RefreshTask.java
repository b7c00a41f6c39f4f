/*
 * Runs one scheduled weather refresh for SmartWeatherService: it measures the time since the
 * service's static lastRefreshTime, asks the service's rate limiter whether to go ahead, and then
 * either fetches weather with that elapsed time or logs the skipped request in whole seconds.
 */
package com.dorbenex.smart.weather;

import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

import java.util.concurrent.TimeUnit;

class RefreshTask implements Runnable {

    final SmartWeatherService service;

    RefreshTask(SmartWeatherService n_service) {
        service = n_service;
    }

    public void run() {
        // Every exception is caught here because an exception escaping a task run by
        // scheduleWithFixedDelay would cancel all of that task's later runs.
        try {
            final long msSinceLastRequest = System.currentTimeMillis() - SmartWeatherService.lastRefreshTime;

            //fetch weather if the rate-limiter allows it!
            if(service.allowRefresh()) {
                service.fetchWeather(msSinceLastRequest);
            } else {
                AndroidUtils.log(IconPaths.DORBENEX_SmartWeather, "Not doing weather refresh, this request came in too soon after previous refresh!", String.valueOf(TimeUnit.SECONDS.convert(msSinceLastRequest, TimeUnit.MILLISECONDS)+" sec"));
            }
        } catch(Exception e) {
            final String msg = "Error updating weather from Executor";
            final IconPaths TAG = IconPaths.DORBENEX_SmartWeather;
            AndroidUtils.logErr(TAG, msg, e);
        }
    }
}
