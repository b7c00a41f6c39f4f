package com.dorbenex.zen.core.observableprops;

import com.dorbenex.zen.core.SmartResource;

import zen.rpc.json.me.JSONObject;

/**
 * The parent class to all user-extended Persistent Property Listeners.  
 *	
 * Instances of subclasses of this class registered with a POPManager 
 * will respond to changes in the JSON property value.
 * 
 * 
 */
public abstract class PersistentObservablePropertyListener extends PersistentPropertyListener<JSONObject> implements SmartResource
{
	/**
	 * Constructor 
	 * 
	 * @param propId int Property ID
	 * @param propName String Property Name
	 */
	public PersistentObservablePropertyListener(int propId, String propName) 
	{ 
		// The JSONObject type argument makes onChange receive the JSON value itself. The id and
		// name pass unchanged to the persistent base.
		super(propId, propName);
	}
	
	/**
	 * This method is called when the value of the property managed by this listener is observed to have changed.
	 *  
	 * @param propId int The property ID
	 * @param value JSONObject The value of the property
	 */
	@Override
	public abstract void onChange(int propId, JSONObject value);
}
