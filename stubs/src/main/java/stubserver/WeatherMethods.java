// Stand-in for the SDK's server: its weather methods (weatherupdate, cellidlookup).
package stubserver;

import java.time.LocalDate;
import java.util.Locale;
import java.util.Map;

class WeatherMethods {

	private static final long DAY_MS = 86400000L;
	private static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
	private static final String[] DAY_SKY = {"Sunny", "Partly cloudy", "Cloudy", "Light rain"};
	private static final String[] NIGHT_SKY = {"Clear", "Partly cloudy", "Cloudy", "Light rain"};
	private static final String[] DAY_ICON = {"sunny", "partlycloudy", "cloudy", "rain"};
	private static final String[] NIGHT_ICON = {"clear", "partlycloudy", "cloudy", "rain"};
	/** JSON escape of the degree sign, so the answer stays ASCII whatever charset the client decodes with. */
	private static final String DEG = "\\u00b0";

	/**
	 * weatherupdate (lat, lon) and cellidlookup (cellidkey) -> a WeatherReport in JSON, computed from
	 * the position and today's date (metric units), with the articles and theaters of the places near it. Null for any other method.
	 */
	static String answer(String method, Map<String, String> fields) {
		double lat, lon;
		if ("weatherupdate".equals(method)) {
			try {
				lat = Double.parseDouble(fields.get("lat"));
				lon = Double.parseDouble(fields.get("lon"));
			} catch (RuntimeException e) {
				return "!!Error!!";
			}
			if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180))
				return "!!Error!!";
		} else if ("cellidlookup".equals(method)) {
			String key = fields.get("cellidkey");
			if (key == null || key.isEmpty())
				return "!!Empty!!";
			// No cell database here: the key is hashed onto a fixed spot between 60S and 70N.
			int h = key.hashCode();
			lat = Math.floorMod(h, 13001) / 100.0 - 60;
			lon = Math.floorMod(h / 13001, 36001) / 100.0 - 180;
		} else {
			return null;
		}
		return report(lat, lon, System.currentTimeMillis());
	}

	static String report(double lat, double lon, long now) {
		long day = Math.floorDiv(now, DAY_MS);
		long dayStart = day * DAY_MS;
		double solarHour = Math.floorMod(now - dayStart + Math.round(lon / 15 * 3600000), DAY_MS) / 3600000.0;
		double decl = declination(day);

		int humidity = humidity(lat, lon, day);
		int sky = sky(humidity);
		double mean = mean(lat, lon, day);
		int hi = (int) Math.round(mean + 5), lo = (int) Math.round(mean - 5);
		int temp = (int) Math.round(mean + 5 * Math.cos(2 * Math.PI * (solarHour - 15) / 24));
		int wind = 3 + noise(lat, lon, day, 3, 30);
		int gust = wind + 5 + noise(lat, lon, day, 4, 15);
		String dir = COMPASS[noise(lat, lon, day, 5, 16)];
		int feels = temp < 10 ? temp - wind / 5 : temp + (humidity > 70 ? 2 : 0);
		int dew = temp - (100 - humidity) / 5;
		double rain = humidity >= 80 ? (humidity - 78) * 0.5 : 0;
		int pressure = 1000 + noise(lat, lon, day, 6, 30);
		long uv = Math.max(0, Math.round(10 * Math.cos(Math.toRadians(lat - decl)) - 2 * sky));
		// Half the day length, in hours, from the sunrise hour angle (clamped for polar day and night).
		double halfDay = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
				-Math.tan(Math.toRadians(lat)) * Math.tan(Math.toRadians(decl)))))) / 15;
		double noonUtc = 12 - lon / 15;

		StringBuilder sb = new StringBuilder("{\"currentconditions\":{");
		kv(sb, "descriptionStr", (solarHour >= 6 && solarHour < 18 ? DAY_SKY : NIGHT_SKY)[sky]);
		kv(sb, "temperatureValue", "" + temp);
		kv(sb, "temperatureStr", temp + DEG);
		kv(sb, "temperatureHighValue", "" + hi);
		kv(sb, "temperatureHighStr", hi + DEG);
		kv(sb, "temperatureHighTime", dayStart + hours(15 - lon / 15));
		kv(sb, "temperatureLowValue", "" + lo);
		kv(sb, "temperatureLowStr", lo + DEG);
		kv(sb, "temperatureLowTime", dayStart + hours(5 - lon / 15));
		kv(sb, "feelsLikeTemperatureValue", "" + feels);
		kv(sb, "feelsLikeTemperatureStr", feels + DEG);
		kv(sb, "dewpointTemperatureValue", "" + dew);
		kv(sb, "dewpointTemperatureStr", dew + DEG);
		kv(sb, "humidityValue", "" + humidity);
		kv(sb, "humidityStr", humidity + "%");
		kv(sb, "rainTodayValue", String.format(Locale.US, "%.1f", rain));
		kv(sb, "rainTodayStr", String.format(Locale.US, "%.1f mm", rain));
		kv(sb, "pressureValue", "" + pressure);
		kv(sb, "pressureStr", pressure + " hPa");
		kv(sb, "windNormalValue", "" + wind);
		kv(sb, "windNormalStr", dir + " " + wind + " km/h");
		kv(sb, "windNormalShortStr", dir + " " + wind);
		kv(sb, "windGustValue", "" + gust);
		kv(sb, "windGustStr", gust + " km/h");
		kv(sb, "windGustShortStr", "" + gust);
		kv(sb, "uvIndex", "" + uv);
		kv(sb, "iconCode", DAY_ICON[sky]);
		kv(sb, "iconResIdStr", "ic_weather_" + DAY_ICON[sky]);
		kv(sb, "iconStr", "https://appserver.example:9090/images/weather/" + DAY_ICON[sky] + ".png");
		kv(sb, "observationTime", now);
		kv(sb, "sunriseTime", dayStart + hours(noonUtc - halfDay));
		kv(sb, "sunsetTime", dayStart + hours(noonUtc + halfDay));
		kv(sb, "englishunits", false);
		close(sb, '}').append(",\"weeklyforecast\":[");

		for (int i = 0; i < 7; i++) {
			int h = humidity(lat, lon, day + i), s = sky(h);
			double m = mean(lat, lon, day + i);
			sb.append('{');
			// Late in the day only tonight's part of today is left.
			kv(sb, "day_is_null", i == 0 && solarHour >= 18 ? "true" : "false");
			kv(sb, "day_shortPrediction", DAY_SKY[s]);
			kv(sb, "day_longPrediction", DAY_SKY[s] + ". High " + Math.round(m + 5) + DEG + "C, humidity " + h + "%.");
			kv(sb, "day_hiVal", "" + Math.round(m + 5));
			kv(sb, "day_hiStr", Math.round(m + 5) + DEG);
			kv(sb, "day_IconCode", DAY_ICON[s]);
			kv(sb, "day_iconResIdStr", "ic_weather_" + DAY_ICON[s]);
			kv(sb, "day_iconUrl", "https://appserver.example:9090/images/weather/" + DAY_ICON[s] + ".png");
			kv(sb, "night_is_null", "false");
			kv(sb, "night_shortPrediction", NIGHT_SKY[s]);
			kv(sb, "night_longPrediction", NIGHT_SKY[s] + ". Low " + Math.round(m - 5) + DEG + "C.");
			kv(sb, "night_loVal", "" + Math.round(m - 5));
			kv(sb, "night_loStr", Math.round(m - 5) + DEG);
			kv(sb, "night_IconCode", NIGHT_ICON[s]);
			kv(sb, "night_iconResIdStr", "ic_weather_" + NIGHT_ICON[s]);
			kv(sb, "night_iconUrl", "https://appserver.example:9090/images/weather/" + NIGHT_ICON[s] + ".png");
			kv(sb, "englishunits", false);
			close(sb, '}').append(',');
		}
		close(sb, ']').append(",\"address\":{");
		// The asked position, as the client's String.valueOf(double) wrote it.
		kv(sb, "lat", Double.toString(lat));
		kv(sb, "lon", Double.toString(lon));
		kv(sb, "formattedAddress", String.format(Locale.US, "%.4f%s%s, %.4f%s%s",
				Math.abs(lat), DEG, lat < 0 ? "S" : "N", Math.abs(lon), DEG, lon < 0 ? "W" : "E"));
		close(sb, '}').append(',').append(PlacesMethods.articlesAndTheaters(lat, lon)).append('}');
		return sb.toString();
	}

	/** Appends "key":value, with a String quoted (the texts made here need no escaping). */
	private static void kv(StringBuilder sb, String key, Object value) {
		sb.append('"').append(key).append("\":");
		if (value instanceof String)
			sb.append('"').append(value).append('"');
		else
			sb.append(value);
		sb.append(',');
	}

	/** Ends an object or array, replacing the trailing comma if there is one. */
	private static StringBuilder close(StringBuilder sb, char c) {
		if (sb.charAt(sb.length() - 1) == ',')
			sb.setLength(sb.length() - 1);
		return sb.append(c);
	}

	private static long hours(double h) {
		return Math.round(h * 3600000);
	}

	/** Sun's declination in degrees on the given day (days since 1970-01-01, UTC). */
	private static double declination(long day) {
		return 23.44 * Math.sin(2 * Math.PI * (LocalDate.ofEpochDay(day).getDayOfYear() - 81) / 365);
	}

	/** Daily mean temperature in C: colder towards the poles, summer in July up north and in January down south. */
	private static double mean(double lat, double lon, long day) {
		double season = Math.cos(2 * Math.PI * (LocalDate.ofEpochDay(day).getDayOfYear() - 196) / 365) * Math.signum(lat);
		return 28 - 0.4 * Math.abs(lat) + 0.2 * Math.abs(lat) * season + noise(lat, lon, day, 1, 5) - 2;
	}

	private static int humidity(double lat, double lon, long day) {
		return 35 + noise(lat, lon, day, 2, 60);
	}

	private static int sky(int humidity) {
		return humidity < 50 ? 0 : humidity < 65 ? 1 : humidity < 80 ? 2 : 3;
	}

	/** A number in [0, mod) that stays the same for a place (to 0.1 degree) on a day. */
	private static int noise(double lat, double lon, long day, int salt, int mod) {
		long h = Math.round(lat * 10) * 73856093L ^ Math.round(lon * 10) * 19349663L ^ day * 83492791L ^ salt * 2654435761L;
		h ^= h >>> 29;
		h *= 0xBF58476D1CE4E5B9L;
		h ^= h >>> 32;
		return (int) Math.floorMod(h, (long) mod);
	}
}
