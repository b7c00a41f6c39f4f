/*
 * Wraps one org.json.JSONObject and passes calls through to it. The get methods throw this
 * package's checked JSONException where org.json throws its own, and the opt methods return
 * defaults instead. Nested objects and arrays come back as new wrappers around the same org.json
 * instances, so changes made through them show in this object.
 */
package zen.rpc.json.me;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * A JSON object in the J2ME JSON style (keys as an Enumeration). Parsing and writing are handed
 * on to Android's org.json.
 */
public class JSONObject {

	final org.json.JSONObject json;

	public JSONObject() {
		json = new org.json.JSONObject();
	}

	public JSONObject(String source) throws JSONException {
		try {
			json = new org.json.JSONObject(source);
		} catch (org.json.JSONException | NullPointerException e) {
			throw new JSONException(e);
		}
	}

	JSONObject(org.json.JSONObject json) {
		this.json = json;
	}

	/** This package's types as org.json values, for values put into this object or an array. */
	static Object unwrap(Object value) {
		// Stores the wrapped org.json value so that nesting stays a real JSON object or array
		// inside org.json, not a foreign Java object.
		if (value instanceof JSONObject) {
			return ((JSONObject) value).json;
		}
		if (value instanceof JSONArray) {
			return ((JSONArray) value).json;
		}
		// A Java null becomes JSONObject.NULL, so put(key, null) stores a JSON null instead of
		// removing the key, which is what org.json does with a null value.
		return value == null ? org.json.JSONObject.NULL : value;
	}

	public JSONObject put(String key, Object value) throws JSONException {
		try {
			json.put(key, unwrap(value));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
		return this;
	}

	public JSONObject put(String key, int value) throws JSONException {
		// Boxing routes the call through put(String, Object), and so through unwrap and the
		// exception mapping.
		return put(key, Integer.valueOf(value));
	}

	public JSONObject put(String key, long value) throws JSONException {
		return put(key, Long.valueOf(value));
	}

	public String getString(String key) throws JSONException {
		try {
			return json.getString(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONArray getJSONArray(String key) throws JSONException {
		try {
			return new JSONArray(json.getJSONArray(key));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public boolean has(String key) {
		return json.has(key);
	}

	public boolean isNull(String key) {
		return json.isNull(key);
	}

	public String optString(String key) {
		return json.optString(key);
	}

	/** Gives defaultValue, which may be null, when the key is absent or holds null. */
	public String optString(String key, String defaultValue) {
		// isNull is checked first because org.json's optString turns a stored JSON null into the
		// text "null"; here, with a null stored, optString(k, "x") gives "x".
		return json.isNull(key) ? defaultValue : json.optString(key, defaultValue);
	}

	public long optLong(String key, long defaultValue) {
		return json.optLong(key, defaultValue);
	}

	public boolean optBoolean(String key, boolean defaultValue) {
		return json.optBoolean(key, defaultValue);
	}

	public JSONArray optJSONArray(String key) {
		org.json.JSONArray a = json.optJSONArray(key);
		// Null when the key is missing or holds something other than an array.
		return a == null ? null : new JSONArray(a);
	}

	public JSONObject optJSONObject(String key) {
		org.json.JSONObject o = json.optJSONObject(key);
		return o == null ? null : new JSONObject(o);
	}

	public Enumeration<String> keys() {
		// Keys are copied into a list first, so the Enumeration is a snapshot that later puts do
		// not affect.
		List<String> keys = new ArrayList<String>();
		for (Iterator<String> it = json.keys(); it.hasNext(); ) {
			keys.add(it.next());
		}
		return Collections.enumeration(keys);
	}

	public String toString(int indentFactor) throws JSONException {
		try {
			return json.toString(indentFactor);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
