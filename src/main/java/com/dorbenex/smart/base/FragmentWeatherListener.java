/*
 * Bridges one observable property to a SmartFragment: onChange ignores its propId argument and
 * casts the raw value before handing it to the owner.
 */
package com.dorbenex.smart.base;

import com.dorbenex.smart.weather.WeatherEntry;
import com.dorbenex.zen.core.observableprops.ObservablePropertyListener;

/** Passes the weather OP to SmartFragment.smartWeatherChange; a cleared property arrives as null. */
class FragmentWeatherListener extends ObservablePropertyListener {

	final SmartFragment owner;

	FragmentWeatherListener(SmartFragment owner, int propId, String propName) {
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
