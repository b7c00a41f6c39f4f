/*
 * Provides helpers for building RPC calls: it pairs parallel arrays into a JSONObject and picks
 * the server base URL from PerfDirectives.UseLiveRpcServer.
 */
package com.dorbenex.zen.rpcclient;

import com.dorbenex.zen.core.PerfDirectives;

import zen.rpc.json.me.JSONException;
import zen.rpc.json.me.JSONObject;

public class WebmethodsHelper{
	public static JSONObject assembleInputParams(String[] keys, String[] vals) throws JSONException{
		
		JSONObject param = new JSONObject();

		// keys and vals must be parallel arrays; a shorter vals throws
		// ArrayIndexOutOfBoundsException.
		for(int i = 0, len = keys.length; i< len; i++){
			param.put(keys[i], vals[i]);
		}
		
		return param;
	}
	
	public static String getUrl(){
		return (PerfDirectives.UseLiveRpcServer ? NetUtils.LiveServerUrl:NetUtils.EmulatorServerUrl) + "/secure/rpc/";
	}
	
}
