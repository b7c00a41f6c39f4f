/*
 * Wraps a CurrentWeatherAdapter so callers read current conditions through getters that return the
 * adapter's strings, parse its numeric strings into floats, or move its clock times onto today's
 * date. Every getter makes the adapter call inside try and calls recordUsage in finally, so the
 * use is recorded whether the call returns or throws. recordUsage keeps a per-instance list of
 * getter names and signals one instrumentation id on the first call of each name, so repeated
 * reads of the same getter count once per object.
 */
package com.dorbenex.smart.weather;

import adapters.weatherbug.CurrentWeatherAdapter;

import com.dorbenex.R;
import com.dorbenex.zen.core.SDK_Instrumentation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/***
 * A gateway to a CurrentWeatherAdapter that records the first use of each
 * getter through SDK_Instrumentation.
 */
public class CurrentConditions {
	/**
	 * Public, and read on every getter call, so replacing it redirects later calls. A null here
	 * makes each getter throw NullPointerException, though recordUsage still runs in finally.
	 */
	public CurrentWeatherAdapter instance =null;

	public CurrentConditions(CurrentWeatherAdapter cc) {
		this.instance = cc;
	}
	
	/**
	 * Holds the names this object has already signalled. It grows by at most one entry per
	 * distinct name passed to recordUsage.
	 */
	private ArrayList<String>usedCalls = new ArrayList<String>();

	/**
	 * Signals op_SmartWeather_CurLoc_Weather for a name not yet in usedCalls and then stores that
	 * name, so calling getHumidityStr three times signals once. A null name skips the list and
	 * signals on every call. Every getter reports under this same id, so the id does not tell
	 * which getter was used.
	 */
	private void recordUsage(String methodName){
	    
	    if(methodName==null){	
	    	SDK_Instrumentation.op_signal_used(R.id.op_SmartWeather_CurLoc_Weather);
	    	return;
	    }
	    
		if(!usedCalls.contains(methodName)){
			SDK_Instrumentation.op_signal_used(R.id.op_SmartWeather_CurLoc_Weather);
			usedCalls.add(methodName);
		}
	}

	
	public String getDescriptionStr(){
		try{
			return instance.get_descriptionStr();
		}finally{
			recordUsage("getDescriptionStr");
		}		
	}
	
	public String getDewpointTemperatureStr(){
		try{
			return instance.get_dewpointTemperatureStr();
		}finally{
			recordUsage("getDewpointTemperatureStr");
		}		
	}
	
	/**
	 * Float.parseFloat throws NumberFormatException for text it cannot parse and
	 * NullPointerException for null. Either exception reaches the caller after the finally block
	 * has recorded the use, and every other float getter here behaves the same way.
	 */
	public float getDewpointTemperatureValue(){
		try{
			return Float.parseFloat(instance.get_dewpointTemperatureValue());
		}finally{
			recordUsage("getDewpointTemperatureValue");
		}		
	}
	
	public String getFeelsLikeTemperatureStr(){
		try{
			return instance.get_feelsLikeTemperatureStr();
		}finally{
			recordUsage("getFeelsLikeTemperatureStr");
		}		
	}
	
	public float getFeelsLikeTemperatureValue(){
		try{
			return Float.parseFloat(instance.get_feelsLikeTemperatureValue());
		}finally{
			recordUsage("getFeelsLikeTemperatureValue");
		}		
	}

	public String getHumidityStr(){
		try{
			return instance.get_humidityStr();
		}finally{
			recordUsage("getHumidityStr");
		}		
	}

	public float getHumidityValue(){
		try{
			return Float.parseFloat(instance.get_humidityValue());
		}finally{
			recordUsage("getHumidityValue");
		}		
	}

	public String getIconCode(){
		try{
			return instance.get_iconCode();
		}finally{
			recordUsage("getIconCode");
		}		
	}

	public String getIconResIdStr(){
	    try{
	    	return instance.get_iconResIdStr();
	    }finally{
	    	recordUsage("getIconResIdStr");
    	}		
	}
	
	/**
	 * Reads the adapter's get_iconStr, and the use is recorded under the name getIconURL.
	 */
	public String getIconURL(){
		try{
			return instance.get_iconStr();
		}finally{
			recordUsage("getIconURL");
		}		
	}
	
	public Date getObservationTime(){
		try{
			return instance.get_observationTime();
		}finally{
			recordUsage("getObservationTime");
		}		
	}
	
	public String getPressureStr(){
		try{
			return instance.get_pressureStr();
		}finally{
			recordUsage("getPressureStr");
		}		
	}

	public float getPressureValue(){
		try{
			return Float.parseFloat(instance.get_pressureValue());
		}finally{
			recordUsage("getPressureValue");
		}		
	}
	
