/*
 * Holds one snapshot of the current location's weather, built by SmartWeatherService from the
 * stored report parts. The address, wiki articles and theaters are kept as given, the current
 * conditions are wrapped in a CurrentConditions object, and the daily forecasts are turned into a
 * DayForecast list by WeatherStringUtils. The other accessors either read a number or date from
 * the current conditions or pass them to WeatherStringUtils for display text, and the
 * address-based getters report use of the combined weather property to SDK_Instrumentation.
 */
package com.dorbenex.smart.weather;

import adapters.flixter.MovieTheaterAdapter;
import adapters.geonames.WikiArticleAdapter;
import adapters.googlegeoandweather.GenericAddressAdapter;
import adapters.weatherbug.CurrentWeatherAdapter;
import adapters.weatherbug.ForecastForDayAdapter;

import com.dorbenex.R;
import com.dorbenex.zen.core.SDK_Instrumentation;

import java.util.ArrayList;
import java.util.Date;

public class WeatherEntry {
    private final GenericAddressAdapter address;
    private final WikiArticleAdapter[] wikiArticles;
    private final MovieTheaterAdapter[] theaters;

    private final CurrentConditions currentConditions;
    private final ArrayList<DayForecast> weeklyForecast;

    /**
     * Any argument may be null, because publishWeatherEntry needs only one non-null part. The
     * wrapper is created even when n_cc is null, so getCurrentConditions never returns null.
     */
    protected WeatherEntry(CurrentWeatherAdapter n_cc, GenericAddressAdapter n_geo, ForecastForDayAdapter[] n_wf,
            WikiArticleAdapter[] n_wikiarticles, MovieTheaterAdapter[] n_theaters) {
        address = n_geo;
        wikiArticles = n_wikiarticles;
        theaters = n_theaters;

        currentConditions = new CurrentConditions(n_cc);
        weeklyForecast = WeatherStringUtils.getWeeklyForecast(n_wf);
    }

    /**
     * Returns the stored array itself, not a copy; the same holds for getTheaters.
     */
    WikiArticleAdapter[] getWikiArticles() {
        return wikiArticles;
    }

    MovieTheaterAdapter[] getTheaters() {
        return theaters;
    }

    /**
     * The finally block records the use even when formatting throws.
     */
    public String getAddress() {
        try {
            return WeatherStringUtils.getAddress(address);
        } finally {
            SDK_Instrumentation.op_signal_used(R.id.op_SmartWeather_CurLoc_Weather);
        }
    }

    public CurrentConditions getCurrentConditions() {
        return currentConditions;
    }

    public String getCurrentConditionsDescriptionAsString() {
        return WeatherStringUtils.getDescription(getCurrentConditions());
    }

    public float getCurrentTemp() {
        return getCurrentConditions().getTemperatureValue();
    }

    public String getFeelsLikeAsString() {
        return WeatherStringUtils.getFeelsLike(getCurrentConditions(), true);
    }

    public float getFeelsLikeTemp() {
        return getCurrentConditions().getFeelsLikeTemperatureValue();
    }

    public String getForecastAsString() {
        return WeatherStringUtils.getForecast(getWeeklyForecast());
    }

    public float getGustWindSpeed() {
        return getCurrentConditions().getWindGustValue();
    }

    public String getHiLoAsString() {
        return WeatherStringUtils.getHiLo(getCurrentConditions());
    }

    public float getHiTemp() {
        return getCurrentConditions().getTemperatureHighValue();
    }

    public float getHumidity() {
        return getCurrentConditions().getHumidityValue();
    }

    public String getHumidityAndRainAsString() {
        return WeatherStringUtils.getHumidityAndRain(getCurrentConditions());
    }

    public String getHumidityAsString() {
        return WeatherStringUtils.getHumidity(getCurrentConditions());
    }

    /**
     * A null address throws NullPointerException, and text that is not a number throws
     * NumberFormatException; the use is recorded in either case.
     */
    public double getLatitude() {
        try {
            return Double.parseDouble(address.get_lat());
        } finally {
            SDK_Instrumentation.op_signal_used(R.id.op_SmartWeather_CurLoc_Weather);
        }
    }

    public float getLoTemp() {
        return getCurrentConditions().getTemperatureLowValue();
    }

    /**
     * Same rules as getLatitude, applied to the longitude text.
     */
    public double getLongitude() {
        try {
            return Double.parseDouble(address.get_lon());
        } finally {
            SDK_Instrumentation.op_signal_used(R.id.op_SmartWeather_CurLoc_Weather);
        }
    }

    public float getNormalWindSpeed() {
        return getCurrentConditions().getWindNormalValue();
    }

    public float getRain() {
        return getCurrentConditions().getRainTodayValue();
    }

    public String getRainAsString() {
        return WeatherStringUtils.getRain(getCurrentConditions());
    }

    public String getSunriseAsString() {
        return WeatherStringUtils.getSunrise(getCurrentConditions());
    }

    public Date getSunriseTime() {
        return getCurrentConditions().getSunriseTime();
    }

    public String getSunsetAsString() {
        return WeatherStringUtils.getSunset(getCurrentConditions());
    }

    public Date getSunsetTime() {
        return getCurrentConditions().getSunsetTime();
    }

    /**
     * Throws NumberFormatException when the UV text is null or is not a whole number, for example
     * "5.5".
     */
    public int getUVIndex() {
        return Integer.parseInt(getCurrentConditions().getUVIndex());
    }

    public String getUVIndexAsString() {
        return WeatherStringUtils.getUVIndex(getCurrentConditions());
    }

    /**
     * The formatter is given this whole entry rather than only the current conditions.
     */
    public String getWeatherSummaryAsString() {
        return WeatherStringUtils.getWeatherSummary(this);
    }

    /**
     * Returns the list itself, so changes a caller makes to it are seen by every other reader of
     * this entry.
     */
    public ArrayList<DayForecast> getWeeklyForecast() {
        return weeklyForecast;
    }

    public String getWindAsString() {
        return WeatherStringUtils.getWind(getCurrentConditions());
    }

    public boolean usesEnglishUnits() {
        return getCurrentConditions().usesEnglishUnits();
    }

}
