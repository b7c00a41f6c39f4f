/*
 * Wraps one forecast day's JSON object. fromJSONArray and toJSONArray move whole arrays of these
 * wrappers in order, and every getter reads one member as text through str on each call.
 * WeatherReport builds its weeklyforecast through fromJSONArray.
 */
package adapters.weatherbug;

import zen.rpc.json.me.JSONArray;
import zen.rpc.json.me.JSONException;
import zen.rpc.json.me.JSONObject;

/**
 * One day of the weekly forecast: a day part and a night part. Each getter reads the member of the
 * same name (without "get_") from the JSON object, as a string; an absent member gives null.
 */
public class ForecastForDayAdapter {
	private final JSONObject json;

	public ForecastForDayAdapter(JSONObject json) {
		this.json = json;
	}

	/**
	 * A null array throws NullPointerException (the callers rely on a throw, not an empty array).
	 */
	public static JSONArray toJSONArray(ForecastForDayAdapter[] ray) {
		JSONArray a = new JSONArray();
		for (ForecastForDayAdapter f : ray) {
			// A null element of ray throws NullPointerException here.
			a.put(f.json);
		}
		return a;
	}

	public static ForecastForDayAdapter[] fromJSONArray(JSONArray a) throws JSONException {
		ForecastForDayAdapter[] ray = new ForecastForDayAdapter[a.length()];
		for (int i = 0; i < ray.length; i++) {
			// getJSONObject throws JSONException when an element is not an object, so one bad day
			// fails the whole array. An empty array gives an empty result.
			ray[i] = new ForecastForDayAdapter(a.getJSONObject(i));
		}
		return ray;
	}

	private String str(String key) {
		// The null default makes an absent member come back as null rather than as an empty
		// string.
		return json.optString(key, null);
	}

	/**
	 * The hi and lo values also come back as text, so a caller must parse them and must allow for
	 * null.
	 */
	public String get_day_hiStr() { return str("day_hiStr"); }
	public String get_day_hiVal() { return str("day_hiVal"); }
	public String get_day_IconCode() { return str("day_IconCode"); }
	public String get_day_iconResIdStr() { return str("day_iconResIdStr"); }
	public String get_day_iconUrl() { return str("day_iconUrl"); }
	public String get_day_longPrediction() { return str("day_longPrediction"); }
	public String get_day_shortPrediction() { return str("day_shortPrediction"); }
	public String get_night_IconCode() { return str("night_IconCode"); }
	public String get_night_iconResIdStr() { return str("night_iconResIdStr"); }
	public String get_night_iconUrl() { return str("night_iconUrl"); }
	public String get_night_loStr() { return str("night_loStr"); }
	public String get_night_loVal() { return str("night_loVal"); }
	public String get_night_longPrediction() { return str("night_longPrediction"); }
	public String get_night_shortPrediction() { return str("night_shortPrediction"); }
	/** "true" when the day part is missing (e.g. late in the day), else "false". */
	public String get_day_is_null() { return str("day_is_null"); }
	/**
	 * This is read as text like the other members, so compare it with the string "true", not with
	 * a Boolean.
	 */
	public String get_night_is_null() { return str("night_is_null"); }

	public boolean get_englishunits() {
		// An absent or unreadable englishunits member gives false.
		return json.optBoolean("englishunits", false);
	}
}
