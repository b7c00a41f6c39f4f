/*
 * Runs SmartLocationService under Robolectric with a shadowed Geocoder and simulated GPS fixes. It
 * checks what each fix publishes to the observable properties, fires as places and people movement
 * events, saves to the key-value store and starts as the weather service. fix() feeds a location
 * through the shadow LocationManager, and startedServices() drains the started-service queue, so
 * each check sees only the intents since the last drain. A second service, built after the
 * properties are cleared, must restore the saved location and address. GeocoderShadow switches
 * between a fixed answer, an IOException and a null result through static fields.
 */
package com.dorbenex.smart.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbenex.R;
import com.dorbenex.TestSupport;
import com.dorbenex.smart.weather.SmartWeatherService;
import com.dorbenex.zen.core.AppData;
import com.dorbenex.zen.core.LifecycleHelper;
import com.dorbenex.zen.core.db.DbKVP;
import com.dorbenex.zen.core.localevent.LocalEventsListener;

import constants.SharedConstants;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartLocationServiceTest.GeocoderShadow.class)
public class SmartLocationServiceTest {

	/**
	 * Every service built is kept here so tearDown can destroy it; a test that destroys one early
	 * removes it from the list first.
	 */
	private final List<ServiceController<SmartLocationService>> services = new ArrayList<>();
	private AppData app;
	private LifecycleHelper helper;
	/**
	 * Fix timestamps in epoch milliseconds; fix() adds 2000 before each use, so consecutive fixes
	 * are 2 s apart and never share a time.
	 */
	private long time = 1_700_000_000_000L;

	@Before
	public void setUp() {
		StubServer.start();
		app = (AppData) RuntimeEnvironment.getApplication();
		// Owns the movement listeners that listen() registers; helper.onDestroy releases them in
		// tearDown.
		helper = new LifecycleHelper("test", app);
	}

	@After
	public void tearDown() {
		shadowOf(Looper.getMainLooper()).idle();	// onConnected releases the static start lock
		for (ServiceController<SmartLocationService> s : services) s.destroy();
		helper.onDestroy();
	}

	@Test
	public void fixesPublishLocationAddressMovementSaveAndRestore() throws Exception {
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "1 Test Street");
		address.setLocality("Testville");
		GeocoderShadow.answer = Collections.singletonList(address);
		// Both lists fill with the LocationEntry payloads of the movement events, in firing order.
		List<Object> places = listen(R.id.evt_places_movement), people = listen(R.id.evt_people_movement);

		start();
		shadowOf(Looper.getMainLooper()).idle();
		// No fix has arrived yet, and high accuracy is expected to be published as false.
		assertEquals(false, op(R.id.op_SmartLocation_HighAccuracy));
		fix(41.0, 12.0);
		// The address comes from a background geocode, so it is awaited instead of checked after
		// idle.
		TestSupport.await(() -> op(R.id.op_SmartLocation_Address) != null);
		assertEquals("1 Test Street", ((AddressEntry) op(R.id.op_SmartLocation_Address)).getAddressLines().get(0));
		fix(41.0001, 12.0);	// 11 m: below the people and places thresholds
		// Drains the intents from the fixes so far, so the next call sees only those caused by the
		// 2 km fix.
		startedServices();
		fix(41.018, 12.0);	// 2 km: trips both, and weather (> 1 km) with an address known
		assertTrue(startedServices().contains(SmartWeatherService.class.getName()));
		// This fix is about 11 m from the previous one, so weather must not start again.
		fix(41.0181, 12.0);
		assertFalse(startedServices().contains(SmartWeatherService.class.getName()));
		assertEquals(41.0181, ((LocationEntry) op(R.id.op_SmartLocation_Location)).getLatitude(), 1e-9);
		// Expected pattern: the first fix fires both events, the 11 m fix does not, and the 2 km
		// fix does; the last 11 m fix, still 2 km from 41.0, fires neither, so the reference point
		// moved with the 2 km fix.
		assertEquals(Arrays.asList(41.0, 41.018), latitudes(places));
		assertEquals(Arrays.asList(41.0, 41.018), latitudes(people));
		assertTrue(db().get("address").contains("1 Test Street"));
		assertEquals(41.0181, LocationEntry.fromJSONString(db().get("location")).getLatitude(), 1e-9);

