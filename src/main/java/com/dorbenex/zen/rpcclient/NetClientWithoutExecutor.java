/*
 * Runs each task directly on the calling thread, which blocks for the whole request and all its
 * callbacks.
 */
package com.dorbenex.zen.rpcclient;

import com.dorbenex.zen.core.ContextHolderIF;

public class NetClientWithoutExecutor extends NetClient {
	public NetClientWithoutExecutor(ContextHolderIF ctx) {
		super(ctx);
	}

	@Override
	public void actuallyExecute(Runnable runnable) {
		runnable.run();
	}
}
