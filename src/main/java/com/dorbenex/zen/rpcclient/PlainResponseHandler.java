/*
 * Handles GET responses. A status below 300 with an entity gives the raw body bytes to ok_inBGT;
 * anything else becomes an IOException carrying the status line, which NetTask reports through
 * error_inBGT.
 */
package com.dorbenex.zen.rpcclient;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.ResponseHandler;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.IOException;

class PlainResponseHandler implements ResponseHandler<Void> {
	
	final NetClient client;
	final NetCallback callback;
	
	PlainResponseHandler(NetClient client, NetCallback callback){
		this.client = client;
		this.callback = callback;
	}

	public Void readResponse(HttpResponse response) throws IOException {
		
		HttpEntity entity = response.getEntity();
		
		// For example, 404 throws even when it has a body, and a 2xx response without an entity
		// also throws.
		if (entity != null && response.getStatusLine().getStatusCode() < 300) {
			// Read the file contents
			byte[] allbytes = EntityUtils.toByteArray(entity);
		
			callback.ok_inBGT(allbytes);
		}else{
			throw new IOException("HTTP response : "+response.getStatusLine());
		}
		
		return null;
	}

	@Override
	public Void handleResponse(HttpResponse response)
			throws IOException {
		return readResponse(response);
	}
	
	
}
