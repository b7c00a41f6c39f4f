/*
 * Keeps a static history of recent location fixes and decides when the user has moved far enough
 * to refresh dependent data. Each fix enters through record, which buffers it and then, at most
 * once per refresh interval, compares it with the places and people anchor positions. When a
 * distance limit is exceeded it fires a local event and moves that anchor. The query methods read
 * the same buffer and anchors, and the weather query moves its own anchor.
 */
package com.dorbenex.smart.location;

import android.content.Context;
import android.support.annotation.Nullable;

import com.javadocmd.simplelatlng.LatLngTool;
import com.javadocmd.simplelatlng.util.LengthUnit;
import com.dorbenex.R;
import com.dorbenex.smart.GMSConstantsIF;
import com.dorbenex.smart.places.PlacesManager;
import com.dorbenex.zen.core.localevent.LocalEventsManager;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.HistoryBuffer;
import com.dorbenex.zen.utlis.IconPaths;

public final class LocationHistory implements GMSConstantsIF {

	/**
	 * Read at class initialization to choose the constants below, and on each places check to
	 * halve the radius; with false they are 100 m and 20000 ms.
	 */
	private static boolean		debugMode				= false;
	private final static int	peopleThresholdMeters	= debugMode ? 50 : 100;
	private final static int	refreshIntervalMs		= debugMode ? 5000 : 20000;
	
	static int						bufferSize			= 4;
	static HistoryBuffer<LocationEntry>	locationBuffer;
	/**
	 * Anchors: each holds the fix that a distance limit is measured from, not the previous fix. A
	 * null anchor counts as moved.
	 */
	private static LocationEntry	weatherLocation			= null;
	private static LocationEntry	placesLocation			= null;
	private static LocationEntry	peopleLocation			= null;
	/**
	 * Set at the end of each check that passes the interval gate; starting at zero lets the first
	 * check through.
	 */
	private static long				lastCheckMillis			= 0;

	static {
		locationBuffer = new HistoryBuffer<>(bufferSize);
	}

	
	/**
	 * The single entry point into this class, used to record the current state (location). 
	 * All threshold checks are initiated from this method.
	 * @param locEntry The (timestamped) current location.
	 */
	static void record(LocationEntry locEntry, Context ctx) {
		// Buffering first stores the fix even when the check returns early.
		addToLocationBuffer(locEntry);
		checkThresholds(locEntry, ctx);
	}

	/**
	 * Adds the location parameter to the location buffer. Does nothing if locEntry is null.
	 * @param locEntry The location to add to the buffer.
	 */
	public static void addToLocationBuffer(LocationEntry locEntry) {
		if (locEntry == null) {
			AndroidUtils.log(IconPaths.DORBENEX_System, "Null LocationEntry reference NOT added to buffer");
			return;
		}
		try {
			locationBuffer.add(locEntry);
			StringBuilder logMsg = new StringBuilder();
			for (LocationEntry l : locationBuffer) {
				logMsg.append( l.toString() ).append("\n");
			}
			AndroidUtils.log(IconPaths.DORBENEX_System,
					String.format("SmartLocationService.LocationHistory - adding to location buffer:\n %s", logMsg));
		} catch (Exception e) {
			AndroidUtils.logErr(IconPaths.DORBENEX_System, "SmartLocationService.LocationHistory - invalid location parameter", e);
		}
	}


	private static void checkThresholds(LocationEntry newLocEntry, Context ctx) {

		if ( newLocEntry == null || ctx == null) return;
		
		long now = System.currentTimeMillis();
		// Fixes within 20 s of the last passed check are buffered but not compared. Example: after
		// a check at 0 s, a fix at 15 s returns here and one at 21 s is compared.
		if (now - lastCheckMillis < refreshIntervalMs) return;

		/* --------------------------------------------------
		 * Check for Google Places Manager
		 * --------------------------------------------------
		 */
		if (placesLocation == null) {
			// With no anchor the event fires at once, so the first checked fix triggers both
			// events.
			LocalEventsManager.fireEvent(ctx, R.id.evt_places_movement, "Places Distance Threshold Exceeded", newLocEntry);
			placesLocation = newLocEntry;

		} else {
			try {
				// The anchor moves only when the event fires. Example with a 200 m radius: a fix
				// 120 m away fires nothing, and a later one 240 m away fires and becomes the
				// anchor. A failed computation leaves the anchor unchanged.
				if ( LatLngTool.distance( newLocEntry.getLatLng(), placesLocation.getLatLng(), LengthUnit.METER ) > (debugMode ? PlacesManager.INSTANCE.getRadius() / 2 : PlacesManager.INSTANCE.getRadius())) {
					LocalEventsManager.fireEvent(ctx, R.id.evt_places_movement, "Places Distance Threshold Exceeded", newLocEntry);
					placesLocation = newLocEntry;
				}
			} catch (Exception e) {
				AndroidUtils.log(IconPaths.DORBENEX_System, "Error calculating distance for Places refresh threshold.", e.toString());
			}
		}

		/* --------------------------------------------------
		 * Check for People Manager
		 * --------------------------------------------------
		 */
		if (peopleLocation == null) {
			LocalEventsManager.fireEvent(ctx, R.id.evt_people_movement, "People Distance Threshold Exceeded", newLocEntry);
			peopleLocation = newLocEntry;

		} else {
			try {
				// Same scheme with a fixed 100 m limit; the test is strict, so exactly 100 m does
				// not fire.
				if ( LatLngTool.distance(	newLocEntry.getLatLng(), peopleLocation.getLatLng(), LengthUnit.METER ) > peopleThresholdMeters) {
					LocalEventsManager.fireEvent(ctx, R.id.evt_people_movement, "People Distance Threshold Exceeded", newLocEntry);
					peopleLocation = newLocEntry;
				}
			} catch (Exception e) {
				AndroidUtils.log(IconPaths.DORBENEX_System, "Error calculating distance for People refresh threshold.", e.toString());
			}
		}

		/* --------------------------------------------------
		 * Update timestamp
		 * --------------------------------------------------
		 */
		lastCheckMillis = now;
	}


