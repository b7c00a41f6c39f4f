/*
 * Logs the status line of every response the HTTP client receives, e.g. "HTTP response: HTTP/1.1
 * 200 OK", before the response handlers read the body.
 */
package com.dorbenex.zen.rpcclient;

import ch.boye.httpclientandroidlib.HttpException;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpResponseInterceptor;
import ch.boye.httpclientandroidlib.protocol.HttpContext;

import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

import java.io.IOException;

/**
 * Logs each response's status. The body is left as it is: the response handlers decode it.
 */
class ClientResponseInterceptor implements HttpResponseInterceptor {

	final NetClient client;

	ClientResponseInterceptor(NetClient client) {
		this.client = client;
	}

	@Override
	public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
		// Goes through AndroidUtils, so nothing is written while logging is off; the status line
		// is only read, never changed.
		AndroidUtils.log(IconPaths.DORBENEX_Network, "HTTP response: " + response.getStatusLine());
	}
}
