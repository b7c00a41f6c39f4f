/*
 * Robolectric tests for the activity-recognition path. A result is sent through the PendingIntent
 * registered with ActivityRecognition, the resulting start of ActivityRecognitionIntentService is
 * run by hand, and the tests then check the published properties, the saved key-value state and
 * the location accuracy switch. Services a test starts are kept in a list and destroyed after it,
 * together with the LifecycleHelper holding its listeners. ActivityHistory's static buffer is
 * replaced before each test so that no history carries over between tests.
 */
package com.dorbenex.smart.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.dorbenex.R;
import com.dorbenex.TestSupport;
import com.dorbenex.smart.location.SmartLocationService;
import com.dorbenex.zen.core.AppData;
import com.dorbenex.zen.core.LifecycleHelper;
import com.dorbenex.zen.core.db.DbKVP;
import com.dorbenex.zen.core.localevent.LocalEventsListener;
import com.dorbenex.zen.utlis.HistoryBuffer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import constants.SharedConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
public class SmartActivityServiceTest {

	/**
	 * Every service a test starts, so tearDown can destroy them; a test that destroys one itself
	 * removes it from the list first.
	 */
	private final List<ServiceController<? extends Service>> services = new ArrayList<>();
	private AppData app;
	private LifecycleHelper helper;

	@Before
	public void setUp() {
		StubServer.start();
		app = (AppData) RuntimeEnvironment.getApplication();
		// Listeners added to this helper end with it when tearDown calls onDestroy.
		helper = new LifecycleHelper("test", app);
		ActivityHistory.activityBuffer = new HistoryBuffer<>(ActivityHistory.bufferSize);	// nothing recognised yet
	}

	@After
	public void tearDown() {
		shadowOf(Looper.getMainLooper()).idle();	// onConnected releases the static start locks
		for (ServiceController<? extends Service> s : services) s.destroy();
		helper.onDestroy();
	}

	@Test
	public void resultPublishesSavesAndSwitchesLocationAccuracyWhileEmptyIntentChangesNothing() throws Exception {
		// The location service is started too, because the activity result is expected to switch
		// its high-accuracy property.
		start(SmartLocationService.class);
		start(SmartActivityService.class);
		// Lets queued main-thread work, such as connection callbacks, run before the first check.
		shadowOf(Looper.getMainLooper()).idle();
		// Before any recognition, high accuracy is explicitly false, not unset.
		assertEquals(false, op(R.id.op_SmartLocation_HighAccuracy));
		int[] events = new int[1];
		helper.addResource(new LocalEventsListener(R.id.evt_ActivityHistory_added_activity, null) {
			@Override
			public void onReceive(String categoryId, Object payload) {
				events[0]++;
			}
		});

		// Walking at 87 must turn high accuracy on, be published as the user activity and be saved
		// under activity in db_kvp_SmartServicesState.
		recognise(DetectedActivity.WALKING, 87);
		TestSupport.await(() -> Boolean.TRUE.equals(op(R.id.op_SmartLocation_HighAccuracy)));
		ActivityEntry walking = (ActivityEntry) op(R.id.op_SmartActivity_UserActivity);
		assertEquals("Walking", walking.getActivityString());
		assertEquals(87, walking.getConfidence());
		assertEquals(87, ActivityEntry.fromJSONString(db().get("activity")).getConfidence());

		// An intent carrying no recognition result: the published entry stays the same object and
		// accuracy stays on.
		deliver(new Intent(app, ActivityRecognitionIntentService.class));
		shadowOf(Looper.getMainLooper()).idle();
		// One event from the walking result; the empty intent added none.
		assertEquals(1, events[0]);
		// assertSame: the entry in the history is the very object that was published.
		assertSame(walking, ActivityHistory.getRecentMovement());
		assertEquals(true, op(R.id.op_SmartLocation_HighAccuracy));

		// Still turns high accuracy back off and overwrites the saved activity.
		recognise(DetectedActivity.STILL, 90);
		TestSupport.await(() -> Boolean.FALSE.equals(op(R.id.op_SmartLocation_HighAccuracy)));
		assertEquals(DetectedActivity.STILL, ActivityEntry.fromJSONString(db().get("activity")).getType());
	}

