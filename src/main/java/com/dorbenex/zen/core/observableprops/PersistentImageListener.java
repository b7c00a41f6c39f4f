package com.dorbenex.zen.core.observableprops;

import android.graphics.Bitmap;

import com.dorbenex.zen.core.SmartResource;

/**
 * The parent class to all user-extended Image Property Listeners.  
 *	
 * Instances of subclasses of this class registered with a POPManager 
 * will respond to changes in the Image property value.
 * 
 */
public abstract class PersistentImageListener extends PersistentPropertyListener<Bitmap> implements SmartResource
{

	/**
	 * Constructor of Image Listener 
	 * 
	 * @param propId int Property ID 
	 * @param propName String Property Name
	 */
	public PersistentImageListener(int propId, String propName) 
	{
		// The Bitmap type argument fixes onChange's value type. The id and name pass unchanged to
		// the persistent base.
		super(propId, propName);
	}

	/**
	 * Called when the value of the property managed by this listener is observed to have changed.
	 *  
	 * @param propId int The property ID
	 * @param value Bitmap The value of the property
	 */
	@Override
	public abstract void onChange(int propId, Bitmap value);
	
}
