/*
 * Asks servers for gzip-compressed answers by adding an Accept-Encoding header to each outgoing
 * request of the HTTP client it is installed in.
 */
package com.dorbenex.zen.rpcclient;

import ch.boye.httpclientandroidlib.HttpException;
import ch.boye.httpclientandroidlib.HttpRequest;
import ch.boye.httpclientandroidlib.HttpRequestInterceptor;
import ch.boye.httpclientandroidlib.protocol.HttpContext;

import java.io.IOException;

/**
 * Tells the server that gzip answers are understood (GzipResponseHandler un-gzips POST bodies).
 */
class ClientRequestInterceptor implements HttpRequestInterceptor {

	final NetClient client;

	ClientRequestInterceptor(NetClient client) {
		this.client = client;
	}

	@Override
	public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
		// A header the request already carries is kept, so a caller can ask for another encoding.
		if (!request.containsHeader("Accept-Encoding")) {
			request.addHeader("Accept-Encoding", "gzip");
		}
	}
}
