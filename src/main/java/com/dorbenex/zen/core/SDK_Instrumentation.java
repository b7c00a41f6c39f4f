/*
 * Counts SDK events in four static maps: databases used, LE firings, and signals generated and
 * used per operation id. The counts come out either as a readable debug string or as a JSON
 * snapshot. Counts only grow until snapshot reads them and then clears all four maps, so each
 * snapshot covers the events since the previous one. Int ids are boxed to Integer keys, so lookups
 * with the same R.id values match, while database names are String keys in their own map.
 */
package com.dorbenex.zen.core;

import com.dorbenex.R;

import constants.InstrumentationConstants;
import constants.SharedConstants;

import java.util.Date;
import java.util.HashMap;

import zen.rpc.json.me.JSONException;
import zen.rpc.json.me.JSONObject;

public class SDK_Instrumentation implements SharedConstants
{
	/**
	 * Each map goes from key to count, and a missing key means zero.
	 */
	private static HashMap<Object, Integer> leGeneratedCounts = new HashMap<Object, Integer>();
	private static HashMap<Object, Integer> opSignalGeneratedCounts = new HashMap<Object, Integer>();
	private static HashMap<Object, Integer> opSignalUsedCounts = new HashMap<Object, Integer>();
	private static HashMap<Object, Integer> dbUsedCounts = new HashMap<Object, Integer>();

	/**
	 * Treats an absent key as 0, so callers never unbox a null.
	 */
	private static int getCount(Object key, HashMap<Object, Integer> hashMap)
	{
		int count;
		if (hashMap.containsKey(key))
		{
			count = hashMap.get(key);
		}
		else
		{
			count = 0;
		}
		return count;
	}

	/**
	 * Adds every value in the map; an empty map gives 0, and an int sum past the maximum wraps.
	 */
	private static int sumCounts(HashMap<Object, Integer> map)
	{
		int sum = 0;
		for (Integer val : map.values())
		{
			sum = sum + val;
		}
		return sum;
	}

	/**
	 * Resets every counter; snapshot calls this after each report.
	 */
	static void clearAll()
	{
		leGeneratedCounts.clear();
		opSignalGeneratedCounts.clear();
		opSignalUsedCounts.clear();
		dbUsedCounts.clear();
	}

	/**
	 * Adds delta to the key's count, or starts it at delta. For example, two increments and then
	 * addCount with 5 leave 7.
	 */
	private static void addCount(int key, HashMap<Object, Integer> map, int delta)
	{
		if (map.containsKey(key))
		{
			int currentCount = map.get(key);
			map.put(key, currentCount + delta);
		}
		else
		{
			map.put(key, delta);
		}
	}

	/**
	 * Works like addCount with a delta of 1, but accepts any Object key, which lets db_used count
	 * by name.
	 */
	private static void increment(Object key, HashMap<Object, Integer> hashMap)
	{
		if (hashMap.containsKey(key))
		{
			int count = hashMap.get(key);
			hashMap.put(key, count + 1);
		}
		else
		{
			hashMap.put(key, 1);
		}
	}

	public static void db_used(String dbName)
	{
		increment(dbName, dbUsedCounts);
	}

	/**
	 * Shows the total of each map, then one line per operation. GEND is the generated count times
	 * that operation's field constant, so 3 weather signals show as 3 × SmartWeatherFields. USED
	 * is the raw count. Reading resets nothing.
	 */
	public static String debugString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("\nSDK Instrumentation");
		sb.append("\nDB_Used_Count_Map:").append(sumCounts(dbUsedCounts));
		sb.append("\nLE_Generated_Count_Map:").append(sumCounts(leGeneratedCounts));
		sb.append("\nOP_Signals_Generated_Count_Map:").append(sumCounts(opSignalGeneratedCounts));
		sb.append("\nOP_Signals_Used_Count_Map:").append(sumCounts(opSignalUsedCounts));

