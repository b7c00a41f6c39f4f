/*
 * Tests SmartPeopleService with the shared LocationHistory buffer and the stub server. The first
 * test starts a service and counts its refreshes as local events arrive, checking that activity
 * events cause a refresh only after the user has moved away from the threshold point. The second
 * test calls the smartpeople web method directly for several user tokens at chosen latitudes, so
 * each call sees the users registered by earlier calls. It then checks what the callback
 * publishes, what it saves and what a restarted service restores.
 */
package com.dorbenex.smart.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import adapters.geonames.PersonAdapterList;

import android.util.Base64;

import com.dorbenex.R;
import com.dorbenex.TestSupport;
import com.dorbenex.rpcconnect.WebmethodsStub;
import com.dorbenex.smart.location.LocationEntry;
import com.dorbenex.smart.location.LocationHistory;
import com.dorbenex.zen.core.AppData;
import com.dorbenex.zen.core.localevent.LocalEventsManager;

import constants.SharedConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SmartPeopleServiceTest {

	/**
	 * D300 is 300 m as degrees of latitude, since one degree is about 111,195 m on a 6,371 km
	 * sphere; lat + D300 at the same LON is therefore 300 m north.
	 */
	static final double LON = -30.25, D300 = 300 / 111195d;
	final List<ServiceController<SmartPeopleService>> services = new ArrayList<>();

	@Before
	public void setUp() {
		StubServer.start();
	}

	@After
	public void tearDown() {
		for (ServiceController<SmartPeopleService> c : services)
			c.destroy();
	}

	@Test
	public void startedServiceLoadsSchedulesListensAndIsRefusedForTheKey() throws Exception {
		LocationEntry here = loc(14.5);
		LocationHistory.addToLocationBuffer(here);
		// Sets the people threshold point here, so activity events refresh only after the move
		// made below.
		LocationHistory.updatePeopleThreshold(here);
		PeopleManager.INSTANCE.setUserToken("dee");
		// Baseline request count; no refresh in this test is expected to add a smartpeople call.
		int sent = StubServer.calls("smartpeople").size();
		SmartPeopleService s = service(true);
		assertTrue(SmartPeopleService.isRunning());
		TestSupport.await(() -> s.refreshCount == 1); // the scheduled refresh, 5 s after start
		// Same location as the threshold point, so this event must not raise refreshCount.
		fire(s, R.id.evt_ActivityHistory_added_activity); // not moved: no refresh
		fire(s, R.id.evt_people_movement);
		fire(s, R.id.evt_payload_set);
		TestSupport.await(() -> s.refreshCount >= 3);
		LocationHistory.addToLocationBuffer(loc(14.5 + D300));
		fire(s, R.id.evt_ActivityHistory_added_activity); // moved: refresh, anchor moves
		// A second activity event at the same spot: the threshold point moved with the first one,
		// so refreshCount must stay at 4.
		fire(s, R.id.evt_ActivityHistory_added_activity);
		TestSupport.await(() -> s.refreshCount >= 4);
		// Gives any extra refresh time to happen before the exact count is checked.
		Thread.sleep(300);
		assertEquals(4, s.refreshCount);
		assertEquals(sent, StubServer.calls("smartpeople").size());
		// setDataPayload is expected to throw IllegalStateException in this state.
		assertThrows(IllegalStateException.class, () -> PeopleManager.INSTANCE.setDataPayload("{}"));
	}

	@Test
	public void usersInRangeSeeEachOtherAndTheListIsSavedAndRestored() throws Exception {
		double lat = 12.5;
		// Created but not started; the callbacks below receive it for their context.
		SmartPeopleService s = service(false);
		AppData app = s.getAppData();
		call(s, "ann", lat, "walking", "{\"n\":1}");
		// ann is the only user so far, so nobody is in range and nothing is published.
		assertNull(people(app));
		call(s, "bob", lat + D300, "still", "{\"n\":2}");
		assertPerson(app, "ann", lat, "walking", "{\"n\":1}");
		List<PersonEntry> before = people(app);
		// 0.18 degrees of latitude is about 20 km.
		call(s, "cy", lat + 0.18, "driving", ""); // 20 km away: nobody in range
		// An answer with nobody in range leaves the published list as the same instance.
		assertSame(before, people(app));
		// ann asks again and now sees bob, 300 m away.
		call(s, "ann", lat, "walking", "{\"n\":1}");
		assertPerson(app, "bob", lat + D300, "still", "{\"n\":2}");
		assertTrue(app.dbManager.getDB_KVP(SharedConstants.DB_KVP.db_kvp_SmartServicesState.name()).get("smart_people").contains("\"bob\""));
		// Clearing the property first means the started service below can only show bob by
		// restoring the saved list.
		app.observablePropertyManager.setValue(R.id.op_SmartPeople, null);
		services.remove(0).destroy();
		service(true);
		assertPerson(app, "bob", lat + D300, "still", "{\"n\":2}");
	}

	/**
	 * Builds and creates a service, runs startCommand only when asked, and records it for
	 * tearDown.
	 */
	SmartPeopleService service(boolean start) {
		ServiceController<SmartPeopleService> c = Robolectric.buildService(SmartPeopleService.class).create();
		if (start)
			c.startCommand(0, 1);
		services.add(c);
		return c.get();
	}

	static LocationEntry loc(double lat) {
		return new LocationEntry(5f, 0d, 0f, lat, LON, 0f, System.currentTimeMillis());
	}

	static void fire(SmartPeopleService s, int eventId) {
		LocalEventsManager.fireEvent(s, eventId, "test", null);
	}

	@SuppressWarnings("unchecked")
	static List<PersonEntry> people(AppData app) {
		return (List<PersonEntry>) app.observablePropertyManager.getValue(R.id.op_SmartPeople, null);
	}

	/** The user of this device (token, here at lat) asks for the people near it, behind the licence check. */
	static void call(SmartPeopleService s, String token, double lat, String activity, String payload) throws Exception {
		// Buffers the caller's location first; the request also sends lat and LON itself.
		LocationHistory.addToLocationBuffer(loc(lat));
		AppData app = s.getAppData();
		AtomicBoolean done = new AtomicBoolean();
		// The payload is sent Base64-encoded from its platform bytes, and the coordinates as
		// decimal strings.
		WebmethodsStub.smartpeople("", token, "android", app.getApiKey(), app.getPackageName(),
				Base64.encodeToString(payload.getBytes(), Base64.DEFAULT), String.valueOf(lat), String.valueOf(LON),
				activity, "8000", app.netClient, new PeopleRefreshCallback(s, app) {
					@Override
					public void error_inBGT(Exception e) {
						// done is set after the callback's own handling, so the await returns once
						// the result is published or the error is handled.
						super.error_inBGT(e);
						done.set(true);
					}

					@Override
					public void ok_inBGT(PersonAdapterList pl) {
						super.ok_inBGT(pl);
						done.set(true);
					}
				});
		TestSupport.await(done::get);
	}

	static void assertPerson(AppData app, String token, double lat, String activity, String payload) {
		List<PersonEntry> l = people(app);
		assertEquals(1, l.size());
		PersonEntry p = l.get(0);
		assertEquals(token, p.getUserToken());
		assertEquals(lat, p.getLatitude(), 1e-9);
		assertEquals(LON, p.getLongitude(), 1e-9);
		assertEquals(activity, p.getActivityString());
		assertEquals(payload, p.getDataPayload());
		// Distance in metres within 2 m, since the two users are D300 apart along a meridian.
		assertEquals(300, p.getDistanceFromUser(), 2);
	}
}
