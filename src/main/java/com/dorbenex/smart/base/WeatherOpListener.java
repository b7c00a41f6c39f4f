/*
 * Bridges one observable property to a SmartActivity: onChange ignores its propId argument and
 * casts the raw value before handing it to the owner.
 */
package com.dorbenex.smart.base;

import com.dorbenex.smart.weather.WeatherEntry;
import com.dorbenex.zen.core.observableprops.ObservablePropertyListener;

/** Passes the weather OP to SmartActivity.smartWeatherChange; a cleared property arrives as null. */
class WeatherOpListener extends ObservablePropertyListener {

	final SmartActivity owner;

	WeatherOpListener(SmartActivity owner, int propId, String propName) {
		super(propId, propName);
		this.owner = owner;
	}

	@Override
	public void onChange(int propId, Object value) {
		// A value that is not a WeatherEntry throws ClassCastException here, while null passes the
		// cast.
		owner.smartWeatherChange((WeatherEntry) value);
	}
}
