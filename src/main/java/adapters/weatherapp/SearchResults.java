/*
 * Parses a placesearch answer once into an array of immutable Place values. transformFromString is
 * the only way to build one, and Place's package-private constructor limits the creation of places
 * to this package.
 */
package adapters.weatherapp;

import zen.rpc.json.me.JSONArray;
import zen.rpc.json.me.JSONException;
import zen.rpc.json.me.JSONObject;

/**
 * The answer of the placesearch web method: {"results":[{"place_id","name","lat","lng","vicinity"}, ...]}.
 */
public class SearchResults {

	private final Place[] results;

	private SearchResults(Place[] results) {
		this.results = results;
	}

	/**
	 * Text that is not such an object throws IllegalArgumentException, which the web method's
	 * caller reports through error_inBGT.
	 */
	public static SearchResults transformFromString(String s) {
		try {
			// A missing "results" array, or an element that is not an object, ends here as a
			// JSONException. The IllegalArgumentException below carries the whole answer text.
			JSONArray ray = new JSONObject(s).getJSONArray("results");
			Place[] places = new Place[ray.length()];
			for (int i = 0; i < places.length; i++) {
				JSONObject p = ray.getJSONObject(i);
				// The constructor takes name first, not place_id as in the JSON order, and the
				// longitude key is "lng". A missing member stays null.
				places[i] = new Place(p.optString("name", null), p.optString("place_id", null),
						p.optString("lat", null), p.optString("lng", null), p.optString("vicinity", null));
			}
			return new SearchResults(places);
		} catch (JSONException e) {
			throw new IllegalArgumentException("Bad placesearch answer: " + s, e);
		}
	}

	public Place[] get_results() {
		// The array itself is returned, so a caller that replaces an element changes it for every
		// holder of this SearchResults.
		return results;
	}

	/**
	 * One place found by its name.
	 */
	public static class Place {
		private final String name, place_id, lat, lng, vicinity;

		Place(String name, String place_id, String lat, String lng, String vicinity) {
			this.name = name;
			this.place_id = place_id;
			this.lat = lat;
			this.lng = lng;
			this.vicinity = vicinity;
		}

		public String get_name() {
			return name;
		}

		public String get_place_id() {
			return place_id;
		}

		public String get_lat() {
			return lat;
		}

		public String get_lng() {
			return lng;
		}

		public String get_vicinity() {
			return vicinity;
		}
	}
}
