/*
 * Maps one person object to six fields and back. fromJSON reads every field with a null default,
 * toJSON writes only the fields that are not null, and the getters return the stored values
 * unchanged.
 */
package adapters.geonames;

import java.util.Date;

import zen.rpc.json.me.JSONException;
import zen.rpc.json.me.JSONObject;

/**
 * One nearby user of a smartpeople answer: {"token", "lat", "lon", "useractivity", "jsonpayload",
 * "timestamp"}. lat and lon are numeric text, jsonpayload is Base64 text and timestamp is epoch ms.
 * A missing field reads as null, and toJSON leaves null fields out, so toJSON and fromJSON give
 * each other back.
 */
public class PersonAdapter {

	private String token;
	private String lat;
	private String lon;
	private String useractivity;
	private String jsonpayload;
	private Date timestamp;

	public static PersonAdapter fromJSON(JSONObject json) {
		PersonAdapter person = new PersonAdapter();
		person.token = json.optString("token", null);
		person.lat = json.optString("lat", null);
		person.lon = json.optString("lon", null);
		person.useractivity = json.optString("useractivity", null);
		person.jsonpayload = json.optString("jsonpayload", null);
		// isNull is true both for an absent member and for a JSON null, so either one leaves
		// timestamp null. A present value that optLong cannot read as a number falls back to 0,
		// which gives Date(0).
		if (!json.isNull("timestamp"))
			person.timestamp = new Date(json.optLong("timestamp", 0));
		return person;
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		// keys and values are parallel arrays: the n-th key is written with the n-th value, so a
		// new field must go in the same place in both.
		String[] keys = {"token", "lat", "lon", "useractivity", "jsonpayload"};
		String[] values = {token, lat, lon, useractivity, jsonpayload};
		for (int i = 0; i < keys.length; i++) {
			if (values[i] != null)
				json.put(keys[i], values[i]);
		}
		if (timestamp != null)
			json.put("timestamp", timestamp.getTime());
		return json;
	}

	public String get_token() {
		return token;
	}

	public String get_lat() {
		return lat;
	}

	public String get_lon() {
		return lon;
	}

	public String get_useractivity() {
		return useractivity;
	}

	public String get_jsonpayload() {
		return jsonpayload;
	}

	public Date get_timestamp() {
		return timestamp;
	}
}
