/*
 * Builds an instrumentation snapshot and sends it with a new network client and a
 * SnapshotCallback. Building the snapshot clears the counters, so each run reports counts since
 * the last one; exceptions are logged, not thrown.
 */
package com.dorbenex.zen.core;

import com.dorbenex.rpcconnect.WebmethodsStub;
import com.dorbenex.zen.rpcclient.NetClientWithoutExecutor;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

class InstrumentationSnapshotTask implements Runnable
{
	final AppData appData;

	InstrumentationSnapshotTask(AppData appData)
	{
		this.appData = appData;
	}

	@Override
	public void run()
	{
		try
		{
			String snapshot = SDK_Instrumentation.snapshot(appData);
			WebmethodsStub.android_sdk_snapshot(snapshot, new NetClientWithoutExecutor(appData),
					                            new SnapshotCallback(this, snapshot));
		}
		catch (Exception e)
		{
			AndroidUtils.logErr(IconPaths.DORBENEX_System, "Problem sending SDK instrumentation snapshot to server", e);
		}
	}
}
