/*
 * Turns a weather report into the short display texts of WeatherEntry. Most methods wrap one
 * ready-made text of CurrentConditions in a fixed English label. getForecast joins the DayForecast
 * list built by getWeeklyForecast into one line per day. The methods keep no state and build a new
 * date formatter per call, so no formatter is ever shared between threads.
 */
package com.dorbenex.smart.weather;

import adapters.googlegeoandweather.GenericAddressAdapter;
import adapters.weatherbug.ForecastForDayAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import utils.SharedUtils;

/**
 * Display texts for WeatherEntry, built from the adapters' ready-made texts (temperatures such as
 * "21°", wind such as "NW 12 km/h"). A null CurrentConditions adapter makes them throw.
 */
class WeatherStringUtils {

    /** An empty list for a null forecast. */
    static ArrayList<DayForecast> getWeeklyForecast(ForecastForDayAdapter[] wf) {
        // A fresh list on every call, so callers may change it freely.
        ArrayList<DayForecast> days = new ArrayList<DayForecast>();
        if (wf != null) {
            for (ForecastForDayAdapter f : wf) {
                days.add(new DayForecast(f));
            }
        }
        return days;
    }

    /** The address line, or "lat, lon" when the report has none. Throws on a null adapter. */
    static String getAddress(GenericAddressAdapter address) {
        String s = address.get_formattedAddress();
        // With no formatted address and coordinates 48.2 and 16.37, this gives "48.2, 16.37".
        return SharedUtils.notNullOrEmpty(s) ? s : address.get_lat() + ", " + address.get_lon();
    }

    static String getDescription(CurrentConditions cc) {
        return cc.getDescriptionStr();
    }

    /** e.g. "Feels like 19°", or just "19°" without the label. */
    static String getFeelsLike(CurrentConditions cc, boolean withLabel) {
        return (withLabel ? "Feels like " : "") + cc.getFeelsLikeTemperatureStr();
    }

    /**
     * One line per day, the first being today: "Mon: Sunny, Hi 24° / Clear, Lo 12°". A missing day
     * or night part is left out. An empty list gives "".
     */
    static String getForecast(ArrayList<DayForecast> days) {
        StringBuilder sb = new StringBuilder();
        // Locale.US makes the day names English on every device.
        SimpleDateFormat dayName = new SimpleDateFormat("EEE", Locale.US);
        // The first line is labelled with today's day name in the device's time zone, and each
        // element moves the calendar on one day, so the list must be in day order.
        Calendar c = Calendar.getInstance();
        for (DayForecast d : days) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            // A day with both parts gives "Mon: Sunny, Hi 24° / Clear, Lo 12°", a night-only day
            // gives "Mon: Clear, Lo 12°", and a day with neither part gives just "Mon:".
            sb.append(dayName.format(c.getTime())).append(':');
            if (d.isDayForecastAvailable()) {
                sb.append(' ').append(d.getDayShortPrediction()).append(", Hi ").append(d.getDayHiStr());
            }
            if (d.isNightForecastAvailable()) {
                // The slash appears only when the day part was written before it.
                sb.append(d.isDayForecastAvailable() ? " /" : "");
                sb.append(' ').append(d.getNightShortPrediction()).append(", Lo ").append(d.getNightLoStr());
            }
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return sb.toString();
    }

    /** e.g. "Hi 21°/Lo 12°". */
    static String getHiLo(CurrentConditions cc) {
        return "Hi " + cc.getTemperatureHighStr() + "/Lo " + cc.getTemperatureLowStr();
    }

    static String getHumidityAndRain(CurrentConditions cc) {
        // e.g. "Humidity 65%, Rain today 1.5 mm".
        return getHumidity(cc) + ", " + getRain(cc);
    }

    /** e.g. "Humidity 65%". */
    static String getHumidity(CurrentConditions cc) {
        return "Humidity " + cc.getHumidityStr();
    }

    /** e.g. "Rain today 1.5 mm". */
    static String getRain(CurrentConditions cc) {
        return "Rain today " + cc.getRainTodayStr();
    }

    /** e.g. "Sunrise 06:42", in the device's time zone. */
    static String getSunrise(CurrentConditions cc) {
        return "Sunrise " + timeOfDay(cc.getSunriseTime());
    }

    static String getSunset(CurrentConditions cc) {
        return "Sunset " + timeOfDay(cc.getSunsetTime());
    }

    private static String timeOfDay(Date d) {
        // Formats in the device's default time zone as 24-hour time, e.g. 6:42 in the morning
        // gives "06:42".
        return new SimpleDateFormat("HH:mm", Locale.US).format(d);
    }

    static String getUVIndex(CurrentConditions cc) {
        // The index is appended as the adapter gives it, with no unit or label of its own.
        return "UV index " + cc.getUVIndex();
    }

    /** e.g. "Partly cloudy, 18° (Hi 21°/Lo 12°)". */
    static String getWeatherSummary(WeatherEntry we) {
        CurrentConditions cc = we.getCurrentConditions();
        // A null CurrentConditions throws on the first call, getDescription.
        return getDescription(cc) + ", " + cc.getTemperatureStr() + " (" + getHiLo(cc) + ")";
    }

    /** e.g. "Wind NW 12 km/h, gusts 20 km/h"; the gusts are left out when the report has none. */
    static String getWind(CurrentConditions cc) {
        String gust = cc.getWindGustStr();
        return "Wind " + cc.getWindNormalStr() + (SharedUtils.notNullOrEmpty(gust) ? ", gusts " + gust : "");
    }
}