	@Test
	public void serviceStartsWithUnknownWhenNothingSavedAndRestoresTheSavedActivity() throws Exception {
		// fromJSONString(null) gives null, which is what reading with nothing saved yields.
		assertNull(ActivityEntry.fromJSONString(null));
		start(SmartActivityService.class);
		// With nothing saved, the service publishes an UNKNOWN entry at once, before the looper
		// runs.
		assertEquals(DetectedActivity.UNKNOWN, ((ActivityEntry) op(R.id.op_SmartActivity_UserActivity)).getType());
		shadowOf(Looper.getMainLooper()).idle();

		recognise(DetectedActivity.RUNNING, 60);
		TestSupport.await(() -> db().get("activity") != null);
		// Destroys the first service and clears both the history and the published value, so only
		// the saved state can bring RUNNING at 60 back on the next start.
		services.remove(0).destroy();
		ActivityHistory.activityBuffer = new HistoryBuffer<>(ActivityHistory.bufferSize);
		app.observablePropertyManager.clearValue(R.id.op_SmartActivity_UserActivity);
		start(SmartActivityService.class);
		ActivityEntry restored = (ActivityEntry) op(R.id.op_SmartActivity_UserActivity);
		assertEquals(DetectedActivity.RUNNING, restored.getType());
		assertEquals(60, restored.getConfidence());
	}

	@Test
	public void aFailedConnectLetsTheRespawnedServiceStart() {
		// For each service, a first instance fails to connect and must stop itself. A new instance
		// must then start and be running, showing that the failed attempt left nothing blocking
		// the next start.
		for (Class<? extends Service> c : Arrays.asList(SmartActivityService.class, SmartLocationService.class)) {
			ServiceController<? extends Service> failed = Robolectric.buildService(c).create();
			failed.get().onStartCommand(new Intent(app, c), 0, 1);	// still connecting: the controller would run the looper
			((GoogleApiClient.OnConnectionFailedListener) failed.get()).onConnectionFailed(new ConnectionResult());
			assertTrue(shadowOf(failed.get()).isStoppedBySelf());
			failed.destroy();	// the system ends the stopped instance before it starts the respawned one
			start(c);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Checked after draining the main looper, when both respawned services have had their
		// connection callbacks run.
		assertTrue(SmartActivityService.isRunning());
		assertTrue(SmartLocationService.isRunning());
	}

	/** Sends a result through the PendingIntent the service gave activity recognition, as the device would. */
	private void recognise(int type, int confidence) throws Exception {
		ActivityRecognitionResult result = new ActivityRecognitionResult(new DetectedActivity(type, confidence));
		ActivityRecognition.ActivityRecognitionApi.getPendingIntent().send(app, 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, result));
		// Sending the PendingIntent only records a service start in Robolectric; this loop takes
		// every recorded start and runs the ones aimed at ActivityRecognitionIntentService,
		// skipping the others.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (i.getComponent().getClassName().equals(ActivityRecognitionIntentService.class.getName())) deliver(i);
		}
	}

	private void deliver(Intent intent) {
		// Creates the intent service, runs onHandleIntent once and destroys it, all on the test
		// thread.
		Robolectric.buildIntentService(ActivityRecognitionIntentService.class, intent).create().handleIntent().destroy();
	}

	private void start(Class<? extends Service> c) {
		services.add(Robolectric.buildService(c).create().startCommand(0, 1));
	}

	private Object op(int id) {
		return app.observablePropertyManager.getValue(id, null);
	}

	private DbKVP db() {
		// The key-value database the services save their state in; the enum constant's name is the
		// database name.
		return app.dbManager.getDB_KVP(SharedConstants.DB_KVP.db_kvp_SmartServicesState.name());
	}
}
