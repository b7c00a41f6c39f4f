/*
 * Holds a smartpeople answer as raw text and turns it into PersonAdapter objects on demand.
 * transformFromString never fails. get_personRay parses the whole text again on every call and
 * returns a new array each time.
 */
package adapters.geonames;

import zen.rpc.json.me.JSONArray;
import zen.rpc.json.me.JSONException;
import zen.rpc.json.me.JSONObject;

/**
 * The body of a smartpeople answer: {"personRay": [person, ...]} (see PersonAdapter). The text is
 * parsed when the list is read, so malformed text shows up there as a JSONException.
 */
public class PersonAdapterList {

	private final String text;

	private PersonAdapterList(String text) {
		this.text = text;
	}

	public static PersonAdapterList transformFromString(String text) {
		return new PersonAdapterList(text);
	}

	public PersonAdapter[] get_personRay() throws JSONException {
		// A text without a "personRay" array, or with an element that is not an object, throws
		// JSONException here.
		JSONArray ray = new JSONObject(text).getJSONArray("personRay");
		PersonAdapter[] people = new PersonAdapter[ray.length()];
		for (int i = 0; i < people.length; i++)
			people[i] = PersonAdapter.fromJSON(ray.getJSONObject(i));
		return people;
	}
}
