/*
 * Holds a geocoded address as final fields, built either from an android.location.Address or from
 * the JSON text that toJSONString writes and fromJSONString reads back through the private
 * constructor. The getters share recordUsage and its recordedCalls list, so the signal count
 * depends on which getters were called, not how often. recordedCalls is never written to JSON, so
 * a restored entry starts with no recorded uses and signals again.
 */
package com.dorbenex.smart.location;

import android.location.Address;
import android.text.TextUtils;

import com.dorbenex.R;
import com.dorbenex.zen.core.SDK_Instrumentation;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The geocoded address of the current location, the value of op_SmartLocation_Address. A copy of
 * the fields of an android.location.Address; each getter reports its first use on this entry
 * through SDK_Instrumentation.
 */
public class AddressEntry {

	/**
	 * Filled only by the constructors; getAddressLines hands out this same list, not a copy.
	 */
	private final List<String>	addressLines	= new ArrayList<>();
	private final String		locality;
	private final String		adminArea;
	private final String		postalCode;
	private final String		countryName;
	private final String		countryCode;
	private final String		featureName;
	private final Double		latitude;		// null when the Address has none
	private final Double		longitude;
	/**
	 * Names of the getters that have already signalled on this entry, at most nine of them, so the
	 * linear contains check stays cheap.
	 */
	private final List<String>	recordedCalls	= new ArrayList<>();

	public AddressEntry(Address address) {
		// getMaxAddressLineIndex is inclusive, hence <=; an Address with no lines gives -1 and the
		// loop adds nothing.
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
			addressLines.add(address.getAddressLine(i));
		locality = address.getLocality();
		adminArea = address.getAdminArea();
		postalCode = address.getPostalCode();
		countryName = address.getCountryName();
		countryCode = address.getCountryCode();
		featureName = address.getFeatureName();
		// Boxed, so a missing coordinate stays null instead of becoming 0.0, which is a real
		// position.
		latitude = address.hasLatitude() ? address.getLatitude() : null;
		longitude = address.hasLongitude() ? address.getLongitude() : null;
	}

	private AddressEntry(JSONObject json) throws JSONException {
		// A missing array leaves the list empty; the lines != null test is part of the loop
		// condition so it guards every pass.
		JSONArray lines = json.optJSONArray("addressLines");
		for (int i = 0; lines != null && i < lines.length(); i++)
			addressLines.add(lines.getString(i));
		// The null fallback makes a key absent from the text come back as null, as it was before
		// toJSONString ran.
		locality = json.optString("locality", null);
		adminArea = json.optString("adminArea", null);
		postalCode = json.optString("postalCode", null);
		countryName = json.optString("countryName", null);
		countryCode = json.optString("countryCode", null);
		featureName = json.optString("featureName", null);
		// The has check is needed because getDouble throws on an absent key; a present non-number
		// still throws, and fromJSONString then returns null.
		latitude = json.has("latitude") ? json.getDouble("latitude") : null;
		longitude = json.has("longitude") ? json.getDouble("longitude") : null;
	}

	private void recordUsage(String item) {
		// For example, getLocality called twice sends one signal, while getLocality then
		// getPostalCode sends two.
		if (!recordedCalls.contains(item)) {
			SDK_Instrumentation.op_signal_used(R.id.op_SmartLocation_Address);
			recordedCalls.add(item);
		}
	}

	public List<String> getAddressLines() {
		recordUsage("getAddressLines");
		return addressLines;
	}

	public String getLocality() {
		recordUsage("getLocality");
		return locality;
	}

	public String getAdminArea() {
		recordUsage("getAdminArea");
		return adminArea;
	}

	public String getPostalCode() {
		recordUsage("getPostalCode");
		return postalCode;
	}

	public String getCountryName() {
		recordUsage("getCountryName");
		return countryName;
	}

	public String getCountryCode() {
		recordUsage("getCountryCode");
		return countryCode;
	}

	public String getFeatureName() {
		recordUsage("getFeatureName");
		return featureName;
	}

	public Double getLatitude() {
		recordUsage("getLatitude");
		return latitude;
	}

	public Double getLongitude() {
		recordUsage("getLongitude");
		return longitude;
	}

	/**
	 * Null values are left out.
	 */
	public String toJSONString() throws JSONException {
		// These keys must match those the private JSON constructor reads, or a field is silently
		// lost on the round trip.
		return new JSONObject().put("addressLines", new JSONArray(addressLines)).put("locality", locality)
				.put("adminArea", adminArea).put("postalCode", postalCode).put("countryName", countryName)
				.put("countryCode", countryCode).put("featureName", featureName)
				.put("latitude", latitude).put("longitude", longitude).toString();
	}

	/**
	 * Reads what toJSONString wrote. Null for null input or text that does not parse.
	 */
	public static AddressEntry fromJSONString(String jsonString) {
		if (jsonString == null) return null;
		try {
			return new AddressEntry(new JSONObject(jsonString));
		} catch (JSONException e) {
			// The whole input text is logged with the exception before null is returned.
			AndroidUtils.logErr(IconPaths.DORBENEX_SmartLocation, "AddressEntry - cannot parse " + jsonString, e);
			return null;
		}
	}

	@Override
	public String toString() {
		// Reads the field directly rather than calling getAddressLines, so printing an entry sends
		// no usage signal.
		return "AddressEntry: " + TextUtils.join(", ", addressLines);
	}
}
