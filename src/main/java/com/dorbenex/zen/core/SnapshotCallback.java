package com.dorbenex.zen.core;

import com.dorbenex.zen.rpcclient.NetCallback;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

/**
 * Logs a successful snapshot upload. Only the success case is overridden in this class.
 */
class SnapshotCallback extends NetCallback
{
	final InstrumentationSnapshotTask snapshotTask;
	final String               snapshot;

	SnapshotCallback(InstrumentationSnapshotTask snapshotTask,
                     String snapshot)
	{
		this.snapshotTask = snapshotTask;
		this.snapshot = snapshot;
	}

    @Override
	public void ok_inBGT(byte[] unusedbody)
	{
		// the snapshot holds the API key, so it is not written to the log
		AndroidUtils.log(IconPaths.DORBENEX_System, "Successfully sent SDK instrumentation snapshot to server");
	}
}
