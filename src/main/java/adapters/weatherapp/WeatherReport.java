/*
 * Parses a weather report text once into five parts, each built by its own adapter. The conditions
 * and the address wrap their objects, while the forecast, the articles and the theaters go through
 * each adapter's fromJSONArray. The getters return the stored parts, and any of them may be null.
 */
package adapters.weatherapp;

import adapters.flixter.MovieTheaterAdapter;
import adapters.geonames.WikiArticleAdapter;
import adapters.googlegeoandweather.GenericAddressAdapter;
import adapters.weatherbug.CurrentWeatherAdapter;
import adapters.weatherbug.ForecastForDayAdapter;

import zen.rpc.json.me.JSONArray;
import zen.rpc.json.me.JSONException;
import zen.rpc.json.me.JSONObject;

/**
 * The answer of weatherupdate and cellidlookup:
 * {"currentconditions":{..}, "weeklyforecast":[..], "address":{..}, "wikiarticles":[..], "theaters":[..]}.
 * A part missing from the text is null here.
 */
public class WeatherReport {
	private CurrentWeatherAdapter currentconditions;
	private ForecastForDayAdapter[] weeklyforecast;
	private GenericAddressAdapter address;
	private WikiArticleAdapter[] wikiarticles;
	private MovieTheaterAdapter[] theaters;

	/**
	 * Runs inside a callback that declares nothing, so text that is not a report throws an
	 * IllegalArgumentException.
	 */
	public static WeatherReport transformFromString(String s) {
		try {
			JSONObject o = new JSONObject(s);
			WeatherReport wr = new WeatherReport();
			// optJSONObject and optJSONArray return null both for an absent member and for a
			// member of the wrong kind, so such a part is simply null. For example, "{}" gives a
			// report whose five getters all return null, while "[]" is not an object and throws.
			JSONObject cc = o.optJSONObject("currentconditions");
			JSONObject ad = o.optJSONObject("address");
			JSONArray wf = o.optJSONArray("weeklyforecast");
			JSONArray wa = o.optJSONArray("wikiarticles");
			JSONArray th = o.optJSONArray("theaters");
			wr.currentconditions = cc == null ? null : new CurrentWeatherAdapter(cc);
			wr.address = ad == null ? null : new GenericAddressAdapter(ad);
			wr.weeklyforecast = wf == null ? null : ForecastForDayAdapter.fromJSONArray(wf);
			wr.wikiarticles = wa == null ? null : WikiArticleAdapter.fromJSONArray(wa);
			// An array element that is not an object throws JSONException inside fromJSONArray and
			// fails the whole report.
			wr.theaters = th == null ? null : MovieTheaterAdapter.fromJSONArray(th);
			return wr;
		} catch (JSONException e) {
			// Only the parser's message is kept here, not the report text.
			throw new IllegalArgumentException("Not a weather report: " + e.getMessage(), e);
		}
	}

	public CurrentWeatherAdapter get_currentconditions() {
		return currentconditions;
	}

	public ForecastForDayAdapter[] get_weeklyforecast() {
		return weeklyforecast;
	}

	public GenericAddressAdapter get_address() {
		return address;
	}

	public WikiArticleAdapter[] get_wikiarticles() {
		return wikiarticles;
	}

	public MovieTheaterAdapter[] get_theaters() {
		return theaters;
	}
}
