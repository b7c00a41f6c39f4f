/*
 * Tests SmartPlacesService against the stub server. A started service fetches places around the
 * buffered location, publishes them to the SmartPlaces property and saves them under
 * "smart_places", and movement events fetch again. Results are compared by name through byName,
 * which sorts them into a TreeMap, so the server's order does not matter. A second service that is
 * only created must restore the saved list without images. PlacesManager.INSTANCE is a shared
 * singleton, so tearDown resets the radius and image setting that the tests change.
 */
package com.dorbenex.smart.places;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.dorbenex.R;
import com.dorbenex.TestSupport;
import com.dorbenex.smart.location.LocationEntry;
import com.dorbenex.smart.location.LocationHistory;
import com.dorbenex.zen.core.AppData;
import com.dorbenex.zen.core.db.DbKVP;
import com.dorbenex.zen.core.localevent.LocalEventsManager;

import constants.SharedConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SmartPlacesServiceTest {

	private final List<ServiceController<SmartPlacesService>> services = new ArrayList<>();
	private AppData app;

	@Before
	public void setUp() {
		StubServer.start();
		app = (AppData) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		for (ServiceController<SmartPlacesService> s : services) {
			s.destroy();
		}
		// Resets the singleton to the values the tests expect at start, since it outlives each
		// test.
		PlacesManager.INSTANCE.setRadius(1000);
		PlacesManager.INSTANCE.setIncludingImages(false);
	}

	@Test
	public void fixFetchesPlacesInRadiusWithPhotosSavesAndSecondServiceRestores() throws Exception {
		// Images are switched on before the service starts so the first fetch downloads photos.
		PlacesManager.INSTANCE.setIncludingImages(true);
		TreeMap<String, PlaceEntry> got = startAt(10.0, 20.0);
		assertEquals(Arrays.asList("Copperleaf Cafe", "Harbor Stone Museum", "Juniper Lane Bakery", "Lantern Row Cinema", "Millbrook Park"), new ArrayList<>(got.keySet()));
		assertBakery(got.get("Juniper Lane Bakery"));
		assertNull(got.get("Harbor Stone Museum").getPriceLevel());
		assertEquals(PriceLevel.FREE, got.get("Millbrook Park").getPriceLevel());
		for (PlaceEntry p : got.values()) {
			// Each place must have one image per photo URL; the place name is the failure message.
			assertEquals(p.getName(), p.getPhotoUrls().size(), p.getImages().size());
		}
		assertEquals(2, got.get("Juniper Lane Bakery").getImages().size());
		// All five places are saved as one JSON array.
		assertEquals(5, new JSONArray(db().get("smart_places")).length());

		services.get(0).destroy();
		services.clear();
		app.observablePropertyManager.clearValue(R.id.op_SmartPlaces);
		// Only created, not started: the published list is the restored one, and the bakery must
		// match in every saved field while having no images.
		services.add(Robolectric.buildService(SmartPlacesService.class).create());
		TreeMap<String, PlaceEntry> restored = byName(published());
		assertEquals(got.keySet(), restored.keySet());
		assertBakery(restored.get("Juniper Lane Bakery"));
		assertTrue(restored.get("Juniper Lane Bakery").getImages().isEmpty());
	}

	@Test
	public void movementFetchesNewPlacesAndEmptyRadiusKeepsOldList() {
		startAt(10.0, 20.0);
		// 10.019 is about 2.1 km north of the first location; the event payload is the new
		// location.
		LocalEventsManager.fireEvent(app, R.id.evt_places_movement, "moved", loc(10.019, 20.0));
		TestSupport.await(() -> byName(published()).containsKey("Quarry Hill Gym"));
		assertEquals(Arrays.asList("Bluefin Book Store", "Old Clocktower Pharmacy", "Quarry Hill Gym", "Red Lantern Noodle House", "Slate Row Picture House"),
				new ArrayList<>(byName(published()).keySet()));
		List<PlaceEntry> old = published();
		String saved = db().get("smart_places");

		PlacesManager.INSTANCE.setRadius(50);
		// Waits for the pool to be idle and records its completed count, so the await below can
		// tell when the fetch for this event has finished.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		TestSupport.await(() -> pool.getActiveCount() == 0);
		long done = pool.getCompletedTaskCount();
		LocalEventsManager.fireEvent(app, R.id.evt_places_movement, "moved", loc(10.01, 20.0));
		TestSupport.await(() -> pool.getCompletedTaskCount() > done);
		// Completion alone is not enough: idle runs any publish the task posted to the main looper
		// before the identity check.
		shadowOf(Looper.getMainLooper()).idle();
		// A 50 m radius finds nothing, and an empty result must leave both the published instance
		// and the saved JSON unchanged.
		assertSame(old, published());
		assertEquals(saved, db().get("smart_places"));
	}

	private TreeMap<String, PlaceEntry> startAt(double lat, double lng) {
		LocationHistory.addToLocationBuffer(loc(lat, lng));
		services.add(Robolectric.buildService(SmartPlacesService.class).create().startCommand(0, 1));
		// Awaited because the fetch runs off the main thread.
		TestSupport.await(() -> published() != null);
		return byName(published());
	}

	private static void assertBakery(PlaceEntry p) {
		assertEquals(10.002, p.getLatitude(), 1e-9);
		assertEquals(20.001, p.getLongitude(), 1e-9);
		assertEquals(Arrays.asList(PlaceType.BAKERY, PlaceType.FOOD, PlaceType.STORE, PlaceType.ESTABLISHMENT), p.getTypes());
		assertEquals(PriceLevel.INEXPENSIVE, p.getPriceLevel());
		assertEquals(4.5, p.getRating(), 1e-9);
		assertArrayEquals(new String[] {"Monday-Friday: 7:00 am - 6:00 pm", "Saturday-Sunday: 8:00 am - 2:00 pm"}, p.getOpenHours());
		assertEquals(2, p.getReviews().size());
		Review r = p.getReviews().get(1);
		assertEquals(Arrays.asList(4, "Good pastries, small tables.", "Tom Reed", "http://people.example/tom.reed", 1422748800L),
				Arrays.asList(r.getRating(), r.getText(), r.getAuthorName(), r.getAuthorUrl(), r.getTime()));
	}

	private static LocationEntry loc(double lat, double lng) {
		return new LocationEntry(5f, 0, 0f, lat, lng, 0f, System.currentTimeMillis());
	}

	@SuppressWarnings("unchecked")
	private List<PlaceEntry> published() {
		return (List<PlaceEntry>) app.observablePropertyManager.getValue(R.id.op_SmartPlaces, null);
	}

	private static TreeMap<String, PlaceEntry> byName(List<PlaceEntry> places) {
		TreeMap<String, PlaceEntry> m = new TreeMap<>();
		for (PlaceEntry p : places) {
			// A later place with the same name replaces an earlier one.
			m.put(p.getName(), p);
		}
		return m;
	}

	private DbKVP db() {
		return app.dbManager.getDB_KVP(SharedConstants.DB_KVP.db_kvp_SmartServicesState.name());
	}
}
