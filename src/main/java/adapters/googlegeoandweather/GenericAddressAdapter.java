/*
 * Wraps the address object of a weather report. transformFromString parses text into it,
 * transformToString writes it back out, and each getter reads its member afresh on every call.
 */
package adapters.googlegeoandweather;

import zen.rpc.json.me.JSONException;
import zen.rpc.json.me.JSONObject;

/**
 * The place a weather report is for: {"lat", "lon", "formattedAddress"}, all strings. An absent
 * member gives null.
 */
public class GenericAddressAdapter {
	private final JSONObject json;

	public GenericAddressAdapter(JSONObject json) {
		this.json = json;
	}

	public static GenericAddressAdapter transformFromString(String s) throws JSONException {
		// Text that is not a JSON object throws JSONException.
		return new GenericAddressAdapter(new JSONObject(s));
	}

	public String transformToString(int indent) throws JSONException {
		// indent is the number of spaces added for each nesting level.
		return json.toString(indent);
	}

	/** Numeric text, in degrees. */
	public String get_lat() {
		return json.optString("lat", null);
	}

	/** Numeric text, in degrees. */
	public String get_lon() {
		return json.optString("lon", null);
	}

	/** The address as one line of text. */
	public String get_formattedAddress() {
		return json.optString("formattedAddress", null);
	}
}
