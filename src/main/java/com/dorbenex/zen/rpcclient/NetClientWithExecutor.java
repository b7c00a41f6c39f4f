/*
 * Runs each task on a cached thread pool created on first use. The pool is kept in exec so that
 * NetClient.shutdown can stop it.
 */
package com.dorbenex.zen.rpcclient;

import com.dorbenex.zen.core.ContextHolderIF;

import java.util.concurrent.Executors;

public class NetClientWithExecutor extends NetClient {

	public NetClientWithExecutor(ContextHolderIF ctx) {
		super(ctx);
	}

	@Override
	public void actuallyExecute(Runnable runnable) {
		if (exec == null) {
			exec = Executors.newCachedThreadPool();
		}

		exec.execute(runnable);
	}

}
