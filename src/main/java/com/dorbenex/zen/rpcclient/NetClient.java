/*
 * Runs HTTP RPC calls. Callers build a NetTask with createHttpGETTask or createHttpPOSTTask and
 * hand it to runRpcTask, which wraps it so that _initHttpClient runs first, then passes it to the
 * subclass's actuallyExecute for threading. The task calls doGet or doPost, and both share one
 * pooled DefaultHttpClient that is replaced after its one-hour timer expires. POST bodies are
 * either JSON form fields or multipart data, and their responses are un-gzipped; GET responses
 * reach the callback as raw bytes.
 */
package com.dorbenex.zen.rpcclient;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.entity.ByteArrayEntity;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.conn.PoolingClientConnectionManager;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;

import com.dorbenex.zen.core.ContextHolderIF;
import com.dorbenex.zen.core.Shutdownable;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.CountdownTimer;
import com.dorbenex.zen.utlis.IconPaths;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import zen.rpc.json.me.JSONObject;

public abstract class NetClient
		implements Shutdownable {

	/**
	 * The returned Runnable does nothing until it runs. Running it directly, without runRpcTask,
	 * skips client initialisation, so httpClient may still be null and the resulting
	 * NullPointerException reaches error_inBGT.
	 */
	public Runnable createHttpGETTask(final ContextHolderIF chif, final String url, final Object param, NetCallback callback) {
		return createTask(chif, url, param, callback, true);
	}

	public Runnable createHttpPOSTTask(final ContextHolderIF chif, final String url, final Object param, NetCallback callback) {
		return createTask(chif, url, param, callback, false);
	}
	
	private Runnable createTask(
			final ContextHolderIF chif, 
			final String url, 
			final Object param, 
			final NetCallback callback,
			final boolean useGet ) {
		
		return new NetTask(this, callback, chif, useGet, url, param);
	}
	
	public ContextHolderIF ctx;

	public void runRpcTask(Runnable task) {
		actuallyExecute(new InitClientTask(this, task));
	}

	public ExecutorService exec;
	public DefaultHttpClient httpClient;
	/**
	 * This timer starts at one hour when the client is constructed, and _initHttpClient checks it
	 * to decide when to replace httpClient.
	 */
	public CountdownTimer httpClientExpirationTimer;

	public NetClient(ContextHolderIF ctx) {
		this.ctx = ctx;
		httpClientExpirationTimer = new CountdownTimer(TimeUnit.HOURS.toMillis(1), "NetClient HttpClient refresh");
	}

	public abstract void actuallyExecute(Runnable runnable);

	/**
	 * A null or unsupported data object throws IllegalArgumentException before any network use.
	 */
	final void doPost(String url, Object data, NetCallback callback) throws IOException {

		HttpPost request = new HttpPost(url);

		// Decide if its a JSON request or Multipart
		if (data instanceof JSONObject) {
			JSONObject param = (JSONObject) data;
			request.setEntity(NetUtils.convertToUrlEncodedForm(param));
		} else if (data instanceof HttpMultipartRequest) {

			HttpMultipartRequest multipartReq = (HttpMultipartRequest) data;

			// Turn the multipartReq into a byte array
			byte[] bo = multipartReq.getBytes();

			// Turn the byte array into an entity
			ByteArrayEntity entity = new ByteArrayEntity(bo);

			String contentType = null;
			StringBuffer sb = new StringBuffer();

			// The header must name the same boundary that separates the parts inside the body.
			sb.append("multipart/form-data; boundary=");
			sb.append(multipartReq.getBoundary());

			contentType = sb.toString();

			entity.setContentType(contentType);

			// Post the entity
			request.setEntity(entity);
		} else {
			throw new IllegalArgumentException("data is not of the correct type: JSON or Multipart");
		}

		// The handler calls ok_inBGT itself, and any IOException it throws propagates out of this
		// method.
		httpClient.execute(request, new GzipResponseHandler(this, callback));
	}

	final boolean hasNetworkCoverage(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// No active network, or any failure while querying ConnectivityManager, counts as no
			// coverage.
			return ni != null ? ni.isConnected() : false;
		} catch (Exception e) {
			AndroidUtils.logErr(IconPaths.DORBENEX_Network, "Problem executing NetClient hasNetworkCoverage()", e);
			return false;
		}
	}

	final void doGet(String url, Object data, NetCallback callback) throws IOException, URISyntaxException {

		HttpGet request = null;

		// Parameters, if any, must be JSON and go into the query string
		if (data != null) {

			if (!(data instanceof JSONObject)) {
				throw new IllegalArgumentException("data is not of the correct type: JSON");
			}

			JSONObject param = (JSONObject) data;

			URI theuri = NetUtils.generateUrlParam(url, param);

			request = new HttpGet(theuri);
		} else {

			request = new HttpGet(new URI(url));
		}

		httpClient.execute(request, new PlainResponseHandler(this, callback));
	}

	protected void _initHttpClient() {

		// An expired client has its connection pool shut down and is dropped, so the code below
		// builds a fresh one.
		if(httpClient!=null && httpClientExpirationTimer.hasExpired()){
			
			// By calling this, all connections should
			// handle it gracefully and exit.
			httpClient.getConnectionManager().shutdown();
			
			httpClient = null;
		}

		// Reuse the current client until it expires.
		if (httpClient != null) {
			return;
		}
		
		BasicHttpParams httpParameters = new BasicHttpParams();
		// With stale checking off, a pooled connection that the server has closed is noticed only
		// when a request on it fails. One NetUtils timeout bounds both connecting and each socket
		// read.
		HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);
		HttpConnectionParams.setConnectionTimeout(httpParameters, NetUtils.NetworkConnectionTimeout_ms);
		HttpConnectionParams.setSoTimeout(httpParameters, NetUtils.NetworkConnectionTimeout_ms);
		PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager();

		httpClient = new DefaultHttpClient(connectionManager);
		httpClient.setParams(httpParameters);

		httpClient.addRequestInterceptor(new ClientRequestInterceptor(this));
		httpClient.addResponseInterceptor(new ClientResponseInterceptor(this));

	}

	@Override
	public void shutdown() {

		// Either resource may never have been created, hence the null checks. exec.shutdown lets
		// tasks already submitted finish but accepts no new ones.
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}

		if (exec != null) {
			exec.shutdown();
		}

	}

}
