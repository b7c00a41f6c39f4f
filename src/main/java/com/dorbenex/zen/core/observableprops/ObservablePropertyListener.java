package com.dorbenex.zen.core.observableprops;

import com.dorbenex.zen.core.SmartResource;

/**
 * The parent class to all user-extended Property Listeners.  
 *	
 * Instances of subclasses of this class registered with a POPManager 
 * will respond to changes in the property value. 
 * 
 * 
 */
public abstract class ObservablePropertyListener extends PropertyListener<Object> implements SmartResource
{
	/**
	 * Constructor 
	 * 
	 * @param propId int Property ID
	 * @param propName String Property Name
	 */
	public ObservablePropertyListener(int propId, String propName) 
	{ 
		// The base type is Object, so onChange may receive a value of any type. Subclasses must
		// check or cast it before use.
		super(propId, propName);
	}
	
	/**
	 * This method is called when the value of the property managed by this listener notifies of having changed.
	 *  
	 * @param propId int The property ID
	 * @param value Object The value of the property
	 * 
	 */
	@Override
	public abstract void onChange(int propId, Object value);
}
