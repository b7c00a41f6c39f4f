// Part of the stand-in for the places host (and the SDK server's placesearch / get_place), serving the places of places.json.
package stubserver;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

class PlacesMethods {

	/** Details JSON of each place: the lines of places.json that start with {"place_id". */
	private static final List<String> places = load();

	private static List<String> load() {
		List<String> list = new ArrayList<>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
				PlacesMethods.class.getResourceAsStream("places.json"), StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null;) {
				line = line.trim();
				if (line.startsWith("{\"place_id\""))
					list.add(line.endsWith(",") ? line.substring(0, line.length() - 1) : line);
			}
		} catch (IOException e) {
			throw new IllegalStateException("places.json unreadable", e);
		}
		return list;
	}

	/**
	 * POST: placesearch -> the places whose name holds searchterm (any case) as
	 * {"results":[{"place_id","name","lat","lng","vicinity"}, ...]}; get_place -> the place's details
	 * JSON, "!!Error!!" for an unknown place_id. Null for any other method.
	 */
	static String answer(String method, Map<String, String> fields) {
		if ("placesearch".equals(method)) {
			String term = String.valueOf(fields.get("searchterm")).toLowerCase(Locale.ROOT);
			List<String> found = new ArrayList<>();
			for (String p : places)
				if (text(p, "name").toLowerCase(Locale.ROOT).contains(term))
					found.add(p);
			return results(found);
		}
		if ("get_place".equals(method)) {
			String p = find(fields.get("place_id"));
			return p == null ? "!!Error!!" : p;
		}
		return null;
	}

	/**
	 * GET /secure/rpc?method=...: search (lat, lng, radius in metres) -> the places within the radius,
	 * in the form of placesearch; get_place (place_id) -> the details JSON; photo (place_id, n) -> a
	 * 64x64 PNG of one colour taken from place_id and n. Null (not found) for anything else.
	 */
	static byte[] get(Map<String, String> query) {
		String method = query.get("method");
		try {
			if ("search".equals(method)) {
				double lat = Double.parseDouble(query.get("lat"));
				double lng = Double.parseDouble(query.get("lng"));
				double radius = Double.parseDouble(query.get("radius"));
				return results(near(lat, lng, radius)).getBytes(StandardCharsets.UTF_8);
			}
			if ("get_place".equals(method)) {
				String p = find(query.get("place_id"));
				return p == null ? null : p.getBytes(StandardCharsets.UTF_8);
			}
			if ("photo".equals(method) && query.get("place_id") != null) {
				BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
				int rgb = (query.get("place_id") + "/" + query.get("n")).hashCode() & 0xFFFFFF;
				for (int i = 0; i < 64 * 64; i++)
					img.setRGB(i % 64, i / 64, rgb);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(img, "png", out);
				return out.toByteArray();
			}
		} catch (RuntimeException | IOException e) {
			return null;
		}
		return null;
	}

	/** The places within radius metres of (lat, lng). */
	private static List<String> near(double lat, double lng, double radius) {
		List<String> found = new ArrayList<>();
		for (String p : places)
			if (PeopleMethods.distance_m(lat, lng, Double.parseDouble(raw(p, "lat")), Double.parseDouble(raw(p, "lng"))) <= radius)
				found.add(p);
		return found;
	}

	/**
	 * The "wikiarticles" and "theaters" members of a weather report at (lat, lng): an article
	 * {"title","summary","lat","lng"} for each place within 3 km, and a theater
	 * {"name","address","lat","lng"} for each of them that is a movie_theater.
	 */
	static String articlesAndTheaters(double lat, double lng) {
		StringBuilder articles = new StringBuilder(), theaters = new StringBuilder();
		for (String p : near(lat, lng, 3000)) {
			String at = ",\"lat\":" + raw(p, "lat") + ",\"lng\":" + raw(p, "lng") + "}";
			articles.append(articles.length() == 0 ? "{" : ",{").append("\"title\":").append(raw(p, "name"))
					.append(",\"summary\":").append(PeopleMethods.quote(text(p, "name") + " is at " + text(p, "vicinity") + ".")).append(at);
			if (p.contains("\"movie_theater\""))
				theaters.append(theaters.length() == 0 ? "{" : ",{").append("\"name\":").append(raw(p, "name"))
						.append(",\"address\":").append(raw(p, "address")).append(at);
		}
		return "\"wikiarticles\":[" + articles + "],\"theaters\":[" + theaters + "]";
	}

	private static String find(String placeId) {
		for (String p : places)
			if (text(p, "place_id").equals(placeId))
				return p;
		return null;
	}

	private static String results(List<String> found) {
		StringBuilder b = new StringBuilder("{\"results\":[");
		for (String p : found) {
			b.append(b.charAt(b.length() - 1) == '[' ? "{" : ",{");
			for (String key : new String[] {"place_id", "name", "lat", "lng", "vicinity"})
				b.append(key.equals("place_id") ? "" : ",").append('"').append(key).append("\":").append(raw(p, key));
			b.append('}');
		}
		return b.append("]}").toString();
	}

	/**
	 * The JSON text of the first value of key in a place line: a string with its quotes, or a number.
	 * The keys read here come before the nested arrays in every line.
	 */
	private static String raw(String place, String key) {
		int start = place.indexOf("\"" + key + "\":") + key.length() + 3;
		int end = start;
		if (place.charAt(start) == '"') {
			for (end = start + 1; place.charAt(end) != '"'; end++)
				if (place.charAt(end) == '\\')
					end++;
			end++;
		} else {
			while (",}]".indexOf(place.charAt(end)) < 0)
				end++;
		}
		return place.substring(start, end);
	}

	/** The value of a string key, unescaped. */
	private static String text(String place, String key) {
		String s = raw(place, key);
		return s.substring(1, s.length() - 1).replaceAll("\\\\(.)", "$1");
	}
}
