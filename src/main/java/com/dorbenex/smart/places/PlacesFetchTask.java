package com.dorbenex.smart.places;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dorbenex.R;
import com.dorbenex.zen.core.AppData;
import com.dorbenex.zen.core.db.DbKVP;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

import constants.SharedConstants;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.SharedUtils;

/**
 * Fetches places, their details and (optionally) their photos, then stores and publishes them.
 */
class PlacesFetchTask extends AsyncTask<String, Integer, List<PlaceEntry>> {

    final SmartPlacesService smartPlacesService;

    PlacesFetchTask(SmartPlacesService smartPlacesService) {
        this.smartPlacesService = smartPlacesService;
    }

    /**
     * Task which fetches places from the web.
     */
    @Override
    protected List<PlaceEntry> doInBackground(String... params) {
        // More than one param yields null, which onPostExecute treats as "nothing fetched", so
        // nothing is saved or published.
        if (params.length > 1) {
            return null;
        }
        List<PlaceEntry> retVal = new ArrayList<PlaceEntry>();
        try {
            // With no params, params[0] throws inside this try, and the outer catch returns the
            // empty list.
            String pJson = fetchContent(params[0]);
            if (SharedUtils.isNullOrEmpty(pJson)) {
                // An empty list is also skipped in onPostExecute, so the previously saved and
                // published places stay as they are.
                return retVal; //return an empty list
            }
            List<String> placeIds = parsePlaceIds(pJson);
            //should have all of the place IDs
            AndroidUtils.log(IconPaths.DORBENEX_SmartPlaces, "Extracted " + placeIds.size() + " place ids");
            PlaceEntry place;
            // Each place has its own try, so one failing details fetch or parse drops only that
            // place, not the whole list.
            for (String placeId : placeIds) {
                if (placeId == null) {
                    continue;
                }
                //build the details url
                try {
                    String placeDetailsUrl = buildDetailsUrl(placeId);
                    //get the details json for each place id so we can construct a PlaceEntry
                    pJson = fetchContent(placeDetailsUrl);
                    // An empty details body makes the JSONObject constructor throw, and the catch
                    // below skips that place.
                    JSONObject placeJson = new JSONObject(pJson);
                    //create an entry from the details json
                    place = parsePlace(placeJson);
                    // parsePlace returns null only for a null object, so any parsed details object
                    // becomes an entry here.
                    if (place == null) {
                        continue;
                    }
                    retVal.add(place);
                } catch (Exception e) {
                    AndroidUtils.logErr(IconPaths.DORBENEX_SmartPlaces, "An error occurred fetching place details: ", e);
                }
            }//end place loop
            AndroidUtils.log(IconPaths.DORBENEX_SmartPlaces, "Constructed " + retVal.size() + " PlaceEntry objects from the results.");

            //should have the list of places here
            if(smartPlacesService.settings.isIncludingImages()){
            AndroidUtils.log(IconPaths.DORBENEX_SmartPlaces, "Downloading images");
            long imgSt = System.currentTimeMillis();
            //bitmap downloading starts happening here
            for (PlaceEntry p : retVal) {
                try {
                    downloadPhotos(p); //images end up on the PlaceEntry
                } catch (Exception e) {
                    AndroidUtils.logErr(IconPaths.DORBENEX_SmartPlaces, "An error occurred fetching Place Photos.", e);
                }
            }
            long imgEt = System.currentTimeMillis();
            // Integer division truncates, e.g. 1999 ms is logged as 1 second.
            long imgtd = (imgEt - imgSt) / 1000;
            AndroidUtils.log(IconPaths.DORBENEX_SmartPlaces, "SmartPlaces - Took " + imgtd + " seconds to download images");
             }
        } catch (Exception e) {
            // Entries added before a failure stay in retVal, so a partial list can still be saved
            // and published.
            AndroidUtils.logErr(IconPaths.DORBENEX_SmartPlaces, "An error occurred fetching Places: ", e);
        }
        return retVal;
    }

    /**
     * Saves the fetched places to the DB and publishes them.
     *
     * @param placeList List of PlaceEntry objects that were fetched from the web.
     */
    @Override
    protected void onPostExecute(List<PlaceEntry> placeList) {
        AppData appData = smartPlacesService.getAppData();
        // Only a non-empty list replaces the stored and observed places. Null or empty leaves both
        // untouched.
        if(appData!=null && placeList != null && placeList.size() > 0){
            // Saved before publishing. saveToDb catches its own errors, so the value is published
            // even if the save fails.
            saveToDb(placeList);
            appData.observablePropertyManager.setValue(R.id.op_SmartPlaces, placeList);
        }else{
            AndroidUtils.log(IconPaths.DORBENEX_SmartPlaces, "Places not refreshed due to empty or null placeList.");
        }
    }

