/*
 * Tests SmartWeatherService and SmartWeatherIntentService against the stub server's weatherupdate
 * method. locate() publishes a location to the property the services read, a started service
 * fetches the weather for it, and assertSaved checks that the report keys are stored in the
 * weather key-value store and that all six weather properties are published. Other tests cover an
 * error answer, the refresh limit, a service with no location, and the intent service's repeating
 * alarm. StubServer.calls records each request's parameters, so comparing counts before and after
 * shows whether a request was sent.
 */
package com.dorbenex.smart.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.dorbenex.R;
import com.dorbenex.TestSupport;
import com.dorbenex.smart.location.LocationEntry;
import com.dorbenex.zen.core.AppData;
import com.dorbenex.zen.core.db.DbKVP;

import constants.SharedConstants;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SmartWeatherServiceTest {

	/**
	 * The six properties a full report publishes; assertSaved requires each to be non-null, and a
	 * restore must fill them again.
	 */
	private static final int[] OPS = {R.id.op_SmartWeather_CurLoc_CurrentConditions, R.id.op_SmartWeather_CurLoc_WeeklyForecast,
			R.id.op_SmartWeather_CurLoc_Address, R.id.op_SmartWeather_CurLoc_WikiArticles, R.id.op_SmartWeather_CurLoc_Theaters,
			R.id.op_SmartWeather_CurLoc_Weather};
	private final List<ServiceController<SmartWeatherService>> services = new ArrayList<>();
	private AppData app;

	@Before
	public void setUp() {
		StubServer.start();
		app = (AppData) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		while (!services.isEmpty()) services.remove(services.size() - 1).destroy();
	}

	@Test
	public void startedServiceFetchesSavesPublishesAndNewServiceRestores() throws Exception {
		locate(10.0, 20.0);
		start();
		// The first fetch is asynchronous, so the combined entry is awaited.
		TestSupport.await(() -> entry() != null);
		Map<String, String> last = lastCall();
		// Coordinates are sent as Double.toString strings.
		assertEquals("10.0", last.get("lat"));
		assertEquals("20.0", last.get("lon"));
		WeatherEntry e = assertSaved(10.0, 20.0);
		// The icon URL must point to image bytes that BitmapFactory can decode.
		assertNotNull(BitmapFactory.decodeStream(new URL(e.getCurrentConditions().getIconURL()).openStream()));

		JSONObject cc = new JSONObject(db().get("CurrentConditions"));
		// Entry getters must return the saved current-conditions numbers exactly.
		assertEquals(cc.getDouble("temperatureValue"), e.getCurrentTemp(), 0);
		assertEquals(cc.getDouble("temperatureHighValue"), e.getHiTemp(), 0);
		assertEquals(cc.getDouble("temperatureLowValue"), e.getLoTemp(), 0);
		assertEquals(cc.getDouble("humidityValue"), e.getHumidity(), 0);
		assertEquals(cc.getDouble("windNormalValue"), e.getNormalWindSpeed(), 0);
		assertEquals(cc.getDouble("windGustValue"), e.getGustWindSpeed(), 0);
		// The string forms truncate to int: for example, 21.7 shows as 21 and -3.4 as -3.
		int t = (int) e.getCurrentTemp(), hi = (int) e.getHiTemp(), lo = (int) e.getLoTemp();
		String hiLo = "Hi " + hi + "°/Lo " + lo + "°";
		assertEquals(hiLo, e.getHiLoAsString());
		// Expected form: a capitalised summary, the current temperature, then the Hi/Lo string in
		// parentheses.
		assertTrue(e.getWeatherSummaryAsString(), e.getWeatherSummaryAsString().matches("[A-Z][a-z ]+, " + t + "° \\(" + hiLo + "\\)"));
		assertTrue(e.getWindAsString(), e.getWindAsString().matches("Wind [NESW]{1,3} " + (int) e.getNormalWindSpeed()
				+ " km/h, gusts " + (int) e.getGustWindSpeed() + " km/h"));
		assertEquals("Humidity " + (int) e.getHumidity() + "%", e.getHumidityAsString());
		// The expected address is the coordinates to four decimals with hemisphere letters, here
		// north and east.
		assertEquals("10.0000°N, 20.0000°E", e.getAddress());
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
		// Times are formatted as HH:mm in the default time zone from the saved epoch milliseconds.
		assertEquals("Sunrise " + hm.format(new Date(cc.getLong("sunriseTime"))), e.getSunriseAsString());
		assertEquals("Sunset " + hm.format(new Date(cc.getLong("sunsetTime"))), e.getSunsetAsString());
		String[] days = e.getForecastAsString().split("\n");
		assertEquals(7, days.length);
		// Each of the seven lines is a three-letter day, an optional day part with its high, then
		// a night part with its low.
		for (String d : days) assertTrue(d, d.matches("[A-Z][a-z]{2}:( [A-Za-z ]+, Hi -?\\d+° /)? [A-Za-z ]+, Lo -?\\d+°"));

		// a new service publishes the saved report at once, before its first fetch
		services.remove(0).destroy();
		for (int op : OPS) app.observablePropertyManager.clearValue(op);
		// Baseline count, so the restart can be shown to send no request.
		int sent = StubServer.calls("weatherupdate").size();
		start();
		shadowOf(Looper.getMainLooper()).idle();
		e = assertSaved(10.0, 20.0);
		assertEquals(sent, StubServer.calls("weatherupdate").size());
		// The restored report keeps the wiki articles and theaters from the first fetch.
		assertTrue(e.getWikiArticles().length > 0 && e.getTheaters().length > 0);
	}

	@Test
	public void errorAnswerChangesNothingAndThirdRefreshInFiveMinutesIsRefused() throws Exception {
		locate(48.0, 2.0);
		SmartWeatherService s = start();
		TestSupport.await(() -> entry() != null);
		WeatherEntry before = entry();
		// At this location the stub answer has no wiki articles or theaters.
		assertEquals(0, before.getWikiArticles().length + before.getTheaters().length);
		String address = db().get("Address");
		int sent = StubServer.calls("weatherupdate").size();

		locate(95, 0);	// the server answers !!Error!!
		// run() executes on this thread, so the request has been sent by the time it returns.
		new RefreshTask(s).run();
		assertEquals(sent + 1, StubServer.calls("weatherupdate").size());
		shadowOf(Looper.getMainLooper()).idle();
		// The error leaves the published entry as the same instance and the saved address
		// unchanged.
		assertSame(before, entry());
		assertEquals(address, db().get("Address"));

		locate(-12.6, 130.9);
		new RefreshTask(s).run();
		assertSaved(-12.6, 130.9);
		// Third refresh in this test: it is refused, so only two requests were added in total.
		new RefreshTask(s).run();
		assertEquals(sent + 2, StubServer.calls("weatherupdate").size());
	}

	@Test
	public void noLocationSendsNoRequest() {
		int sent = StubServer.calls("weatherupdate").size();
		SmartWeatherService s = start();
		// Started without a location, the service is expected not to report itself running.
		assertFalse(SmartWeatherService.isServiceRunning());
		// Even a direct fetch sends no request when no location is published.
		s.fetchWeather(0);
		assertEquals(sent, StubServer.calls("weatherupdate").size());
		assertNull(entry());
	}

	@Test
	public void intentServiceFetchesSchedulesAlarmAndCancelsIt() throws Exception {
		locate(-33.9, 18.4);
		// Only queues a start intent; the service is then run by hand through handleIntent.
		SmartWeatherIntentService.startServiceNow(app);
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals(SmartWeatherIntentService.class.getName(), i.getComponent().getClassName());
		Robolectric.buildIntentService(SmartWeatherIntentService.class, i).create().handleIntent().destroy();
		assertEquals("-33.9", lastCall().get("lat"));
		assertSaved(-33.9, 18.4);

		ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm a = am.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, a.getType());
		// A repeating RTC alarm every 900000 ms, that is 15 minutes, whose PendingIntent targets
		// the intent service.
		assertEquals(900000L, a.getIntervalMs());
		assertEquals(i.getComponent(), shadowOf(a.operation).getSavedIntent().getComponent());
		// Passing false cancels the alarm, leaving none scheduled.
		SmartWeatherIntentService.scheduleRecurringAlarm(app, false);
		assertTrue(am.getScheduledAlarms().isEmpty());
	}

	private SmartWeatherService start() {
		services.add(Robolectric.buildService(SmartWeatherService.class).create().startCommand(0, 1));
		return services.get(services.size() - 1).get();
	}

	private void locate(double lat, double lon) {
		app.observablePropertyManager.setValue(R.id.op_SmartLocation_Location, new LocationEntry(5f, 0, 0f, lat, lon, 0f, System.currentTimeMillis()));
	}

	/** The five keys and values are saved and the published entry is for lat/lon. */
	private WeatherEntry assertSaved(double lat, double lon) {
		for (SmartWeatherService.CurLocWeatherReportDB_keys k : SmartWeatherService.CurLocWeatherReportDB_keys.values()) {
			// The key name is the failure message.
			assertNotNull(k.name(), db().get(k.name()));
		}
		// Failure messages use the property's resource name.
		for (int op : OPS) assertNotNull(app.getResourceName(op), app.observablePropertyManager.getValue(op, null));
		WeatherEntry e = entry();
		assertEquals(lat, e.getLatitude(), 0);
		assertEquals(lon, e.getLongitude(), 0);
		return e;
	}

	private WeatherEntry entry() {
		return (WeatherEntry) app.observablePropertyManager.getValue(R.id.op_SmartWeather_CurLoc_Weather, null);
	}

	private Map<String, String> lastCall() {
		List<Map<String, String>> l = StubServer.calls("weatherupdate");
		return l.get(l.size() - 1);
	}

	private DbKVP db() {
		return app.dbManager.getDB_KVP(SharedConstants.DB_KVP.db_kvp_SmartWeatherCurLocWeatherReport.name());
	}
}
