/*
 * Reverse-geocodes one location on a background thread, publishes the first address found as the
 * service's address property, then persists the service state. Only the first location passed to
 * execute is read.
 */
package com.dorbenex.smart.location;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import com.dorbenex.R;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

class GeocodeTask  extends AsyncTask<Location, Void, Void> {

	final SmartLocationService service;

	GeocodeTask(SmartLocationService service) {
		this.service = service;
	}
	
	@Override
	protected Void doInBackground(Location... params)
	{
		try
		{
			Geocoder coder = new Geocoder(service);
			// Takes the first non-null of up to three results. An empty or null (no matches) result
			// leaves the stored address unchanged.
			List<Address> addresses = coder.getFromLocation( params[0].getLatitude(), params[0].getLongitude(), 3 );
			for ( Address currentAddress : addresses != null ? addresses : Collections.<Address>emptyList() )
			{
				if (currentAddress != null)
				{
					service.getObservablePropertyManager().setValue(R.id.op_SmartLocation_Address, new AddressEntry(currentAddress));
					// Saving straight after setting keeps the stored address in step with the
					// published one.
					service.saveStateToDb();
					break;
				}
			}

		} catch (IOException e) {
			// A geocoder I/O failure is only logged; the previous address stays.
			AndroidUtils.logErr(IconPaths.DORBENEX_SmartLocation, "SmartLocationService - Geocoding error", e);
		}

		return null;
	}
}
