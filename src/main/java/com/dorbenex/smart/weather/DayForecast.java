/*
 * Gives callers the day and night halves of one forecast from a ForecastForDayAdapter: strings
 * pass straight through, the hi and lo values are parsed with Float.parseFloat, and the adapter's
 * null markers become booleans. Each getter records its name in finally, and recordUsage signals
 * op_SmartWeather_CurLoc_Weather once per distinct name per instance, the same id
 * CurrentConditions uses.
 */
package com.dorbenex.smart.weather;

import adapters.weatherbug.ForecastForDayAdapter;

import com.dorbenex.R;
import com.dorbenex.zen.core.SDK_Instrumentation;

import java.util.ArrayList;

public class DayForecast {
	private final ForecastForDayAdapter adapter;
	private ArrayList<String>usedCalls = new ArrayList<String>();
	
	public DayForecast(ForecastForDayAdapter adapter){
		this.adapter = adapter;
	}

	/**
	 * Follows the same rule as in CurrentConditions: a null name signals on every call, and any
	 * other name signals only on its first call on this object.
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

	public String getDayHiStr(){
		try{
			return adapter.get_day_hiStr();
		}finally{
			recordUsage("getDayHiStr");
		}		
	} 
		
	/**
	 * Throws NumberFormatException for non-numeric adapter text and NullPointerException for null,
	 * in both cases after the use is recorded; getNightLoVal behaves the same.
	 */
	public float getDayHiVal(){
		try{
			return Float.parseFloat(adapter.get_day_hiVal());
		}finally{
			recordUsage("getDayHiVal");
		}		
	}
	 
	public String getDayIconCode(){
		try{
			return adapter.get_day_IconCode();
		}finally{
			recordUsage("getDayIconCode");
		}		
	}
	
	public String getDayIconResIdStr(){
		try{
			return adapter.get_day_iconResIdStr();
		}finally{
			recordUsage("getDayIconResIdStr");
		}		
	}
	
	public String getDayIconUrl(){
		try{
			return adapter.get_day_iconUrl();
		}finally{
			recordUsage("getDayIconUrl");
		}		
	}
	
	public String getDayLongPrediction(){
		try{
			return adapter.get_day_longPrediction();
		}finally{
			recordUsage("getDayLongPrediction");
		}		
	}
	 
	public String getDayShortPrediction(){
		try{
			return adapter.get_day_shortPrediction();
		}finally{
			recordUsage("getDayShortPrediction");
		}		
	}

	public String getNightIconCode(){
		try{
			return adapter.get_night_IconCode();
		}finally{
			recordUsage("getNightIconCode");
		}		
	}

	public String getNightIconResIdStr(){
		try{
			return adapter.get_night_iconResIdStr();
		}finally{
			recordUsage("getNightIconResIdStr");
		}		
	}
	
	public String getNightIconUrl(){
		try{
			return adapter.get_night_iconUrl();
		}finally{
			recordUsage("getNightIconUrl");
		}		
	}
	
	public String getNightLoStr(){
		try{
			return adapter.get_night_loStr();
		}finally{
			recordUsage("getNightLoStr");
		}		
	}
	
	public float getNightLoVal(){
		try{
			return Float.parseFloat(adapter.get_night_loVal());
		}finally{
			recordUsage("getNightLoVal");
		}		
	}
	
	public String getNightLongPrediction(){
		try{
			return adapter.get_night_longPrediction();
		}finally{
			recordUsage("getNightLongPrediction");
		}		
	}
	 
	public String getNightShortPrediction(){
		try{
			return adapter.get_night_shortPrediction();
		}finally{
			recordUsage("getNightShortPrediction");
		}		
	}

	/**
	 * Returns true only when get_day_is_null returns exactly "false". The text "true", "False", an
	 * empty string or anything else gives false, and a null string throws NullPointerException
	 * once the finally block has recorded the use.
	 */
	public boolean isDayForecastAvailable(){
		try{
			String isNull = adapter.get_day_is_null();		
			return isNull.equals("false");
		}finally{
			recordUsage("isDayForecastAvailable");
		}		
	}

	/**
	 * Applies the same exact-match rule as isDayForecastAvailable, to the night half.
	 */
	public boolean isNightForecastAvailable(){
		try{
			String isNull = adapter.get_night_is_null();		
			return isNull.equals("false");
		}finally{
			recordUsage("isNightForecastAvailable");
		}		
	}

	public boolean usesEnglishUnits(){
		try{
			return adapter.get_englishunits();
		}finally{
			recordUsage("usesEnglishUnits");
		}		
	}
}
