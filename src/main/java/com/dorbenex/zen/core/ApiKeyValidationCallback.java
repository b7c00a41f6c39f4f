/*
 * Handles the network reply to an API key check. A body equal to "true" in any letter case marks
 * the key validated, stores it in static AppData fields and saves it under KEY_API in the system
 * key-value store. Any other body is only logged.
 */
package com.dorbenex.zen.core;

import com.dorbenex.zen.rpcclient.NetCallback;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

import constants.SharedConstants;

/**
 * Handles the API key validation response; a valid key is stored
 *
 */
class ApiKeyValidationCallback extends NetCallback {
	
	final String apiKey;
	final AppData appData;
	
	ApiKeyValidationCallback(AppData appData, String apiKey) {
		this.appData = appData;
		this.apiKey = apiKey;
	}
	 
	@Override
	public void ok_inBGT(byte[] response) {
		try {
			String res = new String(response);
			// Whitespace around the body makes it fail this test, since the text is not trimmed.
			if (res.equalsIgnoreCase("true")) {
				AppData.apiKeyValidated = true;
				AppData.apiKey = this.apiKey;
				// The static fields are set before this write, so if the write throws, the key
				// counts as validated in memory but is not saved.
				appData.dbManager.getDB_KVP(SharedConstants.DB_KVP.db_kvp_DORBENEX_SYSTEM.name()).add("KEY_API",AppData.apiKey);
				AndroidUtils.log(IconPaths.DORBENEX_System,"ISSUE: API key validated and set.");
			} else {
				AndroidUtils.log(IconPaths.DORBENEX_System,"ISSUE: API key not valid");
			}
		} catch (Exception e) {
			AndroidUtils.logErr(IconPaths.DORBENEX_System, "Error handling api key validation callback", e);
		}
    }	
}
