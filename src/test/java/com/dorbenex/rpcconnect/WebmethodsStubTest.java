/*
 * Robolectric tests that drive WebmethodsStub calls through the app's NetClient against a
 * StubServer started before each test. Each call gets a callback that records its outcome in an
 * AtomicReference or a list, and the test thread waits through TestSupport.await until that
 * outcome arrives. Every test keys its server data by a fresh id from System.nanoTime, keeping
 * stored accounts and people apart from other tests. Within a test, later results depend on the
 * calls made before them.
 */
package com.dorbenex.rpcconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import adapters.geonames.PersonAdapter;
import adapters.geonames.PersonAdapterList;
import adapters.googlegeoandweather.GenericAddressAdapter;
import adapters.weatherapp.SearchResults;
import adapters.weatherapp.WeatherReport;

import com.dorbenex.TestSupport;
import com.dorbenex.zen.core.AppData;
import com.dorbenex.zen.rpcclient.HttpMultipartRequest;
import com.dorbenex.zen.rpcclient.NetCallback;
import com.dorbenex.zen.rpcclient.NetClient;
import com.dorbenex.zen.rpcclient.WebmethodsHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import zen.rpc.json.me.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class WebmethodsStubTest {

	/**
	 * A call that takes the callback, so a table row or lambda can name a WebmethodsStub method
	 * and its arguments in one place.
	 */
	interface Call {
		void run(NetCallback cb) throws Exception;
	}

	NetClient c;
	/**
	 * JUnit builds a new instance for each test method, so each test gets its own id.
	 */
	final String id = "t" + System.nanoTime();

	@Before
	public void setUp() {
		StubServer.start();
		// Under Robolectric the application object is an AppData, and its NetClient carries every
		// call below.
		c = ((AppData) RuntimeEnvironment.getApplication()).netClient;
	}

	/** Runs one call and returns the text its NetCallback got ("error: ..." for error_inBGT). */
	static String answer(Call call) throws Exception {
		// AtomicReference because the callback may run on another thread while the test thread
		// polls.
		AtomicReference<String> r = new AtomicReference<>();
		call.run(new NetCallback() {
			@Override
			public void ok_inBGT(byte[] b) {
				r.set(new String(b, StandardCharsets.UTF_8));
			}

			@Override
			public void error_inBGT(Exception e) {
				// The error: prefix keeps the result non-null so await ends; no pattern in the
				// table matches it, so a failure fails its row.
				r.set("error: " + e);
			}
		});
		TestSupport.await(() -> r.get() != null);
		return r.get();
	}

	@Test
	public void everyPlainMethodIsAnsweredAndStoredValuesComeBack() throws Exception {
		// Fixes the endpoint that every call below is sent to.
		assertEquals("https://appserver.example:9090/secure/rpc/", WebmethodsHelper.getUrl());
		// The payload holds a non-ASCII letter, & and =, characters that form encoding has to
		// escape, and it must come back unchanged. Pattern.quote makes payRe match the text
		// literally, braces included.
		String pay = "{\"note\":\"ä & b=c\"}", payRe = Pattern.quote(pay);
		// answer pattern, call
		Object[][] table = {
				{"OK", (Call) cb -> WebmethodsStub.reset(c, cb)},
				{"!!Empty!!", (Call) cb -> WebmethodsStub.getuseraccount(id, c, cb)},
				{"OK", (Call) cb -> WebmethodsStub.adduseraccount(id, pay, c, cb)},
				{payRe, (Call) cb -> WebmethodsStub.getuseraccount(id, c, cb)},
				{"OK", (Call) cb -> WebmethodsStub.add_user_preference(id, pay, c, cb)},
				{payRe, (Call) cb -> WebmethodsStub.get_user_preference(id, c, cb)},
				{"OK", (Call) cb -> WebmethodsStub.add_download(pay, c, cb)},
				{"OK", (Call) cb -> WebmethodsStub.android_sdk_snapshot(pay, c, cb)},
				{"OK", (Call) cb -> WebmethodsStub.ios_sdk_snapshot(pay, c, cb)},
				{"OK", (Call) cb -> WebmethodsStub.sendemail(pay, c, cb)},
				{"OK", (Call) cb -> WebmethodsStub.pingback(pay, c, cb)},
				{"OK", (Call) cb -> WebmethodsStub.markuseraction("1", "2", id, "tap", c, cb)},
				{"OK", (Call) cb -> WebmethodsStub.markadclicked("1", "2", id, "ad1", c, cb)},
				{"OK", (Call) cb -> WebmethodsStub.markadaction("1", "2", id, "ad1", "open", "url", c, cb)},
				{"\\{\"place_id\":\"pa1\",\"name\":\"Juniper Lane Bakery\".*", (Call) cb -> WebmethodsStub.get_place("pa1", c, cb)},
				{"false", (Call) cb -> WebmethodsStub.isapikeyvalid(id, c, cb)},
				{"!!Error!!", (Call) cb -> WebmethodsStub.addapikey(id, c, cb)},
				{"!!Error!!", (Call) cb -> WebmethodsStub.addroslicperp(id, c, cb)}};
		// Rows run in order and share server state. After reset, getuseraccount for the fresh id
		// gives !!Empty!!, and after adduseraccount it returns the stored payload; preferences
		// work the same way. isapikeyvalid gives false for the fresh id, and addapikey and
		// addroslicperp answer !!Error!!.
		for (Object[] row : table) {
			String a = answer((Call) row[1]);
			// String.matches needs the whole answer to match, so the get_place row checks only the
			// start of the answer through its trailing .*.
			assertTrue(row[0] + " <- " + a, a.matches((String) row[0]));
		}
		// StubServer also records each call's request parameters; the last markadaction must have
		// sent the action name as adactionname.
		List<Map<String, String>> ad = StubServer.calls("markadaction");
		assertEquals("open", ad.get(ad.size() - 1).get("adactionname"));
	}

	@Test
	public void multipartPostIsAnswered() throws Exception {
		// Sends the fields method and api_key plus a p.json part of type application/json. The
		// preference stored this way is then read back through the plain get_user_preference call.
		Hashtable<String, String> p = new Hashtable<>();
		p.put("method", "add_user_preference");
		p.put("api_key", id);
		HttpMultipartRequest req = new HttpMultipartRequest(p, "payload", "p.json", "application/json", "{\"x\":1}".getBytes());
		// Skips WebmethodsStub and creates and runs the POST task on NetClient directly.
		assertEquals("OK", answer(cb -> c.runRpcTask(c.createHttpPOSTTask(c.ctx, WebmethodsHelper.getUrl(), req, cb))));
		assertEquals("{\"x\":1}", answer(cb -> WebmethodsStub.get_user_preference(id, c, cb)));
	}

	/** A typed weather callback: the report, or the error text. */
	static class Weather extends WebmethodsStub.NetCallback_weatherupdate {
		final AtomicReference<Object> r = new AtomicReference<>();

		@Override
		public void ok_inBGT(WeatherReport wr) {
			r.set(wr);
		}

		@Override
		public void error_inBGT(Exception e) {
			r.set(e.getMessage());
		}

		Object await() {
			TestSupport.await(() -> r.get() != null);
			return r.get();
		}
	}

	@Test
	public void weatherCarriesTheAskedPositionAndMarkersOrUnknownMethodsReachError() throws Exception {
		Weather w = new Weather();
		// The stub echoes the requested position: lat and lon come back exactly as sent.
		WebmethodsStub.weatherupdate("48.137", "-11.575", id, "", c, w);
		WeatherReport wr = (WeatherReport) w.await();
		assertEquals("48.137", wr.get_address().get_lat());
		assertEquals("-11.575", wr.get_address().get_lon());
		assertNotNull(wr.get_currentconditions());
		// The stub's report carries seven forecast entries.
		assertEquals(7, wr.get_weeklyforecast().length);

		// A known key gives a report whose address is returned; an empty key gives the !!Empty!!
		// marker through error_inBGT.
		assertTrue(cellidlookup("cell-17") instanceof GenericAddressAdapter);
		assertEquals("!!Empty!!", cellidlookup(""));

		// An unknown method name sent straight to the endpoint must reach error_inBGT with
		// !!Error!! as the exception message, not ok_inBGT.
		JSONObject bad = new JSONObject();
		bad.put("method", "nosuchmethod");
		Weather u = new Weather();
		c.runRpcTask(c.createHttpPOSTTask(c.ctx, WebmethodsHelper.getUrl(), bad, u));
		assertEquals("!!Error!!", u.await());
	}

	/**
	 * Returns the report's address on success, or the error message text.
	 */
	Object cellidlookup(String key) throws Exception {
		AtomicReference<Object> r = new AtomicReference<>();
		WebmethodsStub.cellidlookup(key, id, c, new WebmethodsStub.NetCallback_cellidlookup() {
			public void ok_inBGT(WeatherReport wr) { r.set(wr.get_address()); }
			public void error_inBGT(Exception e) { r.set(e.getMessage()); }
		});
		TestSupport.await(() -> r.get() != null);
		return r.get();
	}

	@Test
	public void placesearchFindsByPartOfTheName() throws Exception {
		AtomicReference<SearchResults> r = new AtomicReference<>();
		// The query is a case-insensitive fragment of Juniper Lane Bakery and must match exactly
		// one place.
		WebmethodsStub.placesearch("LANE bak", id, c, new WebmethodsStub.NetCallback_placesearch() {
			public void ok_inBGT(SearchResults s) { r.set(s); }
		});
		TestSupport.await(() -> r.get() != null);
		assertEquals(1, r.get().get_results().length);
		assertEquals("Juniper Lane Bakery", r.get().get_results()[0].get_name());
		assertEquals("pa1", r.get().get_results()[0].get_place_id());
	}

	@Test
	public void smartpeopleAnswersOnlyPeopleWithinRangeAndResetForgetsThem() throws Exception {
		// A at the spot, F 11 km away, then B 100 m from A asks within 1 km.
		String[][] who = {{"A", "-45.5", "170.5"}, {"F", "-45.6", "170.5"}, {"B", "-45.5009", "170.5"}};
		List<String> seen = new ArrayList<>();
		// Each call registers its sender as well as asking, so A and F are stored before B asks;
		// 0.1 degree of latitude is about 11 km, and 0.0009 about 100 m.
		for (String[] p : who) {
			Object r = people(p);
			if (p[0].equals("B"))
				for (PersonAdapter pa : ((PersonAdapterList) r).get_personRay())
					if (pa.get_token().startsWith(id))
						seen.add(pa.get_token() + " " + pa.get_jsonpayload());
		}
		assertEquals(List.of(id + "A {\"n\":\"A\"}"), seen);
		// After reset, C at B's spot finds nobody, not even A, and the empty answer arrives
		// through error_inBGT as !!Empty!!.
		answer(cb -> WebmethodsStub.reset(c, cb));
		assertEquals("!!Empty!!", people(new String[] {"C", "-45.5009", "170.5"}));
	}

	/** Asks for the people within 1 km of who = {token suffix, lat, lon}: the list, or the error text. */
	Object people(String[] who) throws Exception {
		AtomicReference<Object> r = new AtomicReference<>();
		// Only the token (id plus suffix), the payload and the position vary between calls; the
		// other arguments, including the 1000 m radius, stay fixed.
		WebmethodsStub.smartpeople("prod", id + who[0], "android", "key", "app", "{\"n\":\"" + who[0] + "\"}", who[1], who[2], "still", "1000", c,
				new WebmethodsStub.NetCallback_smartpeople() {
					public void ok_inBGT(PersonAdapterList pl) { r.set(pl); }
					public void error_inBGT(Exception e) { r.set(e.getMessage()); }
				});
		TestSupport.await(() -> r.get() != null);
		return r.get();
	}

	@Test
	public void noCoverageReachesNocoverage() throws Exception {
		// Robolectric's shadow clears the active network so NetClient sees no coverage; the old
		// value is restored in finally so later tests still have a network.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo before = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		try {
			// CopyOnWriteArrayList because callbacks add to it from another thread while the test
			// thread reads it.
			List<String> got = new CopyOnWriteArrayList<>();
			WebmethodsStub.pingback("x", c, new NetCallback() {
				public void ok_inBGT(byte[] b) { got.add("ok"); }
				public void nocoverage_inBGT(Context a) { got.add("nocoverage"); }
				public void end_inBGT() { got.add("end"); }
			});
			TestSupport.await(() -> got.contains("end"));
			// The order is exact: nocoverage is reported, ok never is, and end comes last.
			assertEquals(List.of("nocoverage", "end"), got);
		} finally {
			shadowOf(cm).setActiveNetworkInfo(before);
		}
	}
}