	public String getRainTodayStr(){
		try{
			return instance.get_rainTodayStr();
		}finally{
			recordUsage("getRainTodayStr");
		}		
	}
	
	public float getRainTodayValue(){
		try{
			return Float.parseFloat(instance.get_rainTodayValue());
		}finally{
			recordUsage("getRainTodayValue");
		}		
	}
	 
	// moves the time of day of the given date onto today's date
	private Date toTodayTime(Date d){

		// Example: d at 06:12:30 on any day, with the current time 14:00:05.250, gives today at
		// 06:12:30.250, because the milliseconds come from the current time and are not reset.
		// Both calendars use the default time zone, so the hour fields are read and written in
		// local time.
		Calendar c = Calendar.getInstance();
		Calendar ct = Calendar.getInstance();
		
    	c.setTime(d);
    	int hr = c.get(Calendar.HOUR_OF_DAY);
    	int min = c.get(Calendar.MINUTE);
    	int sec = c.get(Calendar.SECOND);
    	
    	ct.setTime(new Date());
    	ct.set(Calendar.HOUR_OF_DAY, hr);
    	ct.set(Calendar.MINUTE, min);
    	ct.set(Calendar.SECOND, sec);
    	return ct.getTime();
    }	
	
	/**
	 * The sunrise, sunset and high/low time getters pass the adapter date through toTodayTime, so
	 * only its time of day survives, and a date from another day is reported as today.
	 */
	public Date getSunriseTime(){
		try{
			return toTodayTime(instance.get_sunriseTime());
		}finally{
			recordUsage("getSunriseTime");
		}		
	}
	
	public Date getSunsetTime(){
		try{
			return toTodayTime(instance.get_sunsetTime());
		}finally{
			recordUsage("getSunsetTime");
		}		
	}
	
	public String getTemperatureHighStr(){
		try{
			return instance.get_temperatureHighStr();
		}finally{
			recordUsage("getTemperatureHighStr");
		}
	}
	
	public Date getTemperatureHighTime(){
		try{
			return toTodayTime(instance.get_temperatureHighTime());
		}finally{
			recordUsage("getTemperatureHighTime");
		}		
	}
	
	public float getTemperatureHighValue(){
		try{
			return Float.parseFloat(instance.get_temperatureHighValue());
		}finally{
			recordUsage("getTemperatureHighValue");
		}		
	}
	
	public String getTemperatureLowStr(){
		try{
			return instance.get_temperatureLowStr();
		}finally{
			recordUsage("getTemperatureLowStr");
		}		
	}
	
	public Date getTemperatureLowTime(){
		try{
			return toTodayTime(instance.get_temperatureLowTime());
		}finally{
			recordUsage("getTemperatureLowTime");
		}		
	}
	
	public float getTemperatureLowValue(){
		try{
			return Float.parseFloat(instance.get_temperatureLowValue());
		}finally{
			recordUsage("getTemperatureLowValue");
		}		
	}
	
	public String getTemperatureStr(){
		try{
			return instance.get_temperatureStr();
		}finally{
			recordUsage("getTemperatureStr");
		}		
	}
	
	public float getTemperatureValue(){
		try{
			return Float.parseFloat(instance.get_temperatureValue());
		}finally{
			recordUsage("getTemperatureValue");
		}		
	}

	public String getUVIndex(){
		try{
			return instance.get_uvIndex();
		}finally{
			recordUsage("getUVIndex");
		}		
	}

	public String getWindGustShortStr(){
	    try{
	    	return instance.get_windGustShortStr();
	    }finally{
	    	recordUsage("getWindGustShortStr");
	    }		
	}

	public String getWindGustStr(){
	    try{
	    	return instance.get_windGustStr();
	    }finally{
	    	recordUsage("getWindGustStr");
    	}		
	}
	
	public float getWindGustValue(){
		try{
			return Float.parseFloat(instance.get_windGustValue());
		}finally{
			recordUsage("getWindGustValue");
		}		
	}

	public String getWindNormalShortStr(){
		try{
			return instance.get_windNormalShortStr();
		}finally{
			recordUsage("getWindNormalShortStr");
		}		
	}

	public String getWindNormalStr(){
		try{
			return instance.get_windNormalStr();
		}finally{
			recordUsage("getWindNormalStr");
		}		
	}

	public float getWindNormalValue(){
		try{
			return Float.parseFloat(instance.get_windNormalValue());
		}finally{
			recordUsage("getWindNormalValue");
		}		
	}

	/**
	 * Returns the adapter's boolean flag directly, with no parsing, unlike the float getters.
	 */
	public boolean usesEnglishUnits(){
		try{
			return instance.get_englishunits();
		}finally{
			recordUsage("usesEnglishUnits");
		}		
	}
}
