/*
 * Handles the replies to one weatherupdate RPC call made through WebmethodsStub. It logs the start
 * of the call, any error, and a lack of network coverage. On success it stamps the static refresh
 * time on SmartWeatherService, which all instances share, then hands the report to the service to
 * save. end_inBGT shuts down the network client passed in, so each instance owns that client for
 * one call.
 */
package com.dorbenex.smart.weather;

import adapters.weatherapp.WeatherReport;

import android.content.Context;

import com.dorbenex.rpcconnect.WebmethodsStub;
import com.dorbenex.zen.rpcclient.NetClientWithoutExecutor;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

class WeatherUpdateCallback2 extends WebmethodsStub.NetCallback_weatherupdate
{
	final SmartWeatherService weatherService;
	final NetClientWithoutExecutor netClient;

	WeatherUpdateCallback2(SmartWeatherService serv, NetClientWithoutExecutor netclient)
	{
		this.weatherService = serv;
		this.netClient = netclient;
	}

	@Override
	public void begin_inBGT()
	{
		AndroidUtils.log(IconPaths.DORBENEX_SmartWeather, "SmartWeatherService - starting NetClientWithoutExecutor");
	}

	@Override
	public void end_inBGT()
	{
		netClient.shutdown();
		AndroidUtils.log(IconPaths.DORBENEX_SmartWeather, "SmartWeatherService - shutting down NetClientWithoutExecutor");
	}

	@Override
	public void error_inBGT(Exception e)
	{
		AndroidUtils.logErr(IconPaths.DORBENEX_SmartWeather,"SmartWeatherService - error executing task",e);
	}

	@Override
	public void nocoverage_inBGT(Context context)
	{
		AndroidUtils.logErr(IconPaths.DORBENEX_SmartWeather,"SmartWeatherService - task did not execute due to no network coverage");
	}

	@Override
	public void ok_inBGT(WeatherReport weatherReport)
	{
		// The timestamp is written before saving, so it advances even if saveWeatherReport then
		// throws.
		SmartWeatherService.lastRefreshTime = System.currentTimeMillis();
		weatherService.saveWeatherReport(weatherReport);
	}
}
