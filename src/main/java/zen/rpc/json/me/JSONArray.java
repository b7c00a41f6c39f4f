/*
 * Wraps one org.json.JSONArray. Values put in go through JSONObject.unwrap, and org.json
 * exceptions are rethrown as this package's checked JSONException.
 */
package zen.rpc.json.me;

/**
 * A JSON array in the J2ME JSON style; parsing and writing are handed on to Android's org.json.
 */
public class JSONArray {

	final org.json.JSONArray json;

	public JSONArray() {
		json = new org.json.JSONArray();
	}

	public JSONArray(String source) throws JSONException {
		try {
			json = new org.json.JSONArray(source);
		} catch (org.json.JSONException | NullPointerException e) {
			throw new JSONException(e);
		}
	}

	/**
	 * Package-private, so JSONObject can wrap an array it already holds without copying or parsing
	 * it again; changes through either wrapper show in both.
	 */
	JSONArray(org.json.JSONArray json) {
		this.json = json;
	}

	public JSONArray put(Object value) {
		json.put(JSONObject.unwrap(value));
		return this;
	}

	public int length() {
		return json.length();
	}

	public JSONObject getJSONObject(int index) throws JSONException {
		try {
			return new JSONObject(json.getJSONObject(index));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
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