	@Nullable
	public static LocationEntry getLastKnownLocation() {
		return locationBuffer.getNewestItem();
	}

	
	/**
	 * Distance in metres between the two newest buffered fixes, or -1 when the lookup or
	 * computation throws, so callers can tell no measurement from no movement.
	 */
	public static double getMovementDistance_m() {
		double d = -1d;
		try {
			d = LatLngTool.distance(locationBuffer.getNewestItem().getLatLng(),
					locationBuffer.getSecondNewestItem().getLatLng(),
					LengthUnit.METER);
		} catch (Exception e) {
			; // com.javadocmd.simplelatlng.util.UnitException: If lengthUnit is not an appropriate LengthUnit (i.e. you pass DEGREE).
		}
		return d;
	}


	public static boolean hasExceededPeopleThreshold() {

		boolean isFarEnoughAway = false;
		LocationEntry currentLocation = getLastKnownLocation();

		if (currentLocation != null) {
			if (peopleLocation == null) {
				return true;

			} else {
				try {
					// Truncated to whole metres before the strict test, so 100.9 m becomes 100 and
					// does not count as exceeded.
					int d = (int)LatLngTool.distance(currentLocation.getLatLng(), peopleLocation.getLatLng(), LengthUnit.METER);
					if( d > peopleThresholdMeters){
						isFarEnoughAway = true;
					}
				} catch (Exception e) {
					AndroidUtils.log(IconPaths.DORBENEX_System, "Error calculating distance for Places refresh threshold.", e.toString());
				}	
			}
		}

		return isFarEnoughAway;
	}


	public static boolean hasExceededPlacesThreshold() {

		boolean isFarEnoughAway = false;
		LocationEntry currentLocation = getLastKnownLocation();

		if (currentLocation != null) {
			if (placesLocation == null) {
				return true;

			} else {
				try {
					double d = LatLngTool.distance( currentLocation.getLatLng(), placesLocation.getLatLng(), LengthUnit.METER );
					// Uses the full radius even in debug mode, and unlike checkThresholds it never
					// moves the anchor.
					if( d > PlacesManager.INSTANCE.getRadius()){
						isFarEnoughAway = true;
					}
				} catch (Exception e) {
					AndroidUtils.log(IconPaths.DORBENEX_System, "Error calculating distance for Places refresh threshold.", e.toString());
				}	
			}
		}

		return isFarEnoughAway;
	}
	
	
	public static boolean isStillForUserActivityMovement() {
		double d = getMovementDistance_m();
		// Still only for a measured move of 0 to 5 m: 3.2 m is still, while 5.1 m and the -1
		// sentinel are not, so a missing measurement counts as moving.
		boolean isStill = (d == -1d) ? false : (d > 5d) ? false : true;
		
		AndroidUtils.log(IconPaths.DORBENEX_System,
				String.format("SmartLocationService.LocationHistory - distance moved = %s m, isStill: %s", d, isStill));
		
		return isStill;
	}

	
	/**
	 * Moves the weather anchor. The first call with a fix sets it and reports still, and a fix
	 * over 1000 m away reports not still and becomes the anchor. Example: 1200 m away returns
	 * false, and a second call at that fix returns true.
	 */
	public static boolean isStillForWeatherMovement() {
		boolean isStillForWeather = true;
		LocationEntry currentLocation = locationBuffer.getNewestItem();
		
		if (currentLocation == null) {
			AndroidUtils.log(IconPaths.DORBENEX_System, "Checking for weather movement - last location in buffer is null.");
			isStillForWeather = true;
			
		} else if (weatherLocation == null) {
			AndroidUtils.log(IconPaths.DORBENEX_System, "Checking for weather movement - last location recorded for threshold is null.");
			isStillForWeather = true;
			weatherLocation = currentLocation;
			
		} else {		
			try {
				double d = LatLngTool.distance(currentLocation.getLatLng(), weatherLocation.getLatLng(), LengthUnit.METER);
				if( d > 1000){
					isStillForWeather = false;
					weatherLocation = currentLocation;
				} else {
					isStillForWeather = true;
				}
				AndroidUtils.log(IconPaths.DORBENEX_System,
						String.format("SmartLocationService.LocationHistory - distance moved = %s m, isStillForWeather: %s", d, isStillForWeather));
			} catch (Exception e) {
				AndroidUtils.log(IconPaths.DORBENEX_System, "Error calculating the distance for weather movement", e.toString());
				isStillForWeather = true;
			}
		}
		
		return isStillForWeather;
	}
	
	
	/**
	 * Sets the people anchor directly, outside the interval gate; null is ignored.
	 */
	public static void updatePeopleThreshold(LocationEntry locEntry) {
		if (locEntry == null) return;
		peopleLocation = locEntry;
	}
	

	public static void updatePlacesThreshold(LocationEntry locEntry) {
		if (locEntry == null) return;
		placesLocation = locEntry;
	}	
}
