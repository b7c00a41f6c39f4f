package com.dorbenex.zen.core.localevent;

import com.dorbenex.zen.utlis.SoftHashMap;

import java.util.UUID;

/**
 * This class is used for passing objects that are too large or inconvenient to be added to intents directly.
 * Objects are held in a soft map under a randomly generated String key.
 * 
 */
public class IntentHelper 
{

	public IntentHelper() 
	{
	}
	
	/**
	 * Static, so a key returned by putObject resolves from any caller, whichever IntentHelper
	 * instance it holds.
	 */
	private static SoftHashMap<String, Object> objects = new SoftHashMap<String, Object>(); 
	
	/**
	 * Get an object from locally stored data. 
	 * 
	 * @param key String key of a locally-stored Object
	 * 
	 * @return Object associated with key.   null if key is null. 
	 */
	public static Object getObject(String key )
	{
		return key == null ? null : objects.get(key);
	}
	
	/**
	 * Stored an object  for some potentially over-sized intent, using a randomly generated String key
	 * 
	 * @param object Object to be stored locally.
	 *  
	 * @return String  key associated with object, or null if object is null. 
	 */
	public static String putObject(Object object)
	{
		String key;
		// A null object is never stored and yields a null key, which getObject maps back to null.
		if (object == null)
		{
			key = null;
		}
		else
		{
			//create a string key
			key = UUID.randomUUID().toString();
			
			//store the object
			objects.put(key, object);
		}
		
		return key;
	}

}
