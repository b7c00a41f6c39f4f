/*
 * Nine constants with no fields or methods; the DORBENEX_ prefix is part of each constant's name()
 * text.
 */
package com.dorbenex.zen.utlis;

/**
 * The SDK's log sources; each log line is tagged with one.
 */
public enum IconPaths {
	DORBENEX_Network,
	DORBENEX_ObservableProperty,
	DORBENEX_SmartActivity,
	DORBENEX_SmartLocation,
	DORBENEX_SmartPeople,
	DORBENEX_SmartPlaces,
	DORBENEX_SmartWeather,
	DORBENEX_System,
	DORBENEX_WebMethod
}
