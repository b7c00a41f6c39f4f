/*
 * Bridges one observable property to a SmartCompatFragment: onChange ignores its propId argument
 * and casts the raw value before handing it to the owner.
 */
package com.dorbenex.smart.base;

import com.dorbenex.smart.weather.WeatherEntry;
import com.dorbenex.zen.core.observableprops.ObservablePropertyListener;

/** Passes the weather OP to SmartCompatFragment.smartWeatherChange; a cleared property arrives as null. */
class CompatWeatherListener extends ObservablePropertyListener {

	final SmartCompatFragment owner;

	CompatWeatherListener(SmartCompatFragment owner, int propId, String propName) {
		super(propId, propName);
		this.owner = owner;
	}

	@Override
	public void onChange(int propId, Object value) {
		// A value of any other type throws ClassCastException here, while null passes the cast and
		// reaches the owner.
		owner.smartWeatherChange((WeatherEntry) value);
	}
}