    /**
     * Parses a {@link PlaceEntry} from the required JSON information
     *
     * @param pJson JSONObject of the Place we want to parse
     * @return A fully formed PlaceEntry object (if it can be)
     */
    private PlaceEntry parsePlace(JSONObject pJson) {
        if (pJson == null) return null;
        PlaceEntry p = null;

        String placeName = pJson.optString("name", null);
        String address = pJson.optString("address", null);
        String phone = pJson.optString("phone_number", null);
        String intlPhone = pJson.optString("international_phone_number", null);
        String iconUrl = pJson.optString("icon_url", null);
        String placeId = pJson.optString("place_id", null);
        // optDouble gives -1 when rating is missing or not numeric, and -1 is then stored as a
        // null rating.
        Double rating = pJson.optDouble("rating", -1D) == -1D ? null : pJson.optDouble("rating", -1D);
        String googleUrl = pJson.optString("url", null);
        String vicinity = pJson.optString("vicinity", null);
        String website = pJson.optString("website", null);
        PriceLevel priceLvl = parsePriceLevel(pJson);
        Double lat = parseLat(pJson);
        Double lng = parseLng(pJson);
        List<String> photoUrls = parsePhotoUrls(pJson);
        List<PlaceType> placeTypes = parseTypes(pJson);
        List<Review> reviews = parseReviews(pJson);
        String[] hours = parseOpenHours(pJson);


        // The entry is always built, even when name, coordinates or id are null.
        p = new PlaceEntry(placeName, lat, lng, placeId);
        p.setAddress(address);
        p.setPhoneNumber(phone);
        p.setIconUrl(iconUrl);
        p.setRating(rating);
        p.setUrl(googleUrl);
        p.setVicinity(vicinity);
        p.setWebsite(website);
        p.setTypes(placeTypes);
        p.setReviews(reviews);
        p.setInternationalPhoneNumber(intlPhone);
        p.setPhotoUrls(photoUrls);
        p.setOpenHours(hours);
        p.setPriceLevel(priceLvl);

        return p;
    }

