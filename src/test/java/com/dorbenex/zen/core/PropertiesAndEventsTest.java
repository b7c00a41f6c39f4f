/*
 * Checks how observable properties and local events reach listeners, and what
 * LifecycleHelper.onDestroy does. Values and events only reach listeners once the main looper is
 * idled, and a listener attached late gets the current value. onDestroy detaches listeners and
 * shuts down registered Shutdownable and executor resources. A further test covers image download
 * into the POP key-value store, with delivery to both an image listener and a JSON listener, and
 * one covers replace-on-add in the key-value store. Rec and Ev record every delivery in order, so
 * tests can compare whole sequences, nulls included.
 */
package com.dorbenex.zen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.dorbenex.R;
import com.dorbenex.TestSupport;
import com.dorbenex.zen.core.db.DbKVP;
import com.dorbenex.zen.core.localevent.LocalEventsListener;
import com.dorbenex.zen.core.localevent.LocalEventsManager;
import com.dorbenex.zen.core.observableprops.ObservablePropertyListener;
import com.dorbenex.zen.core.observableprops.ObservablePropertyManager;
import com.dorbenex.zen.core.observableprops.PersistentImageListener;
import com.dorbenex.zen.core.observableprops.PersistentObservablePropertyListener;

import constants.SharedConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import zen.rpc.json.me.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class PropertiesAndEventsTest {

	/**
	 * Records each delivered value for its property in arrival order, nulls included;
	 * CoreServicesTest reuses it.
	 */
	static class Rec extends ObservablePropertyListener {
		final List<Object> got = new ArrayList<>();
		Rec(int id) { super(id, "rec"); }
		@Override public void onChange(int p, Object v) { got.add(v); }
	}

	/**
	 * Keeps each event's category and payload in two parallel lists, so the same index in each
	 * belongs to the same event.
	 */
	static class Ev extends LocalEventsListener {
		final List<Object> got = new ArrayList<>();
		final List<String> cats = new ArrayList<>();
		Ev(int id) { super(id, "ev"); }
		@Override public void onReceive(String c, Object p) { cats.add(c); got.add(p); }
	}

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
		h.onCreate();
	}

	@After
	public void tearDown() {
		h.onDestroy();
	}

	/**
	 * Deliveries are posted to the main looper, so tests call this before reading got.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void valuesAndEventsReachListenersOnTheHandlerUntilTheHelperIsDestroyed() {
		int op = R.id.op_SmartLocation_HighAccuracy, evt = R.id.evt_payload_set;
		ObservablePropertyManager m = app.observablePropertyManager;
		Rec a = new Rec(op);
		Ev e = new Ev(evt);
		ExecutorService exec = Executors.newSingleThreadExecutor();
		boolean[] down = {false};
		// One call registers both listeners and a Shutdownable lambda; the lambda sets down[0],
		// which makes shutdown visible to the test.
		h.addResource(a, e, (Shutdownable) () -> down[0] = true);
		h.addResource(exec);
		assertTrue(m.areListenersAttached(op));
		m.setValue(op, "v1");
		// Nothing arrives before the looper runs.
		assertTrue(a.got.isEmpty());
		idle();
		assertEquals(Arrays.asList("v1"), a.got);
		assertEquals("v1", m.getValue(op, "d"));
		// A listener attached after the value was set receives the current value when it attaches.
		Rec late = new Rec(op);
		h.addResource(late);
		idle();
		assertEquals(Arrays.asList("v1"), late.got);
		// Traced: clearValue delivers null, then v2, then setting null delivers another null, so
		// a.got becomes v1, null, v2, null; with no value left, getValue falls back to the default
		// "d".
		m.clearValue(op);
		m.setValue(op, "v2");
		m.setValue(op, null);
		idle();
		assertEquals(Arrays.asList("v1", null, "v2", null), a.got);
		assertEquals("d", m.getValue(op, "d"));

		Object obj = new Object();
		// Both events for evt reach e whatever their category, "other" or null; the
		// evt_people_movement event has no listener here and is not recorded.
		LocalEventsManager.fireEvent(app, evt, "other", "text");
		LocalEventsManager.fireEvent(app, evt, null, obj);
		LocalEventsManager.fireEvent(app, R.id.evt_people_movement, null, "not mine");
		idle();
		assertEquals(Arrays.asList("text", obj), e.got);
		assertEquals(Arrays.asList("other", null), e.cats);

		// After destroy, further sets and fires change nothing, so the counts stay at 4 values and
		// 2 events.
		h.onDestroy();
		assertFalse(m.areListenersAttached(op));
		assertTrue(down[0] && exec.isShutdown());
		m.setValue(op, "v3");
		LocalEventsManager.fireEvent(app, evt, null, "late");
		idle();
		assertEquals(4, a.got.size());
		assertEquals(2, e.got.size());
	}

	@Test
	public void downloadedImageIsStoredAndReachesImageAndJsonListeners() {
		int op = R.id.op_SmartWeather_CurLoc_Theaters;
		Bitmap[] bmp = {null, null};
		List<JSONObject> json = new ArrayList<>();
		h.addResource(new PersistentImageListener(op, "img") {
			@Override public void onChange(int p, Bitmap v) { bmp[0] = v; }
		}, new PersistentObservablePropertyListener(op, "json") {
			@Override public void onChange(int p, JSONObject v) { if (v != null) json.add(v); }
		});
		// The download runs asynchronously; the test waits until both the image listener and the
		// JSON listener have fired.
		app.popManager.getImageHelper().downloadAndSaveImage(op, "https://appserver.example:9090/images/x.png");
		TestSupport.await(() -> bmp[0] != null && !json.isEmpty());
		assertEquals(16, bmp[0].getWidth());
		assertTrue(json.get(0).has("dorbenex_image_2468"));
		// The JSON delivered to the listener is the same one stored in the POP store under the
		// property id as a string.
		assertEquals(json.get(0).toString(), app.dbManager.getDB_KVP(SharedConstants.DB_KVP.db_kvp_DORBENEX_POP.name()).get(Integer.toString(op)));
		// A listener added afterwards gets the stored bitmap at registration, without idling the
		// looper.
		h.addResource(new PersistentImageListener(op, "late") {
			@Override public void onChange(int p, Bitmap v) { bmp[1] = v; }
		});
		assertEquals(16, bmp[1].getHeight());
	}

	@Test
	public void kvpAddReplacesAndGetIsNullWhenAbsent() {
		// Adding to an existing key replaces the value, and quote characters come back unchanged.
		DbKVP db = app.dbManager.getDB_KVP(SharedConstants.DB_KVP.db_kvp_SmartServicesState.name());
		assertNull(db.get("k"));
		db.add("k", "1");
		db.add("k", "it's \"2\"");
		assertEquals("it's \"2\"", db.get("k"));
	}
}
