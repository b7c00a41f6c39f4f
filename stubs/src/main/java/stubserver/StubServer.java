// Stand-in for the SDK's server and the places host: a small working replacement on port 9090 of
// this machine (HTTPS for the SDK's server, plain HTTP for the places host).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

public class StubServer {

	static HttpServer server;
	/** Every POST that reached the server, oldest first (fields as sent). */
	static final List<Map<String, String>> calls = new ArrayList<>();
	/** Payloads kept by adduseraccount (key "account:" + token) and add_user_preference ("pref:" + api_key). */
	static final Map<String, String> kept = new HashMap<>();

	/** Starts the server once per JVM; a port already taken is taken to be this server, started elsewhere. */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		HttpsServer s;
		HttpServer places;
		try {
			// appserver.example: HTTPS, with the key and certificate that javax.net.ssl.keyStore names (stubs/appserver.p12)
			s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 9090), 0);
			s.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
			// places.example: plain HTTP, on its own loopback address (stubs/hosts)
			places = HttpServer.create(new InetSocketAddress("127.0.0.2", 9090), 0);
		} catch (BindException e) {
			System.err.println("StubServer: port 9090 already in use, assuming the server runs there");
			return;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		s.createContext("/secure/rpc", StubServer::rpc);
		s.createContext("/images/", StubServer::image);
		places.createContext("/secure/rpc", StubServer::rpc);
		// The dispatcher threads take the daemon flag of the thread that starts them, so they never keep a JVM alive.
		Thread t = new Thread(() -> {
			s.start();
			places.start();
		});
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		server = s;
	}

	/** The fields of each POST with this method that reached the server, oldest first. */
	public static synchronized List<Map<String, String>> calls(String method) {
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> f : calls) {
			if (method.equals(f.get("method"))) {
				l.add(f);
			}
		}
		return l;
	}

	static void rpc(HttpExchange ex) throws IOException {
		if ("GET".equals(ex.getRequestMethod())) {
			send(ex, PlacesMethods.get(parseForm(ex.getRequestURI().getRawQuery())), "application/json");
			return;
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> fields = type != null && type.startsWith("multipart/form-data")
				? parseMultipart(body, type) : parseForm(new String(body, StandardCharsets.UTF_8));
		String answer;
		try {
			answer = answer(fields);
		} catch (RuntimeException e) {
			e.printStackTrace();
			answer = "!!Error!!";
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
			gz.write(answer.getBytes(StandardCharsets.UTF_8));
		}
		// No Content-Encoding header: the client un-gzips the raw body itself (GzipResponseHandler).
		send(ex, bos.toByteArray(), "text/plain; charset=UTF-8");
	}

	static synchronized String answer(Map<String, String> f) {
		calls.add(f);
		String m = f.get("method");
		if (m == null) {
			return "!!Error!!";
		}
		String a = WeatherMethods.answer(m, f);
		if (a == null) {
			a = PeopleMethods.answer(m, f);
		}
		if (a == null) {
			a = PlacesMethods.answer(m, f);
		}
		if (a != null) {
			return a;
		}
		switch (m) {
		case "isapikeyvalid":
			return "false"; // licence: never valid
		case "sendemail":
		case "android_sdk_snapshot":
		case "ios_sdk_snapshot":
		case "pingback":
		case "markuseraction":
		case "markadclicked":
		case "markadaction":
		case "add_download":
			return "OK"; // kept in calls
		case "adduseraccount":
			kept.put("account:" + f.get("token"), f.get("payload"));
			return "OK";
		case "add_user_preference":
			kept.put("pref:" + f.get("api_key"), f.get("payload"));
			return "OK";
		case "getuseraccount":
			return orEmpty(kept.get("account:" + f.get("token")));
		case "get_user_preference":
			return orEmpty(kept.get("pref:" + f.get("api_key")));
		case "reset":
			calls.clear();
			kept.clear();
			PeopleMethods.people.clear();
			return "OK";
		default:
			return "!!Error!!"; // also addapikey and addroslicperp (licence: always refused)
		}
	}

	static String orEmpty(String v) {
		return v == null ? "!!Empty!!" : v;
	}

	/** GET /images/<name>.png (the name may hold folders, such as weather/sunny): a solid 16x16 square whose colour comes from the name. */
	static void image(HttpExchange ex) throws IOException {
		Matcher mt = Pattern.compile("/images/(.+)\\.png").matcher(ex.getRequestURI().getPath());
		byte[] png = null;
		if (mt.matches()) {
			BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(mt.group(1).hashCode() & 0xFFFFFF));
			g.fillRect(0, 0, 16, 16);
			g.dispose();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(img, "png", bos);
			png = bos.toByteArray();
		}
		send(ex, png, "image/png");
	}

	/** Sends the bytes as they are, or 404 when there are none. */
	static void send(HttpExchange ex, byte[] bytes, String type) throws IOException {
		if (bytes == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
		}
		ex.close();
	}

	/** key=value&... (URL-encoded, UTF-8) to a map; null gives an empty map. */
	static Map<String, String> parseForm(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null && !s.isEmpty()) {
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	/** multipart/form-data (HttpMultipartRequest's format) to a map; a file part is kept as UTF-8 text under its field name. */
	static Map<String, String> parseMultipart(byte[] body, String type) {
		Map<String, String> m = new HashMap<>();
		String boundary = type.substring(type.indexOf("boundary=") + 9);
		// ISO-8859-1 keeps every byte as one char, so the parts can be cut as text.
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int end = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (end < 0 || !name.find() || name.start() > end) {
				continue;
			}
			String value = part.substring(end + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			m.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return m;
	}
}
