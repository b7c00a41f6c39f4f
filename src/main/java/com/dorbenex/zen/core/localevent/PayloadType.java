package com.dorbenex.zen.core.localevent;

/**
 * used internally to indicate whether payload is a String or an Object. 
 *
 */
enum PayloadType
{
	/**
	 * The constants share the Java type names, so qualify them as PayloadType.String and
	 * PayloadType.Object.
	 */
	String,
	Object
}
