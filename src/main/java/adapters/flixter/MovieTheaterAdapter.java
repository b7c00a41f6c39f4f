/*
 * Wraps one theater's JSON object without changing it and turns arrays of these wrappers into a
 * JSONArray and back, keeping element order. WeatherReport builds its theaters through
 * fromJSONArray.
 */
package adapters.flixter;

import zen.rpc.json.me.JSONArray;
import zen.rpc.json.me.JSONException;
import zen.rpc.json.me.JSONObject;

/**
 * A movie theater near the report's location, kept as the JSON object the server sent.
 */
public class MovieTheaterAdapter {
	private final JSONObject json;

	public MovieTheaterAdapter(JSONObject json) {
		this.json = json;
	}

	/**
	 * A null array throws NullPointerException (the callers rely on a throw, not an empty array).
	 */
	public static JSONArray toJSONArray(MovieTheaterAdapter[] ray) {
		JSONArray a = new JSONArray();
		for (MovieTheaterAdapter m : ray) {
			// A null element of ray throws NullPointerException here.
			a.put(m.json);
		}
		return a;
	}

	public static MovieTheaterAdapter[] fromJSONArray(JSONArray a) throws JSONException {
		MovieTheaterAdapter[] ray = new MovieTheaterAdapter[a.length()];
		for (int i = 0; i < ray.length; i++) {
			// getJSONObject throws JSONException when an element is not an object, so one bad
			// element fails the whole array. An empty array gives an empty result.
			ray[i] = new MovieTheaterAdapter(a.getJSONObject(i));
		}
		return ray;
	}
}
