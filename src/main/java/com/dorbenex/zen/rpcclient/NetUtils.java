/*
 * Holds static settings and helpers for the RPC client: server base URLs, the shared network
 * timeout, and conversion of a flat JSONObject into either a form body or a query string.
 */
package com.dorbenex.zen.rpcclient;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.utils.URLEncodedUtils;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import ch.boye.httpclientandroidlib.protocol.HTTP;

import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

import constants.SharedConstants;

import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;

import zen.rpc.ByteBuffer;
import zen.rpc.json.me.JSONObject;

public class NetUtils implements SharedConstants {

	static public String LiveServerUrl = "https://appserver.example:9090";
	static public String EmulatorServerUrl = "http://10.0.2.2:9090";

	/**  In milliseconds */
	static public int NetworkConnectionTimeout_ms = 60000; // 1 minute


	/**
	 * Converts the JSON object's entries into a url encoded form entity.
	 */
	public static UrlEncodedFormEntity convertToUrlEncodedForm(JSONObject jsonObj) throws java.io.UnsupportedEncodingException {

		// Each key becomes one name=value pair, and pairs follow the order of the keys()
		// enumeration. optString turns non-string values into text, and the entity is encoded as
		// UTF-8.
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		Enumeration<String> e1 = jsonObj.keys();

		while (e1.hasMoreElements()) {
			String k = e1.nextElement();
			String v = jsonObj.optString(k);
			nameValuePairs.add(new BasicNameValuePair(k, v));

		}
		return new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
	}
	//<param key=value&>
	//<param key=value>
	//<param key=value&key=value&>
	//<param key=value&key=value>
	static public URI generateUrlParam(String url, JSONObject jsonObj) {
		ArrayList<NameValuePair> formparams = new ArrayList<NameValuePair>();
		Enumeration<String> e1 = jsonObj.keys();

		while (e1.hasMoreElements()) {
			String k = e1.nextElement();
			String v = jsonObj.optString(k);
			formparams.add(new BasicNameValuePair(k, v));
		}
		// Example: keys a="1" and b="x y" give "a=1&b=x+y", so the URI is url plus "?a=1&b=x+y".
		// An empty object still appends a bare "?", and URI.create throws IllegalArgumentException
		// if the result is not a valid URI.
		final String result = URLEncodedUtils.format(formparams, HTTP.UTF_8);
		return URI.create(url + "?" + result);
	}

	public static void printToLog(String prefix, ByteBuffer buffer) {
		// The whole response text goes into the log, so large responses produce equally large log
		// lines.
		AndroidUtils.log(IconPaths.DORBENEX_Network, prefix, "response size: " + buffer.getSize());
		AndroidUtils.log(IconPaths.DORBENEX_Network, prefix, "response text: \"" + buffer.getString() + "\"");

	}
}
