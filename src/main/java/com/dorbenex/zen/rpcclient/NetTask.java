/*
 * Performs one request and drives the callback lifecycle: begin_inBGT, a connectivity check, then
 * doGet or doPost (or nocoverage_inBGT when offline), and finally end_inBGT.
 */
package com.dorbenex.zen.rpcclient;

import android.app.Activity;
import android.content.Context;

import com.dorbenex.zen.core.ContextHolderIF;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

class NetTask implements Runnable{

	final NetClient client;
	final NetCallback callback;
	final ContextHolderIF context;
	final boolean useGet;
	final String url;
	final Object param;
	
	NetTask(
			final NetClient client, 
			final NetCallback callback, 
			final ContextHolderIF context, 
			final boolean useGet, 
			final String url, 
			final Object param){
		
		this.client = client;
		this.callback = callback;
		this.context = context;
		this.useGet = useGet;
		this.url = url;
		this.param = param;
	}
	
	@Override
	public void run(){
		// Each callback call is wrapped so that an exception from caller code is logged instead of
		// skipping the later steps, including end_inBGT.
		try {
			callback.begin_inBGT();
		} catch (Exception e) {
			AndroidUtils.logErr(IconPaths.DORBENEX_Network, "Problem executing NetClient callback #begin_inBGT()", e);
		}
		
		if (client.hasNetworkCoverage((Context)context)) {
			try {
				if (useGet) {
					client.doGet(url,param, callback);
				} else {
					
					client.doPost(url, param, callback);
				}
			} catch (Exception e) {
				try {
					callback.error_inBGT(e);
				} catch (Exception e2) {
					AndroidUtils.logErr(IconPaths.DORBENEX_Network, "Problem executing NetClient callback #error_inBGT()", e2);
				}
			}
		} else {
			try {
				// Only an Activity context is passed on; any other context gives null, so
				// nocoverage_inBGT must accept null.
				if(context.getMyContext() instanceof Activity){
					callback.nocoverage_inBGT(context.getMyContext());
				}else{
					callback.nocoverage_inBGT(null);
				}
			} catch (Exception e) {
				AndroidUtils.logErr(IconPaths.DORBENEX_Network, "Problem executing NetClient callback #nocoverageInBGT()", e);
			}
		}

		try {
			callback.end_inBGT();
		} catch (Exception e) {
			AndroidUtils.logErr(IconPaths.DORBENEX_Network, "Problem executing NetClient callback #end_inBGT()", e);
		}
	}
}
