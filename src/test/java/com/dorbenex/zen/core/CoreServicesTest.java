/*
 * Exercises the core application object against the stub HTTP server in four areas: API-key
 * validation, instrumentation counters and their snapshot upload, keeping the SDK id and its
 * notification mails on first start, and the service monitor that starts and stops smart services.
 * Each test uses the shared Robolectric application and a LifecycleHelper, and listeners are
 * registered on the helper through addResource. setUp and tearDown mark every DorbenexService
 * inactive, because enum constants keep their flags for the whole test run. tearDown destroys the
 * helper before stopping core services, and the assertions read the stub's recorded calls by
 * endpoint name.
 */
package com.dorbenex.zen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dorbenex.R;
import com.dorbenex.TestSupport;
import com.dorbenex.smart.activity.SmartActivityService;
import com.dorbenex.smart.location.LocationEntry;
import com.dorbenex.smart.location.SmartLocationService;
import com.dorbenex.smart.people.SmartPeopleService;
import com.dorbenex.smart.places.SmartPlacesService;
import com.dorbenex.smart.weather.SmartWeatherService;
import com.dorbenex.zen.core.localevent.LocalEventsManager;

import constants.SharedConstants;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CoreServicesTest {

	/**
	 * Name of the system key-value store, which is where KEY_API and KEY_SDK_ID are read back
	 * from.
	 */
	private static final String SYSTEM = SharedConstants.DB_KVP.db_kvp_DORBENEX_SYSTEM.name();
	private AppData app;
	private LifecycleHelper h;

	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	@Before
	public void setUp() {
		app = (AppData) RuntimeEnvironment.getApplication();
		h = new LifecycleHelper("test", app);
		resetServices();
	}

	@After
	public void tearDown() {
		h.onDestroy();
		app.stopCoreServices();
		resetServices();
	}

	/**
	 * Walks every enum constant, so a service added later is also reset without changing this
	 * method.
	 */
	static void resetServices() {
		for (DorbenexService s : DorbenexService.values()) {
			s.setActive(false);
		}
	}

	@Test
	public void keyCheckIsRefusedAndEachRunFiresInvalidKeyEvent() throws Exception {
		// Shutting down and awaiting the network executor lets the key check queued by application
		// start-up finish, so its call is already recorded when the stub is queried.
		app.netClient.exec.shutdown();
		assertTrue(app.netClient.exec.awaitTermination(15, TimeUnit.SECONDS));
		assertTrue(StubServer.calls("isapikeyvalid").stream().anyMatch(f -> "YOUR_API_KEY".equals(f.get("apikey"))));
		assertFalse(app.isApiKeyValidated());
		// A refused key is never written to the system store.
		assertNull(app.dbManager.getDB_KVP(SYSTEM).get("KEY_API"));
		PropertiesAndEventsTest.Ev e = new PropertiesAndEventsTest.Ev(R.id.evt_invalid_api_key);
		h.addResource(e);
		// Running the task twice checks that every run fires the invalid-key event, not only the
		// first; each event has a null payload, so after idling the main looper e.got is [null,
		// null].
		ApiKeyCheckTask task = new ApiKeyCheckTask(app);
		task.run();
		task.run();
		PropertiesAndEventsTest.idle();
		assertEquals(Arrays.asList(null, null), e.got);
	}

	@Test
	public void countersShowInDebugStringAndSnapshotIsPostedThenReset() throws Exception {
		// The counters are global and must be cleared first. Two location values plus a
		// three-element people list are expected to give 5 generated signals (2 + 3). The two
		// getLatitude reads on one LocationEntry are expected to count as a single use, and there
		// is one fired event and one store access.
		SDK_Instrumentation.clearAll();
		app.observablePropertyManager.setValue(R.id.op_SmartLocation_Location, "a");
		app.observablePropertyManager.setValue(R.id.op_SmartLocation_Location, "b");
		app.observablePropertyManager.setValue(R.id.op_SmartPeople, Arrays.asList(1, 2, 3));
		LocationEntry loc = new LocationEntry(1, 2, 3, 4, 5, 6, 7);
		loc.getLatitude();
		loc.getLatitude();
		LocalEventsManager.fireEvent(app, R.id.evt_payload_set, null, null);
		app.dbManager.getDB_KVP(SYSTEM);
		String s = SDK_Instrumentation.debugString();
		for (String part : new String[] {"DB_Used_Count_Map:1", "LE_Generated_Count_Map:1", "OP_Signals_Generated_Count_Map:5",
				"OP_Signals_Used_Count_Map:1", "LocationSignals \tGEND:14\t USED:1", "PeopleSignals  \tGEND:21\t USED:0"}) {
			assertTrue(s, s.contains(part));
		}
		// The snapshot task posts the counters and then resets them, which the final debugString
		// check confirms with zeros.
		new InstrumentationSnapshotTask(app).run();
		JSONObject p = null;
		// The stub may hold snapshots from other application instances; the last one whose uid_sdk
		// matches this SDK id is kept, and p stays null if none matches.
		for (Map<String, String> f : StubServer.calls("android_sdk_snapshot")) {
			JSONObject j = new JSONObject(f.get("payload"));
			if (AppData.getSdkId().equals(j.optString("uid_sdk"))) {
				p = j;
			}
		}
		assertEquals(2, p.getInt("op_signal_generated_smartlocation"));
		assertEquals(3, p.getInt("op_signal_generated_smartpeople"));
		assertEquals(1, p.getInt("op_signal_used_smartlocation"));
		assertEquals(1, p.getInt("le_all_generated"));
		assertEquals("com.gm.sailar", p.getString("uid_package_name"));
		s = SDK_Instrumentation.debugString();
		assertTrue(s, s.contains("OP_Signals_Generated_Count_Map:0") && s.contains("LE_Generated_Count_Map:0") && s.contains("LocationSignals \tGEND:0\t USED:0"));
	}

	@Test
	public void firstStartKeepsNewSdkIdAndMailsBothAddressesSecondStartNothing() throws Exception {
		String id = AppData.getSdkId();
		assertNotNull(id);
		assertEquals(id, app.dbManager.getDB_KVP(SYSTEM).get("KEY_SDK_ID"));
		// Mails go out asynchronously, so the test polls until both recipients have been recorded.
		TestSupport.await(() -> mails(id).size() == 2);
		assertEquals(new HashSet<>(Arrays.asList("contact@sdk-vendor.example", "developer@sdk-vendor.example")), new HashSet<>(mails(id)));
		int checks = StubServer.calls("isapikeyvalid").size();
		// A second application attached to the same base context shares storage with the first, so
		// its onCreate must reuse the stored id rather than create a new one.
		AppData second = new AppData() {
			{
				attachBaseContext(app.getBaseContext());
			}
		};
		second.onCreate();
		assertEquals(id, AppData.getSdkId());
		// A new key check shows that the second start did its network work; the extra sleep gives
		// any late mail time to arrive before the test checks that no third mail exists.
		TestSupport.await(() -> StubServer.calls("isapikeyvalid").size() > checks);
		Thread.sleep(500);
		assertEquals(2, mails(id).size());
		// tearDown only stops the first application, so the second one's network client is shut
		// down here.
		second.netClient.shutdown();
	}

	/**
	 * Keeps only mails whose body starts with the app id line and names this SDK id, so mails for
	 * other ids in the stub's log are ignored; malformed JSON fails the test.
	 */
	static List<String> mails(String id) {
		List<String> to = new ArrayList<>();
		try {
			for (Map<String, String> f : StubServer.calls("sendemail")) {
				JSONObject j = new JSONObject(f.get("email"));
				String body = j.getString("body");
				if (body.startsWith("App ID: com.gm.sailar\n") && body.contains("SDK ID: " + id)) {
					to.add(j.getString("to"));
				}
			}
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
		return to;
	}

	@Test
	public void monitorStartsActiveServicesWithListenersAndStopsAllWhenNoneLeft() throws Exception {
		// Listeners exist for location, weather and activity. PEOPLE is requested without a
		// listener, and activity has a listener but is not requested, so only the location and
		// weather services are expected to start.
		h.addResource(new PropertiesAndEventsTest.Rec(R.id.op_SmartLocation_Address), new PropertiesAndEventsTest.Rec(R.id.op_SmartWeather_CurLoc_Weather),
				new PropertiesAndEventsTest.Rec(R.id.op_SmartActivity_UserActivity));
		app.startSmartServices(null, false, DorbenexService.LOCATION, DorbenexService.WEATHER, DorbenexService.PEOPLE);
		// The start is posted to the main looper, so it only happens after the looper advances.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		ShadowApplication sa = shadowOf(app);
		assertEquals(SmartLocationService.class.getName(), sa.getNextStartedService().getComponent().getClassName());
		assertEquals(SmartWeatherService.class.getName(), sa.getNextStartedService().getComponent().getClassName());
		assertNull(sa.getNextStartedService());
		// coreExecutor is private, so reflection is used to check that it exists while services
		// run and is cleared once they stop.
		Field core = AppData.class.getDeclaredField("coreExecutor");
		core.setAccessible(true);
		assertNotNull(core.get(app));
		// Destroying the helper removes every listener. The monitor then finds no service in use,
		// stops all five service classes and drops the core executor.
		h.onDestroy();
		new ServiceMonitorTask(app).run();
		List<String> stopped = new ArrayList<>();
		for (Intent i; (i = sa.getNextStoppedService()) != null; ) {
			stopped.add(i.getComponent().getClassName());
		}
		assertEquals(new HashSet<>(Arrays.asList(SmartLocationService.class.getName(), SmartActivityService.class.getName(), SmartWeatherService.class.getName(),
				SmartPlacesService.class.getName(), SmartPeopleService.class.getName())), new HashSet<>(stopped));
		assertNull(core.get(app));
	}
}