		// details by operation type
		sb.append("\nWeatherSignals  \tGEND:").append(InstrumentationConstants.SmartWeatherFields * getCount(R.id.op_SmartWeather_CurLoc_Weather, opSignalGeneratedCounts)).append( "\t USED:").append(getCount(R.id.op_SmartWeather_CurLoc_Weather, opSignalUsedCounts));
		sb.append("\nActivitySignals \tGEND:").append(InstrumentationConstants.SmartActivityFields * getCount(R.id.op_SmartActivity_UserActivity, opSignalGeneratedCounts)).append( "\t USED:").append(getCount(R.id.op_SmartActivity_UserActivity, opSignalUsedCounts));
		sb.append("\nLocationSignals \tGEND:").append(InstrumentationConstants.SmartLocationFields * getCount(R.id.op_SmartLocation_Location, opSignalGeneratedCounts)).append( "\t USED:").append(getCount(R.id.op_SmartLocation_Location, opSignalUsedCounts));
		sb.append("\nAddressSignals  \tGEND:").append(InstrumentationConstants.SmartAddressFields * getCount(R.id.op_SmartLocation_Address, opSignalGeneratedCounts)).append( "\t USED:").append(getCount(R.id.op_SmartLocation_Address, opSignalUsedCounts));
		sb.append("\nPlaceSignals  \tGEND:").append(InstrumentationConstants.SmartPlacesFields * getCount(R.id.op_SmartPlaces, opSignalGeneratedCounts)).append( "\t USED:").append(getCount(R.id.op_SmartPlaces, opSignalUsedCounts));
		sb.append("\nPeopleSignals  \tGEND:").append(InstrumentationConstants.SmartPeopleFields * getCount(R.id.op_SmartPeople, opSignalGeneratedCounts)).append( "\t USED:").append(getCount(R.id.op_SmartPeople, opSignalUsedCounts));
		return sb.toString();
	}

	public static void le_fired(int id)
	{
		increment(id, leGeneratedCounts);
	}

	public static void op_signal_generated(int id)
	{
		increment(id, opSignalGeneratedCounts);
	}

	/**
	 * Adds a batch of signals at once instead of one at a time.
	 */
	public static void op_signal_generated(int opType, int signalCount)
	{
		addCount(opType, opSignalGeneratedCounts, signalCount);
	}

	public static void op_signal_used(int id)
	{
		increment(id, opSignalUsedCounts);
	}

	/**
	 * Unlike debugString, this sends the per-operation generated counts unscaled. The finally
	 * block clears the counters even when a JSONException is thrown, so those counts are then
	 * lost.
	 */
	public static String snapshot(AppData aData) throws JSONException
	{
		try {
			JSONObject json = new JSONObject();
			json.put("timestamp", new Date().getTime());
			json.put("uid_device", aData.getUniqueDeviceId());
			json.put("uid_sdk", AppData.getSdkId());
			json.put("uid_package_name", aData.getAppPackageName());
			json.put("api_key", aData.getApiKey());
			// These two fields are totals across all keys, not per key.
			json.put("db_all_accessed", sumCounts(dbUsedCounts));
			json.put("le_all_generated", sumCounts(leGeneratedCounts));
			json.put("op_signal_generated_smartweather", getCount(R.id.op_SmartWeather_CurLoc_Weather, opSignalGeneratedCounts));
			json.put("op_signal_generated_smartlocation", getCount(R.id.op_SmartLocation_Location, opSignalGeneratedCounts));
			json.put("op_signal_generated_smartaddress", getCount(R.id.op_SmartLocation_Address, opSignalGeneratedCounts));
			json.put("op_signal_generated_useractivity", getCount(R.id.op_SmartActivity_UserActivity, opSignalGeneratedCounts));
			json.put("op_signal_generated_smartplaces", getCount(R.id.op_SmartPlaces, opSignalGeneratedCounts));
			json.put("op_signal_generated_smartpeople", getCount(R.id.op_SmartPeople, opSignalGeneratedCounts));
			json.put("op_signal_used_smartweather", getCount(R.id.op_SmartWeather_CurLoc_Weather, opSignalUsedCounts));
			json.put("op_signal_used_smartlocation", getCount(R.id.op_SmartLocation_Location, opSignalUsedCounts));
			json.put("op_signal_used_smartaddress", getCount(R.id.op_SmartLocation_Address, opSignalUsedCounts));
			json.put("op_signal_used_useractivity", getCount(R.id.op_SmartActivity_UserActivity, opSignalUsedCounts));
			json.put("op_signal_used_smartplaces", getCount(R.id.op_SmartPlaces, opSignalUsedCounts));
			json.put("op_signal_used_smartpeople", getCount(R.id.op_SmartPeople, opSignalUsedCounts));

			return json.toString();
		}
		finally {
			clearAll();
		}


	}
}
