/*
 * Makes sure a current HTTP client exists through _initHttpClient, then runs the wrapped task on
 * the same thread.
 */
package com.dorbenex.zen.rpcclient;

class InitClientTask implements Runnable{

	final NetClient client;
	final Runnable task;
	
	InitClientTask(NetClient client, Runnable task){
		this.client = client;
		this.task = task;
	}
	
	@Override
	public void run() {
		client._initHttpClient();
		task.run();
	}
}
