/*
 * Wraps the current-conditions object of a weather report. Each getter reads its member on every
 * call, through str for text and through date for times. Nothing is cached, so a getter sees the
 * object as it is at the time of the call. transformFromString and transformToString turn the
 * object into text and back.
 */
package adapters.weatherbug;

import java.util.Date;

import zen.rpc.json.me.JSONException;
import zen.rpc.json.me.JSONObject;

/**
 * The current conditions of a weather report. Each getter reads the member of the same name (without
 * "get_") from the JSON object: texts as strings, times as epoch milliseconds. An absent member gives
 * null.
 */
public class CurrentWeatherAdapter {
	private final JSONObject json;

	public CurrentWeatherAdapter(JSONObject json) {
		this.json = json;
	}

	public static CurrentWeatherAdapter transformFromString(String s) throws JSONException {
		// Text that is not a JSON object throws JSONException.
		return new CurrentWeatherAdapter(new JSONObject(s));
	}

	public String transformToString(int indent) throws JSONException {
		// indent is the number of spaces added for each nesting level.
		return json.toString(indent);
	}

	private String str(String key) {
		// The null default makes an absent member come back as null rather than as an empty
		// string.
		return json.optString(key, null);
	}

	private Date date(String key) {
		// isNull is true both for an absent member and for a JSON null, and both give null. A
		// present value that optLong cannot read as a number falls back to 0, which is Date(0),
		// the epoch.
		return json.isNull(key) ? null : new Date(json.optLong(key, 0));
	}

	/**
	 * The ...Value getters also return text, so a caller that needs a number must parse it and
	 * must allow for null.
	 */
	public String get_descriptionStr() { return str("descriptionStr"); }
	public String get_dewpointTemperatureStr() { return str("dewpointTemperatureStr"); }
	public String get_dewpointTemperatureValue() { return str("dewpointTemperatureValue"); }
	public String get_feelsLikeTemperatureStr() { return str("feelsLikeTemperatureStr"); }
	public String get_feelsLikeTemperatureValue() { return str("feelsLikeTemperatureValue"); }
	public String get_humidityStr() { return str("humidityStr"); }
	public String get_humidityValue() { return str("humidityValue"); }
	public String get_iconCode() { return str("iconCode"); }
	public String get_iconResIdStr() { return str("iconResIdStr"); }
	public String get_iconStr() { return str("iconStr"); }
	public String get_pressureStr() { return str("pressureStr"); }
	public String get_pressureValue() { return str("pressureValue"); }
	public String get_rainTodayStr() { return str("rainTodayStr"); }
	public String get_rainTodayValue() { return str("rainTodayValue"); }
	public String get_temperatureHighStr() { return str("temperatureHighStr"); }
	public String get_temperatureHighValue() { return str("temperatureHighValue"); }
	public String get_temperatureLowStr() { return str("temperatureLowStr"); }
	public String get_temperatureLowValue() { return str("temperatureLowValue"); }
	public String get_temperatureStr() { return str("temperatureStr"); }
	public String get_temperatureValue() { return str("temperatureValue"); }
	public String get_uvIndex() { return str("uvIndex"); }
	public String get_windGustShortStr() { return str("windGustShortStr"); }
	public String get_windGustStr() { return str("windGustStr"); }
	public String get_windGustValue() { return str("windGustValue"); }
	public String get_windNormalShortStr() { return str("windNormalShortStr"); }
	public String get_windNormalStr() { return str("windNormalStr"); }
	public String get_windNormalValue() { return str("windNormalValue"); }

	/**
	 * Every call builds a new Date from the stored milliseconds, so changing the returned Date
	 * leaves the report unchanged.
	 */
	public Date get_observationTime() { return date("observationTime"); }
	public Date get_sunriseTime() { return date("sunriseTime"); }
	public Date get_sunsetTime() { return date("sunsetTime"); }
	public Date get_temperatureHighTime() { return date("temperatureHighTime"); }
	public Date get_temperatureLowTime() { return date("temperatureLowTime"); }

	public boolean get_englishunits() {
		// An absent or unreadable englishunits member gives false, so a caller cannot tell a
		// missing flag from a false one.
		return json.optBoolean("englishunits", false);
	}
}
