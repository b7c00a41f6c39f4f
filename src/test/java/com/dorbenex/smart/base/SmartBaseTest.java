/*
 * Drives the four smart base owners (compat and plain activities and fragments) through
 * Robolectric and checks that each one attaches listeners for every property in OPS, passes values
 * to its hooks, shows the invalid-key toast and detaches on destroy. Each test owner records its
 * hook calls in a got map keyed by property id, and checkDefaults compares that map with the
 * values it writes to the application's ObservablePropertyManager. Two more tests use CompatAct to
 * check the permission request flow and which services start once location permissions are
 * granted. Posted main-looper work only runs when pass() advances the paused looper, so assertions
 * come after a pass.
 */
package com.dorbenex.smart.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.dorbenex.R;
import com.dorbenex.smart.activity.ActivityEntry;
import com.dorbenex.smart.activity.SmartActivityService;
import com.dorbenex.smart.location.AddressEntry;
import com.dorbenex.smart.location.LocationEntry;
import com.dorbenex.smart.location.SmartLocationService;
import com.dorbenex.smart.people.PersonEntry;
import com.dorbenex.smart.people.SmartPeopleService;
import com.dorbenex.smart.places.PlaceEntry;
import com.dorbenex.smart.places.SmartPlacesService;
import com.dorbenex.smart.weather.SmartWeatherService;
import com.dorbenex.smart.weather.WeatherEntry;
import com.dorbenex.zen.core.AppData;
import com.dorbenex.zen.core.localevent.LocalEventsManager;
import com.dorbenex.zen.core.observableprops.ObservablePropertyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SmartBaseTest {

	/**
	 * The two location permissions that startSmartServices asks for and that requestPermissions is
	 * tested with.
	 */
	static final String COARSE = "android.permission.ACCESS_COARSE_LOCATION", FINE = "android.permission.ACCESS_FINE_LOCATION";
	static final int HA = R.id.op_SmartLocation_HighAccuracy;
	/**
	 * Order matters: checkDefaults pairs OPS[i] with vals[i], and the hooks store under
	 * OPS[index], so OPS[3] must stay HA for smartIsHighAccuracy to line up with its sample.
	 */
	static final int[] OPS = {R.id.op_SmartActivity_UserActivity, R.id.op_SmartLocation_Address, R.id.op_SmartLocation_Location, HA,
			R.id.op_SmartWeather_CurLoc_Weather, R.id.op_SmartPlaces, R.id.op_SmartPeople};

	/** Hook calls of a test owner, by OP id; "perm" holds the last smartPermissionChange. */
	public static class CompatAct extends SmartCompatActivity {
		/**
		 * Keys are property ids or "perm"; a hook that never fires leaves its key absent, so get
		 * returns null for it.
		 */
		final Map<Object, Object> got = new HashMap<>();
		@Override protected void smartActivityChange(ActivityEntry v) { got.put(OPS[0], v); }
		@Override protected void smartAddressChange(AddressEntry v) { got.put(OPS[1], v); }
		@Override protected void smartLatLngChange(LocationEntry v) { got.put(OPS[2], v); }
		@Override protected void smartIsHighAccuracy(boolean v) { got.put(HA, v); }
		@Override protected void smartWeatherChange(WeatherEntry v) { got.put(OPS[4], v); }
		@Override protected void smartPlacesChange(List<PlaceEntry> v) { got.put(OPS[5], v); }
		@Override protected void smartPeopleChange(List<PersonEntry> v) { got.put(OPS[6], v); }
		/**
		 * Stored as [requestCode, granted, denied], which
		 * requestPermissionsReportsGrantedAndDenied compares as whole lists.
		 */
		@Override protected void smartPermissionChange(int c, List<String> a, List<String> d) { got.put("perm", Arrays.asList(c, a, d)); }
	}

	/**
	 * Plain-activity owner; it does not override smartPermissionChange, so only the property hooks
	 * are recorded.
	 */
	public static class Act extends SmartActivity {
		final Map<Object, Object> got = new HashMap<>();
		@Override protected void smartActivityChange(ActivityEntry v) { got.put(OPS[0], v); }
		@Override protected void smartAddressChange(AddressEntry v) { got.put(OPS[1], v); }
		@Override protected void smartLatLngChange(LocationEntry v) { got.put(OPS[2], v); }
		@Override protected void smartIsHighAccuracy(boolean v) { got.put(HA, v); }
		@Override protected void smartWeatherChange(WeatherEntry v) { got.put(OPS[4], v); }
		@Override protected void smartPlacesChange(List<PlaceEntry> v) { got.put(OPS[5], v); }
		@Override protected void smartPeopleChange(List<PersonEntry> v) { got.put(OPS[6], v); }
	}

	public static class CompatFrag extends SmartCompatFragment {
		final Map<Object, Object> got = new HashMap<>();
		@Override protected void smartActivityChange(ActivityEntry v) { got.put(OPS[0], v); }
		@Override protected void smartAddressChange(AddressEntry v) { got.put(OPS[1], v); }
		@Override protected void smartLatLngChange(LocationEntry v) { got.put(OPS[2], v); }
		@Override protected void smartIsHighAccuracy(boolean v) { got.put(HA, v); }
		@Override protected void smartWeatherChange(WeatherEntry v) { got.put(OPS[4], v); }
		@Override protected void smartPlacesChange(List<PlaceEntry> v) { got.put(OPS[5], v); }
		@Override protected void smartPeopleChange(List<PersonEntry> v) { got.put(OPS[6], v); }
	}

	public static class Frag extends SmartFragment {
		final Map<Object, Object> got = new HashMap<>();
		@Override protected void smartActivityChange(ActivityEntry v) { got.put(OPS[0], v); }
		@Override protected void smartAddressChange(AddressEntry v) { got.put(OPS[1], v); }
		@Override protected void smartLatLngChange(LocationEntry v) { got.put(OPS[2], v); }
		@Override protected void smartIsHighAccuracy(boolean v) { got.put(HA, v); }
		@Override protected void smartWeatherChange(WeatherEntry v) { got.put(OPS[4], v); }
		@Override protected void smartPlacesChange(List<PlaceEntry> v) { got.put(OPS[5], v); }
		@Override protected void smartPeopleChange(List<PersonEntry> v) { got.put(OPS[6], v); }
	}

	@Before
	public void setUp() {
		StubServer.start();
	}

	static AppData app() {
		return (AppData) RuntimeEnvironment.getApplication();
	}

	static void pass() {
		// Advances the paused main looper by 1 ms of virtual time, so posted listener attachments,
		// hook calls and toasts run before the next assertion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
	}

	static void fireInvalidKey() {
		// Clearing shown toasts first lets the caller check both the latest text and a count of
		// zero after detaching.
		ShadowToast.reset();
		LocalEventsManager.fireEvent(app(), R.id.evt_invalid_api_key, null, null);
		pass();
	}

	/** Per owner: defaults attached after one pass, values and clears reach the hooks (null high accuracy skipped), key toast, destroy detaches. */
	static void checkDefaults(Map<Object, Object> got, ActivityController<?> host) {
		ObservablePropertyManager m = app().observablePropertyManager;
		// Listener attachment is expected only after one pass, so the check cannot come straight
		// after setup.
		pass();
		for (int op : OPS) assertTrue(m.areListenersAttached(op));
		// One sample per property in OPS order; Boolean.TRUE is the sample for HA, and the two
		// empty lists still count as values.
		Object[] vals = {new ActivityEntry(3, 80, 1L), new AddressEntry(new Address(Locale.US)), new LocationEntry(5f, 0, 0, 1.5, 2.5, 0, 1L),
				Boolean.TRUE, new WeatherEntry(null, null, null, null, null) {}, new ArrayList<PlaceEntry>(), new ArrayList<PersonEntry>()};
		for (int i = 0; i < OPS.length; i++) m.setValue(OPS[i], vals[i]);
		pass();
		for (int i = 0; i < OPS.length; i++) assertEquals(vals[i], got.get(OPS[i]));
		// Clearing with null must reach every hook as null, except high accuracy, where the null
		// is skipped and the hook keeps TRUE, as the next check expects.
		for (int op : OPS) m.setValue(op, null);
		pass();
		for (int op : OPS) assertEquals(op == HA ? Boolean.TRUE : null, got.get(op));
		fireInvalidKey();
		assertEquals("Invalid API Key", ShadowToast.getTextOfLatestToast());
		// Destroying the host ends the owner (a fragment goes with its activity), after which no
		// listener may stay attached and the invalid-key event must show no toast.
		host.pause().stop().destroy();
		for (int op : OPS) assertFalse(m.areListenersAttached(op));
		fireInvalidKey();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void compatActivityDefaultListenersAndToasts() {
		// setup() runs the activity through create, start and resume, so the owner is live before
		// the toast helpers are used.
		ActivityController<CompatAct> c = Robolectric.buildActivity(CompatAct.class).setup();
		CompatAct a = c.get();
		a.showToastLong(R.string.app_name);
		// showToastLong takes a resource id and must resolve it to the app_name text;
		// showToastShort takes a plain string.
		assertEquals("Sailar", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		a.showToastShort("short");
		assertEquals("short", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
		checkDefaults(a.got, c);
	}

	@Test
	public void activityDefaultListeners() {
		ActivityController<Act> c = Robolectric.buildActivity(Act.class).setup();
		checkDefaults(c.get().got, c);
	}

	@Test
	public void compatFragmentDefaultListeners() {
		ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
		CompatFrag f = new CompatFrag();
		// commitNow attaches the fragment synchronously, so its lifecycle has started before
		// checkDefaults looks for listeners.
		c.get().getSupportFragmentManager().beginTransaction().add(f, "f").commitNow();
		checkDefaults(f.got, c);
	}

	@Test
	public void fragmentDefaultListeners() {
		ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
		Frag f = new Frag();
		// Same flow as the compat case, but through the platform fragment manager that Frag needs.
		c.get().getFragmentManager().beginTransaction().add(f, "f").commitNow();
		checkDefaults(f.got, c);
	}

	/** Permissions asked with 236, and once granted the monitor starts every active service that has listeners. */
	@Test
	public void startSmartServicesAsksThenStartsServices() {
		ActivityController<CompatAct> c = Robolectric.buildActivity(CompatAct.class).setup();
		CompatAct a = c.get();
		// Lets the default listeners attach, since the services started later are those that have
		// listeners.
		pass();
		a.startSmartServices(true);
		PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
		// The test expects request code 236, with both location permissions in a single request in
		// any order.
		assertEquals(236, req.requestCode);
		assertEquals(new HashSet<>(Arrays.asList(COARSE, FINE)), new HashSet<>(Arrays.asList(req.requestedPermissions)));
		// No service may start before the permission answer arrives.
		assertNull(shadowOf(app()).peekNextStartedService());
		shadowOf(app()).grantPermissions(COARSE, FINE);
		// 0 is PERMISSION_GRANTED for both entries, and the result carries the same request code
		// as the request.
		a.onRequestPermissionsResult(236, req.requestedPermissions, new int[] {0, 0});
		pass();
		Set<String> started = new HashSet<>();
		// Drains every started-service intent; the set expects each of the five services by class
		// name and ignores repeats.
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;) started.add(i.getComponent().getClassName());
		assertEquals(new HashSet<>(Arrays.asList(SmartLocationService.class.getName(), SmartActivityService.class.getName(),
				SmartWeatherService.class.getName(), SmartPlacesService.class.getName(), SmartPeopleService.class.getName())), started);
		c.pause().stop().destroy();
		app().startSmartServices(); // no listener left: the monitor shuts the core services down
		pass();
	}

	/** requestPermissions reports granted/denied at once, or after the system answer when forced and something is denied. */
	@Test
	public void requestPermissionsReportsGrantedAndDenied() {
		ActivityController<CompatAct> c = Robolectric.buildActivity(CompatAct.class).setup();
		CompatAct a = c.get();
		// Only COARSE is granted, so the calls below see one granted and one denied permission
		// until FINE is granted later.
		shadowOf(app()).grantPermissions(COARSE);
		// Not forced: the result goes to smartPermissionChange at once and no system request is
		// made, even though FINE is denied.
		a.requestPermissions(7, false, COARSE, FINE);
		assertEquals(Arrays.asList(7, Arrays.asList(COARSE), Arrays.asList(FINE)), a.got.get("perm"));
		assertNull(shadowOf(a).getLastRequestedPermission());
		// Forced with FINE denied: nothing is reported yet, so "perm" still holds code 7, and a
		// system request with code 8 lists the permissions in the order given.
		a.requestPermissions(8, true, COARSE, FINE);
		assertEquals(7, ((List<?>) a.got.get("perm")).get(0));
		PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
		assertEquals(8, req.requestCode);
		assertEquals(Arrays.asList(COARSE, FINE), Arrays.asList(req.requestedPermissions));
		// -1 is PERMISSION_DENIED, so the answer is reported under code 8 as granted [COARSE] and
		// denied [FINE].
		a.onRequestPermissionsResult(8, req.requestedPermissions, new int[] {0, -1});
		assertEquals(Arrays.asList(8, Arrays.asList(COARSE), Arrays.asList(FINE)), a.got.get("perm"));
		shadowOf(app()).grantPermissions(FINE);
		// With both permissions granted, even a forced call reports at once, with an empty denied
		// list.
		a.requestPermissions(9, true, COARSE, FINE);
		assertEquals(Arrays.asList(9, Arrays.asList(COARSE, FINE), Arrays.asList()), a.got.get("perm"));
		c.pause().stop().destroy();
	}
}
