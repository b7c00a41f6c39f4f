/*
 * Emails the app package name, API key and SDK ID to two fixed recipients. It then shuts down the
 * executor it was given, so that executor serves only this task.
 */
package com.dorbenex.zen.core;

import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

import java.util.concurrent.ScheduledExecutorService;

class SdkIdEmailTask implements Runnable
{
	final AppData appData;
	final ScheduledExecutorService executor;

	SdkIdEmailTask(AppData appData, ScheduledExecutorService executor)
	{
		this.appData = appData;
		this.executor = executor;
	}

	@Override
	public void run()
	{
		String bodyString = "App ID: " + appData.getPackageName() +
				            "\nApi Key: " + appData.getApiKey() +
				            "\nSDK ID: " + AppData.sdkId;

		try
		{
			// Both sends share one try, so if the first throws, the second is skipped.
			AppData.sendEmail(appData, "contact@sdk-vendor.example", "New SDK ID - Android", bodyString);
			AppData.sendEmail(appData, "developer@sdk-vendor.example", "New SDK ID - Android", bodyString);
		}
		catch (Exception e)
		{
			AndroidUtils.logErr(IconPaths.DORBENEX_Network, "Error sending SDK ID Email", e);
		}
		finally
		{
			executor.shutdown();
		}
	}
}
