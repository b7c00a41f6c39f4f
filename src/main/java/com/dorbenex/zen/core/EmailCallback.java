/*
 * Logs how an email send ended: the exception on error, or on success the response body decoded
 * with the platform default charset.
 */
package com.dorbenex.zen.core;

import com.dorbenex.zen.rpcclient.NetCallback;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

class EmailCallback extends NetCallback
{
	final AppData appData;

	EmailCallback(AppData appData)
	{
		this.appData = appData;
	}

	@Override
	public void error_inBGT(Exception e)
	{
		AndroidUtils.log(IconPaths.DORBENEX_Network, "Sent Email - Error: " + e.toString());
	}

	@Override
	public void ok_inBGT(byte[] body)
	{
		String responseText = new String(body);
		AndroidUtils.log(IconPaths.DORBENEX_Network, "Sent Email - Response: " + responseText);
	}
}
