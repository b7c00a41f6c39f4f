package com.dorbenex.zen.core;

import com.dorbenex.R;
import com.dorbenex.zen.core.localevent.LocalEventsManager;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

/**
 * Checks whether the API key is valid.
 * If the api key is not valid, we'll fire an event
 *
 */
class ApiKeyCheckTask implements Runnable {
	
	final AppData appData;
	
	ApiKeyCheckTask(AppData appData) {
		this.appData = appData;
	}
	
	@Override
	public void run() {
		try {			
			// The event fires on every run while the key is unvalidated, with no extra data
			// attached.
			if (!appData.isApiKeyValidated()) {
				LocalEventsManager.fireEvent(appData.getApplicationContext(), R.id.evt_invalid_api_key, null, null);
				AndroidUtils.log(IconPaths.DORBENEX_System,"FIRING api_key invalid check event");
			} else {
				AndroidUtils.log(IconPaths.DORBENEX_System,"API key is valid.");
			}
		} catch(Exception e) {
			AndroidUtils.logErr(IconPaths.DORBENEX_System, "Error checking API Key Validity", e);
		}
	}
	
}