		services.remove(0).destroy();
		app.observablePropertyManager.clearValue(R.id.op_SmartLocation_Location);
		app.observablePropertyManager.clearValue(R.id.op_SmartLocation_Address);
		start();
		// No idle before these checks: the new service is expected to publish the saved location
		// and address during create and startCommand.
		assertEquals(41.0181, ((LocationEntry) op(R.id.op_SmartLocation_Location)).getLatitude(), 1e-9);
		assertEquals("Testville", ((AddressEntry) op(R.id.op_SmartLocation_Address)).getLocality());
	}

	@Test
	public void geocoderFailureKeepsLocationWithoutAddressAndRetriesEachFix() throws Exception {
		// A null answer makes the shadow throw IOException; the call counter is static, so it is
		// reset here.
		GeocoderShadow.answer = null;
		GeocoderShadow.calls = 0;
		start();
		shadowOf(Looper.getMainLooper()).idle();
		startedServices();
		fix(42.0, 13.0);
		fix(42.00001, 13.0);	// 1 m, but still no address
		// Each fix retries the geocode, so two fixes mean two calls even though the second moved
		// only about 1 m.
		TestSupport.await(() -> GeocoderShadow.calls == 2);
		assertNull(op(R.id.op_SmartLocation_Address));
		assertNull(db().get("address"));
		assertEquals(42.00001, LocationEntry.fromJSONString(db().get("location")).getLatitude(), 1e-9);
		// The weather service is expected to start once per fix here, even for the 1 m move.
		assertEquals(2, Collections.frequency(startedServices(), SmartWeatherService.class.getName()));

		GeocoderShadow.noMatches = true;
		try {
			// Runs one geocode directly on an empty GPS location and blocks on get(); a null
			// geocoder result must neither throw nor publish an address, and the finally block
			// restores the flag.
			new GeocodeTask(services.get(0).get()).execute(new Location(LocationManager.GPS_PROVIDER)).get();	// no crash
		} finally {
			GeocoderShadow.noMatches = false;
		}
		assertNull(op(R.id.op_SmartLocation_Address));
	}

	private void start() {
		services.add(Robolectric.buildService(SmartLocationService.class).create().startCommand(0, 1));
	}

	private void fix(double lat, double lon) throws Exception {
		// Zeroing this static timestamp before each fix keeps the window from holding the fix
		// back, so every simulated location is processed.
		Field window = LocationHistory.class.getDeclaredField("lastCheckMillis");	// 20 s wall-clock window
		window.setAccessible(true);
		window.setLong(null, 0);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(time += 2000);
		// The elapsed-realtime value is the same time converted from milliseconds to nanoseconds.
		l.setElapsedRealtimeNanos(time * 1000000L);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<Double> latitudes(List<Object> entries) {
		List<Double> l = new ArrayList<>();
		for (Object e : entries) l.add(((LocationEntry) e).getLatitude());
		return l;
	}

	private Object op(int id) {
		return app.observablePropertyManager.getValue(id, null);
	}

	private DbKVP db() {
		return app.dbManager.getDB_KVP(SharedConstants.DB_KVP.db_kvp_SmartServicesState.name());
	}

	private List<String> startedServices() {
		List<String> names = new ArrayList<>();
		// Returns class names in start order and empties the shadow's queue; repeats are kept,
		// which the frequency check depends on.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) names.add(i.getComponent().getClassName());
		return names;
	}

	private List<Object> listen(int eventId) {
		List<Object> got = new ArrayList<>();
		helper.addResource(new LocalEventsListener(eventId, null) {
			@Override
			public void onReceive(String categoryId, Object payload) {
				got.add(payload);
			}
		});
		return got;
	}

	@Implements(Geocoder.class)
	public static class GeocoderShadow {
		/**
		 * These are static because Robolectric creates shadow instances itself; tests set them
		 * before the service geocodes.
		 */
		static List<Address> answer;	// null: the geocoder service fails
		static volatile boolean noMatches;	// answers null, as the real geocoder may when nothing matches
		static volatile int calls;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) throws IOException {
			// Counts every call, including those that return null or throw.
			calls++;
			if (noMatches) return null;
			if (answer == null) throw new IOException("no geocoder");
			return answer;
		}
	}
}
