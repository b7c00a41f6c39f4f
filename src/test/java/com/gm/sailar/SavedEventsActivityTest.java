/*
 * Tests the saved-events screen against Parse's local datastore. pin seeds SavedEvents objects.
 * launch builds the activity and waits until the RecyclerView has an adapter, and frame advances
 * the main looper one second so layout and animations settle before rows are read. The tests cover
 * the empty-state text, row content and each row button, and unpinning through the saved button
 * until the list is empty. The h1200dp qualifier gives a tall screen, so every seeded row is laid
 * out as a child view; tearDown destroys the activity and resets Parse.
 */
package com.gm.sailar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorbenex.R;
import com.dorbenex.TestSupport;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseReset;
import com.wikitude.samples.SampleCamActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = SailarApplication.class, qualifiers = "h1200dp")
public class SavedEventsActivityTest {

	private ActivityController<SavedEventsActivity> controller;

	@Before
	public void setUp() {
		stubserver.StubServer.start();
	}

	@After
	public void tearDown() {
		if (controller != null) controller.pause().stop().destroy();
		ParseReset.reset();
	}

	@Test
	public void emptyDatastoreShowsNoResultsText() {
		launch();
		TextView none = controller.get().findViewById(R.id.tv_no_results);
		assertEquals(View.VISIBLE, none.getVisibility());
		assertEquals("No saved events yet", none.getText().toString());
		assertEquals(View.GONE, list().getVisibility());
	}

	@Test
	public void rowsShowPinnedEventsAndTheirActionsWork() throws ParseException {
		pin("1", "Harbour Festival");
		pin("2", "Jazz Night");
		pin("3", "Boat Race");
		ShadowActivity screen = shadowOf(launch());
		RecyclerView list = list();
		Set<String> shown = new HashSet<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			shown.add(text(list.getChildAt(i), R.id.tv_card_name) + " " + text(list.getChildAt(i), R.id.tv_card_date));
		}
		// The rows are compared as a set because their order is not checked.
		assertEquals(Set.of("Harbour Festival 2024-06-01", "Jazz Night 2024-06-02", "Boat Race 2024-06-03"), shown);

		// Clicking the name area toggles the info text between the event's info and the collapsed
		// "More info ..." text.
		View row = row("Jazz Night");
		row.findViewById(R.id.ll_card_nameinfo).performClick();
		assertEquals("About Jazz Night", text(row, R.id.tv_card_info));
		row.findViewById(R.id.ll_card_nameinfo).performClick();
		assertEquals("More info ...", text(row, R.id.tv_card_info));

		row.findViewById(R.id.ib_card_link).performClick();
		Intent link = screen.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://events.example/2", link.getDataString());

		// The expected extras come from pin for id 2: latitude 55 + 2 × 1.1 = 57.2 and longitude 8
		// + 2 × 1.1 = 10.2.
		row.findViewById(R.id.ib_card_route).performClick();
		Intent cam = screen.getNextStartedActivity();
		assertEquals(SampleCamActivity.class.getName(), cam.getComponent().getClassName());
		assertEquals(57.2, cam.getDoubleExtra("destLat", 0), 1e-9);
		assertEquals(10.2, cam.getDoubleExtra("destLong", 0), 1e-9);
		assertEquals("music", cam.getStringExtra("categoryId"));
		assertEquals("Route to Jazz Night", cam.getStringExtra("categoryName"));
		assertEquals("route", cam.getStringExtra("categoryType"));
		assertEquals(R.anim.right_to_center, screen.getPendingTransitionEnterAnimationResourceId());

		row.findViewById(R.id.ib_card_share).performClick();
		Intent chooser = screen.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Jazz Night"));

		// Replaces the adapter's item click listener so the test can capture the view model bound
		// to the clicked row.
		List<SavedEventsViewModel> clicked = new ArrayList<>();
		((SavedEventsAdapter) list.getAdapter()).setOnItemClickListener((v, item) -> clicked.add(item));
		row.performClick();
		assertEquals("Jazz Night", clicked.get(0).getEventName());

