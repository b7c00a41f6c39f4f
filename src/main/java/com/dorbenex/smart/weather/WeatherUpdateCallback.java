/*
 * Handles the background-thread events of one weatherupdate web call for
 * SmartWeatherIntentService: start, error and no-coverage events are only logged; a successful
 * response records the time in that service's static lastRequestTime and passes the report to
 * saveReport; and the end event shuts down the net client given at construction.
 */
package com.dorbenex.smart.weather;

import adapters.weatherapp.WeatherReport;

import android.content.Context;

import com.dorbenex.rpcconnect.WebmethodsStub;
import com.dorbenex.zen.rpcclient.NetClientWithoutExecutor;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

class WeatherUpdateCallback extends WebmethodsStub.NetCallback_weatherupdate {
    final SmartWeatherIntentService service;
    final NetClientWithoutExecutor netClient;

    WeatherUpdateCallback(SmartWeatherIntentService n_service, NetClientWithoutExecutor n_netClient) {
        service = n_service;
        netClient = n_netClient;
    }

    @Override
    public void begin_inBGT() {
        AndroidUtils.log(IconPaths.DORBENEX_System, "SmartWeatherIntentService - starting NetClientWithoutExecutor");
    }

    /**
     * Shuts down the client passed in at construction, so each callback instance needs its own
     * client and serves only one call.
     */
    @Override
    public void end_inBGT() {
        netClient.shutdown();
        AndroidUtils.log(IconPaths.DORBENEX_System, "SmartWeatherIntentService - shutting down NetClientWithoutExecutor");
    }

    @Override
    public void error_inBGT(Exception e) {
        final String msg = "SmartWeatherIntentService - error executing task";
        final IconPaths TAG = IconPaths.DORBENEX_System;
        AndroidUtils.logErr(TAG, msg, e);
    }

    @Override
    public void nocoverage_inBGT(Context context) {
        final String msg = "SmartWeatherIntentService - task did not execute due to no network coverage";
        final IconPaths TAG = IconPaths.DORBENEX_System;
        AndroidUtils.logErr(TAG, msg);
    }

    @Override
    public void ok_inBGT(WeatherReport response) {
        // The time is recorded before saving, so it is set even if saveReport throws.
        SmartWeatherIntentService.lastRequestTime = System.currentTimeMillis();
        service.saveReport(response);
    }
}
