/*
 * Wraps one article's JSON object without changing it and turns arrays of these wrappers into a
 * JSONArray and back, keeping element order. WeatherReport builds its wikiarticles through
 * fromJSONArray.
 */
package adapters.geonames;

import zen.rpc.json.me.JSONArray;
import zen.rpc.json.me.JSONException;
import zen.rpc.json.me.JSONObject;

/**
 * An encyclopedia article about a place near the report's location, kept as the JSON object the
 * server sent.
 */
public class WikiArticleAdapter {
	private final JSONObject json;

	public WikiArticleAdapter(JSONObject json) {
		this.json = json;
	}

	/**
	 * A null array throws NullPointerException (the callers rely on a throw, not an empty array).
	 */
	public static JSONArray toJSONArray(WikiArticleAdapter[] ray) {
		JSONArray a = new JSONArray();
		for (WikiArticleAdapter w : ray) {
			// A null element of ray throws NullPointerException here.
			a.put(w.json);
		}
		return a;
	}

	public static WikiArticleAdapter[] fromJSONArray(JSONArray a) throws JSONException {
		WikiArticleAdapter[] ray = new WikiArticleAdapter[a.length()];
		for (int i = 0; i < ray.length; i++) {
			// getJSONObject throws JSONException when an element is not an object, so one bad
			// element fails the whole array. An empty array gives an empty result.
			ray[i] = new WikiArticleAdapter(a.getJSONObject(i));
		}
		return ray;
	}
}