		// Binding an expanded holder to another event must show the collapsed text, so the
		// expanded state does not carry over between events.
		row.findViewById(R.id.ll_card_nameinfo).performClick();	// expanded, then its holder is reused for another event
		RecyclerView.ViewHolder holder = list.getChildViewHolder(row);
		// Picks a position different from the holder's current one, position 1 when it holds 0 and
		// 0 otherwise.
		list.getAdapter().bindViewHolder(holder, holder.getAdapterPosition() == 0 ? 1 : 0);
		assertEquals("More info ...", text(row, R.id.tv_card_info));
	}

	@Test
	public void removingUnpinsRowsAndTheLastShowsNoResultsText() throws ParseException {
		pin("1", "Harbour Festival");
		pin("2", "Jazz Night");
		pin("3", "Boat Race");
		launch();
		RecyclerView list = list();
		// Event 1 is unpinned directly first, so clicking its saved button must still remove the
		// row even though no stored copy is left.
		ParseQuery.getQuery("SavedEvents").whereEqualTo("eventId", "1").fromLocalDatastore().getFirst().unpin();	// no pinned copy left
		row("Harbour Festival").findViewById(R.id.ib_card_saved).performClick();
		// Removal is asynchronous: wait for the adapter count, then run a frame so the removal
		// animation ends before rows are looked up again.
		TestSupport.await(() -> list.getAdapter().getItemCount() == 2);
		frame();
		row("Jazz Night").findViewById(R.id.ib_card_saved).performClick();
		// For the second removal the test also waits for the datastore count to drop to 1, which
		// shows that the button itself unpinned the event.
		TestSupport.await(() -> list.getAdapter().getItemCount() == 1 && pinned() == 1);
		frame();
		assertEquals(1, list.getChildCount());
		assertEquals("Boat Race", text(list.getChildAt(0), R.id.tv_card_name));
		assertEquals("3", ParseQuery.getQuery("SavedEvents").fromLocalDatastore().find().get(0).getString("eventId"));

		list.getChildAt(0).findViewById(R.id.ib_card_saved).performClick();
		TestSupport.await(() -> list.getAdapter().getItemCount() == 0 && pinned() == 0);
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.tv_no_results).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
	}

	/**
	 * Derives every field from id: info is "About " plus the name, the link and the date end in
	 * the id, latitude is 55 + id × 1.1 and longitude is 8 + id × 1.1. pin() stores the object
	 * synchronously.
	 */
	private static void pin(String id, String name) throws ParseException {
		ParseObject event = new ParseObject("SavedEvents");
		event.put("eventId", id);
		event.put("eventName", name);
		event.put("eventInfo", "About " + name);
		event.put("eventStartDate", "2024-06-0" + id);
		event.put("eventLink", "http://events.example/" + id);
		event.put("eventLatitude", 55 + Integer.parseInt(id) * 1.1);
		event.put("eventLongitude", 8 + Integer.parseInt(id) * 1.1);
		event.put("eventCategory", "music");
		event.pin();
	}

	/**
	 * Turns ParseException into AssertionError, so the count can be used inside await lambdas,
	 * which cannot throw checked exceptions.
	 */
	private static int pinned() {
		try {
			return ParseQuery.getQuery("SavedEvents").fromLocalDatastore().count();
		} catch (ParseException e) {
			throw new AssertionError(e);
		}
	}

	private SavedEventsActivity launch() {
		controller = Robolectric.buildActivity(SavedEventsActivity.class).setup();
		TestSupport.await(() -> list().getAdapter() != null);
		frame();
		return controller.get();
	}

	private static void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private RecyclerView list() {
		return controller.get().findViewById(R.id.rv_saved_events);
	}

	/**
	 * Searches only the child views currently laid out and fails the test if no row shows that
	 * name.
	 */
	private View row(String name) {
		for (int i = 0; i < list().getChildCount(); i++) {
			if (text(list().getChildAt(i), R.id.tv_card_name).equals(name)) return list().getChildAt(i);
		}
		throw new AssertionError("no row " + name);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
