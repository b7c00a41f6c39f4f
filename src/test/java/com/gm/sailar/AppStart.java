/*
 * Starts the app as Android would under Robolectric and reports what it shows. It resolves the
 * launcher activity, grants the requested permissions and drives the services the app starts. It
 * then feeds a GPS fix, waits for the weather and places values, prints the saved-events rows and
 * the smart property values, and renders the window to a PNG. Robolectric only records
 * startService calls, so runServices turns each recorded start into a service instance kept in the
 * services map. tearDown destroys the activity and those services and resets Parse state.
 */
package com.gm.sailar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorbenex.R;
import com.dorbenex.smart.places.PlaceEntry;
import com.dorbenex.smart.weather.WeatherEntry;
import com.dorbenex.zen.core.observableprops.ObservablePropertyManager;
import com.parse.ParseReset;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** The start (README): runs the app the way Android would, prints the screen and the smart values, saves target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SailarApplication.class)
public class AppStart {

	/**
	 * Holds one controller per service class, reused for every later start of that class.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Raised once per start command, so the commands get start ids 1, 2, 3 and so on.
	 */
	private int starts;
	private ActivityController<SavedEventsActivity> screen;

	@After
	public void tearDown() {
		// Runs pause, stop and destroy in lifecycle order; the activity may be null if the test
		// failed before launch.
		if (screen != null) screen.pause().stop().destroy();
		services.values().forEach(ServiceController::destroy);
		ParseReset.reset();
	}

	@Test
	public void start() throws Exception {
		stubserver.StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// The launch intent comes from the manifest, so the assertion checks which activity the
		// manifest declares as launcher.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SavedEventsActivity.class.getName(), launcher.getComponent().getClassName());
		assertTrue(app instanceof SailarApplication);
		screen = Robolectric.buildActivity(SavedEventsActivity.class, launcher).setup();
		SavedEventsActivity activity = screen.get();
		// Lets the start-up work posted at launch run, including the permission request the next
		// line reads.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		// Replays the last permission request as fully granted, in both the shadow and the
		// activity callback, then runs any services started in response.
		PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		shadowOf(app).grantPermissions(asked.requestedPermissions);
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]); // all PERMISSION_GRANTED (0)
		runServices(app);

		// The fix's coordinates can be overridden with the system properties lat and lon, which
		// default to 10.0 and 20.0.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(Double.parseDouble(System.getProperty("lat", "10.0")));
		fix.setLongitude(Double.parseDouble(System.getProperty("lon", "20.0")));
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ObservablePropertyManager op = ((SailarApplication) app).observablePropertyManager;
		// Weather gets the longer wait and places a shorter one after it. Both waits end silently
		// on timeout, so the lines printed below may show null.
		await(app, 20000, () -> op.getValue(R.id.op_SmartWeather_CurLoc_Weather, null) != null);
		await(app, 3000, () -> op.getValue(R.id.op_SmartPlaces, null) != null);

		System.out.println("Screen: " + activity.getTitle());
		TextView none = activity.findViewById(R.id.tv_no_results);
		RecyclerView list = activity.findViewById(R.id.rv_saved_events);
		if (none.getVisibility() == View.VISIBLE) System.out.println("  " + none.getText());
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("  " + ((TextView) row.findViewById(R.id.tv_card_name)).getText() + " - " + ((TextView) row.findViewById(R.id.tv_card_date)).getText());
		}
		WeatherEntry weather = (WeatherEntry) op.getValue(R.id.op_SmartWeather_CurLoc_Weather, null);
		List<String> places = new ArrayList<>();
		// The cast is unchecked. The empty list default keeps the loop from failing when no places
		// value exists.
		for (PlaceEntry place : (List<PlaceEntry>) op.getValue(R.id.op_SmartPlaces, new ArrayList<PlaceEntry>())) places.add(place.getName());
		System.out.println("Location: " + op.getValue(R.id.op_SmartLocation_Location, null));
		System.out.println("Address: " + op.getValue(R.id.op_SmartLocation_Address, null));
		System.out.println("User activity: " + op.getValue(R.id.op_SmartActivity_UserActivity, null));
		System.out.println("Weather: " + (weather == null ? null : weather.getWeatherSummaryAsString()));
		System.out.println("Places: " + places);
		System.out.println("People: " + op.getValue(R.id.op_SmartPeople, null));

		View decor = activity.getWindow().getDecorView();
		// Draws the laid-out window into a bitmap of its size. FileOutputStream fails if the
		// target directory does not exist.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(png.length() > 0);
		System.out.println("Screen saved to " + png.getAbsolutePath());
	}

	/** Runs the app (main looper, started services) until done holds or ms have passed; the values may never come. */
	private void await(Application app, long ms, BooleanSupplier done) throws Exception {
		// Checks done before each round and sleeps 50 ms between rounds, so a condition already
		// true returns at once.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && !done.getAsBoolean(); Thread.sleep(50)) {
			runServices(app);
		}
	}

	/** Creates each service the app started (once: Android keeps one instance) and hands it the start command. */
	@SuppressWarnings("unchecked")
	private void runServices(Application app) throws Exception {
		// Advancing the looper first lets start requests that were posted earlier be issued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// Drains the queued starts. After each start command the looper is idled, so work the
		// command posted can queue further starts, which the same loop then handles.
		for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(start.getComponent().getClassName());
			ServiceController<? extends Service> service = services.get(type);
			// create() runs only for the first start of a class; later starts reuse the instance
			// and only pass the new intent.
			if (service == null) services.put(type, service = Robolectric.buildService(type, start).create());
			service.withIntent(start).startCommand(0, ++starts);
		}
	}
}