    /**
     * Parses an array of Google Place IDs from a JSON string which is the result of an API query
     *
     * @param j JSON String which was the result of Google Places API query
     * @return A List of Strings representing Google Place IDs
     * @throws JSONException
     */
    private List<String> parsePlaceIds(String j) throws JSONException {
        List<String> retVal = new ArrayList<String>();

        JSONArray resultsArray = getResultsArray(j);
        // A response without "results" gives an empty id list, not an error.
        if (resultsArray != null && resultsArray.length() > 0) {
            for (int i = 0; i < resultsArray.length(); i++) {
                JSONObject pObj = getPlaceObject(resultsArray, i);
                if (pObj != null) {
                    String placeId = pObj.optString("place_id", null);
                    // Null or empty ids are skipped. Duplicate ids are kept and fetched once each.
                    if (SharedUtils.notNullOrEmpty(placeId)) {
                        retVal.add(placeId);
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Extracts the "results" array of place objects from the places response.
     *
     * @param placesResponseJson JSON string response of the initial places fetch
     * @return JSONArray - the "results" array, or null if the response has none
     * @throws JSONException
     */
    private JSONArray getResultsArray(String placesResponseJson) throws JSONException {
        JSONObject jsonObject = new JSONObject(placesResponseJson);
        if (!jsonObject.has("results")) {
            //doesn't have results, return null
            AndroidUtils.log(IconPaths.DORBENEX_SmartPlaces, "Places JSON doesn't have 'results' attribute. Returning null.");
            return null;
        }
        // Throws JSONException if "results" is not an array. doInBackground catches it and returns
        // an empty list.
        return jsonObject.getJSONArray("results");
    }

    /**
     * This exists so we don't have to check of an index-out-of-bounds exception everywhere
     *
     * @param resultsArray JSONArray with all of the results from a places query
     * @param i            index of the place you want to be returned
     * @return JSONObject representing the Place at the given index
     */
    private JSONObject getPlaceObject(JSONArray resultsArray, int i) {
        JSONObject retVal = null;
        try {
            // Throws for a non-object entry. That entry becomes null and is skipped by
            // parsePlaceIds.
            retVal = resultsArray.getJSONObject(i);
        } catch (Exception e) {
            AndroidUtils.logErr(IconPaths.DORBENEX_SmartPlaces, "Error retrieving Place JSONObject from JSON Array", e);
        }
        return retVal;
    }

    /**
     * Returns a fully formed URL with everything you need for the network call to retrieve Place
     * details.
     *
     * @param placeId GOOGLE maps place ID for the place that we want details
     * @return A URL which if queried will return a JSON string with the details of the Place
     */
    private String buildDetailsUrl(String placeId) {
        return "http://places.example:9090/secure/rpc?method=get_place&authkey=YOUR_AUTH_KEY&place_id=" + placeId;
    }

    /**
     * Fetches content from a URL.
     *
     * @param strUrl String URL to GET content from
     * @return String representing the URL response. Hopefully will be data.
     * @throws java.io.IOException If the fetch fails.
     */
    private String fetchContent(String strUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(strUrl).openConnection();
        InputStream stream = null;
        try {
            // HttpURLConnection throws IOException here for HTTP error statuses, so fetchContent
            // throws instead of returning an error body.
            stream = connection.getInputStream();
            connection.getResponseCode();
            return readStream(stream);
        } finally {
            // Runs on success and on failure. The stream itself is closed by readStream.
            connection.disconnect();
        }
    }

    /**
     * @param s InputStream object
     * @return InputStream converted to String object
     */
    private String readStream(InputStream s) {
        String rxStr = "";
        try {
            if (s == null) {
                return rxStr;
            }
            // The "\\A" delimiter matches only at input start, so the whole stream comes back as
            // one token. An empty stream leaves "".
            Scanner scanner = new Scanner(s).useDelimiter("\\A");
            if (scanner.hasNext()) {
                rxStr = scanner.next();
            }
        } finally {
            try {
                if (s != null) {
                    s.close();
                }
            } catch (Exception e) {
                AndroidUtils.logErr(IconPaths.DORBENEX_SmartPlaces, "Error closing input stream.", e);
            }
        }
        return rxStr;
    }//end readStream

    /**
     * Parses the price level value out of a Place details JSON object.
     *
     * @param placeJSONObject JSONObject to pull the PriceLevel (if present) out of.
     * @return The PriceLevel for the place if the value can be retrieved, or null
     */
    private PriceLevel parsePriceLevel(JSONObject placeJSONObject) {
        // optInt gives -1 when price_level is missing or not numeric.
        int priceVal = placeJSONObject.optInt("price_level", -1);
        PriceLevel retVal = null;
        if (priceVal != -1) { //-1 indicates the value was null
            try {
                // The integer is used as the enum ordinal, so it depends on the declaration order
                // of PriceLevel. An out-of-range value, including any other negative, throws and
                // yields null.
                retVal = PriceLevel.values()[priceVal];
            } catch (Exception e) {
                //this catches any ArrayOutOfBounds Exception
                AndroidUtils.logErr(IconPaths.DORBENEX_SmartPlaces, "Error converting JSON Integer to PriceLevel Enum", e);
            }
        }
        //what's returned here is a valid PriceLevel or null
        return retVal;
    }

    /**
     * Downloads the photos of a place concurrently into the place's image list.
     */
    private void downloadPhotos(PlaceEntry place) {
        List<String> photoUrls = place.getPhotoUrls();
        // With no urls, the place's existing images are left unchanged.
        if (photoUrls.size() < 1) {
            return;
        }
        List<Bitmap> photos = place.getImages();
        // Cleared first so the list holds only bitmaps from this run.
        photos.clear();

        // pool with one thread per photo url
        ExecutorService exec = Executors.newFixedThreadPool(photoUrls.size());

        for (String url : photoUrls) {
            try {
                PhotoDownloadTask pt = new PhotoDownloadTask(this, url, photos);
                exec.execute(pt);

            } catch (Exception e) {
                AndroidUtils.logErr(IconPaths.DORBENEX_SmartPlaces, "Error downloading photo for place: " + place.getName(), e);
            }
        }//end for loop over photosUrls

        // Stops new submissions. Downloads already queued keep running.
        exec.shutdown();

        try {
            // Waits up to 35 s. If that runs out, shutdownNow interrupts the workers and waits
            // another 35 s. Places are handled one after another, so each can take about 70 s at
            // worst.
            boolean finshed = exec.awaitTermination(35, TimeUnit.SECONDS);//35 seconds for all threads to execute
            if (!finshed) {
                exec.shutdownNow();
                finshed = exec.awaitTermination(35, TimeUnit.SECONDS);
                if (!finshed) {
                    AndroidUtils.logErr(IconPaths.DORBENEX_SmartPlaces, "pool did not terminate!");
                }
            }
        } catch (Exception e2) {
            AndroidUtils.logErr(IconPaths.DORBENEX_SmartPlaces, "An error happened downloading photos.", e2);
            // Reached when awaitTermination is interrupted. The workers are interrupted too.
            exec.shutdownNow();
        }
        }

    /**
     * Downloads a bitmap from the URL, does not handle an external cache.
     *
     * @param url Fully {@link java.net.URL} of the bitmap to download
     * @return The Bitmap retrieved, or null
     */
    Bitmap downloadBitmap(String url) {
        // Package-private so PhotoDownloadTask can call it from pool threads.
        Bitmap bm = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream is = connection.getInputStream();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at half width and half height, so a quarter of the pixels, e.g. 800x600
            // becomes 400x300.
            options.inSampleSize = 2;
            // decodeStream returns null for data it cannot decode, and such photos are not added.
            bm = BitmapFactory.decodeStream(is, null, options);
            is.close();
        } catch (Exception e) {
            AndroidUtils.logErr(IconPaths.DORBENEX_SmartPlaces, "Error downloading image.", e);
        } finally {
            // Runs on success and on failure, as in fetchContent.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bm;
    } //end downloadBitmap

    /**
     * Parses the Longitude for this {@link PlaceEntry} or returns null if the object has no Longitude
     *
     * @param placeJSONObject
     * @return The {@link Double} value of the Longitude for this {@link PlaceEntry}
     */
    private Double parseLng(JSONObject placeJSONObject) {
        //returns null if they don't have an object
        Double retVal = null;
        try {
            // -1000 lies outside every valid longitude (±180), so it cannot clash with a real
            // value.
            Double r = placeJSONObject.optDouble("lng", -1000);
            if (r != -1000) {
                retVal = r;
            }
        } catch (Exception e) {
            //just loggem, and assume that the property will be null in the PlaceEntry constructor
            AndroidUtils.logErr(IconPaths.DORBENEX_SmartPlaces, "Error getting lng from place object. Returning null", e);
        }
        return retVal;
    }

    /**
     * @param placeJSONObject JSONObject representing the place details object
     * @return lat for the place, or null, if it has no lat key
     */
    private Double parseLat(JSONObject placeJSONObject) {
        //returns null if they don't have an object
        Double retVal = null;
        try {
            // -1000 lies outside every valid latitude (±90), so it cannot clash with a real value.
            Double r = placeJSONObject.optDouble("lat", -1000);
            if (r != -1000) {
                retVal = r;
            }
        } catch (Exception e) {
            //just loggem, and assume that the property will be null in the PlaceEntry constructor
            AndroidUtils.logErr(IconPaths.DORBENEX_SmartPlaces, "Error getting lat from place object. Returning null", e);
        }
        return retVal;
    }

    /**
     * Parses an array of photo URLs from a Place JSONObject
     *
     * @param placeJSONObject
     * @return {@link List} String of Photo URLs for the place
     */
    private List<String> parsePhotoUrls(JSONObject placeJSONObject) {
        List<String> retVal = new ArrayList<String>();
        try {
            JSONArray photos = placeJSONObject.optJSONArray("photos");
            if (photos == null) {
                return retVal;
            }
            for (int i = 0; i < photos.length(); i++) {
                try {
                    String imgUrl = photos.optString(i, null);
                    // Missing or empty entries are skipped, so the list may be shorter than the
                    // JSON array.
                    if (imgUrl != null && imgUrl.length() > 0) {
                        retVal.add(imgUrl);
                    }
                } catch (Exception e) {
                    //don't really care - log it, but continue
                    AndroidUtils.logErr(IconPaths.DORBENEX_SmartPlaces, "An error occurred fetching img url.", e);
                }
            }
        } catch (Exception e) {
            //log it and return the empty array
            AndroidUtils.logErr(IconPaths.DORBENEX_SmartPlaces, "An error ocurred extracting photos JSONArray", e);
        }
        return retVal;
    }

    /**
     * Parses {@link PlaceType} list from a JSON representation of a Place
     *
     * @param placeJSONObject
     * @return List of place types, empty if none could be parsed
     */
    private List<PlaceType> parseTypes(JSONObject placeJSONObject) {
        List<PlaceType> retVal = new ArrayList<PlaceType>();
        try {
            // A missing "types" key throws here and yields an empty list.
            JSONArray typeJAry = placeJSONObject.getJSONArray("types");
            for (int i = 0; i < typeJAry.length(); i++) {
                try {
                    String typeStr = typeJAry.optString(i, "");
                    // Names are upper-cased to match the enum constants. An unknown name makes
                    // valueOf throw, and only that type is skipped.
                    PlaceType addType = PlaceType.valueOf(typeStr.toUpperCase());
                    retVal.add(addType);
                } catch (Exception e) {
                    AndroidUtils.logErr(IconPaths.DORBENEX_SmartPlaces, "Error Parsing and/or adding PlaceType to list.", e);
                }
            }
        } catch (Exception e) {
            //Null-Pointer/JSONException or something else
            AndroidUtils.logErr(IconPaths.DORBENEX_SmartPlaces, "Error parsing types from places json. Returning empty list.", e);
        }
        return retVal;
    }

    /**
     * Parses an array of place reviews from a JSONObject representing a Place
     *
     * @param placeJSONObject
     * @return List of reviews for a PlaceEntry
     */
    private List<Review> parseReviews(JSONObject placeJSONObject) {
        List<Review> retVal = new ArrayList<Review>();
        try {
            if (placeJSONObject.has("reviews")) {
                JSONArray revJAry = placeJSONObject.getJSONArray("reviews");
                for (int i = 0; i < revJAry.length(); i++) {
                    try {
                        JSONObject revObj = revJAry.getJSONObject(i);
                        // A rating of -1 counts as missing.
                        Integer rating = revObj.optInt("rating", -1) == -1 ? null : revObj.optInt("rating", -1);
                        String revText = revObj.optString("text", null);
                        String authorName = revObj.optString("author_name", null);
                        String authorUrl = revObj.optString("author_url", null);
                        Long time = revObj.optLong("time", -1) == -1 ? null : revObj.optLong("time", -1);
                        // A review with no rating or time is dropped, because unboxing the null
                        // throws and the per-review catch skips it.
                        Review newRev = new Review(rating.intValue(), revText, authorName, authorUrl, time.longValue());
                        retVal.add(newRev);
                    } catch (Exception e) {
                        AndroidUtils.logErr(IconPaths.DORBENEX_SmartPlaces, "Error fetching review.", e);
                    }
                }
            }
        } catch (Exception e) {
            AndroidUtils.logErr(IconPaths.DORBENEX_SmartPlaces, "An error ocurred parsing the reviews for place: ", e);
        }
        return retVal;
    }

    /**
     * Parses an array called open_hours_string.
     *
     * @param placeJSONObject
     * @return The opening hours lines, or null if there are none
     */
    private String[] parseOpenHours(JSONObject placeJSONObject) {
        // Null rather than an empty array when there are no hours.
        String[] retVal = null;
        try {
            JSONArray hoursAry = placeJSONObject.optJSONArray("open_hours_string");
            if (hoursAry != null && hoursAry.length() > 0) {
                // Missing lines become "", so every slot is non-null and positions match the JSON
                // array.
                retVal = new String[hoursAry.length()];
                for (int i = 0; i < hoursAry.length(); i++) {
                    String line = hoursAry.optString(i, null);
                    if (line != null) {
                        retVal[i] = line;
                    } else {
                        retVal[i] = "";
                    }
                }
            }
        } catch (Exception e) {
            AndroidUtils.logErr(IconPaths.DORBENEX_SmartPlaces, "Error getting hours from object", e);
        }
        return retVal;
    }

private void saveToDb(List<PlaceEntry> placeList) {
    //set the db entry for places against the db manager
    try {
        // Called only from onPostExecute after getAppData() was checked non-null.
        DbKVP serviceKVPs = smartPlacesService.getAppData().dbManager.getDB_KVP(SharedConstants.DB_KVP.db_kvp_SmartServicesState.name());
        String places = serializePlaces(placeList);
        AndroidUtils.log(IconPaths.DORBENEX_SmartPlaces, "Saving " + placeList.size() + " places to DB.");
        // Stored as one JSON array string under "smart_places".
        serviceKVPs.add("smart_places", places);

    } catch (Exception dbErr) {
        AndroidUtils.logErr(IconPaths.DORBENEX_SmartPlaces, "An error occurred saving places to DB: ", dbErr);
    }
}

    private String serializePlaces(List<PlaceEntry> places) {//returns a JSON array string
        JSONArray j = new JSONArray();//JSON Array to hold our places
        for (PlaceEntry p : places) {
            try {
                // A place that fails to serialize is left out, and the rest are still saved.
                j.put(new JSONObject(p.toMap()));
            } catch (Exception e) {
                // message that you couldn't serialize a place entry
                AndroidUtils.log(IconPaths.DORBENEX_SmartPlaces, "Error serializing PlaceEntry to json String: " + e.toString());
            }
        }
        return j.toString();
    }//endJSONObjectString

}//end task
