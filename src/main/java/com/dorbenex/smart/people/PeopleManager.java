package com.dorbenex.smart.people;

import com.javadocmd.simplelatlng.util.LengthUnit;
import com.dorbenex.R;
import com.dorbenex.zen.core.AppData;
import com.dorbenex.zen.core.localevent.LocalEventsManager;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

import utils.SharedUtils;

public enum PeopleManager {

    INSTANCE;

    private final String serviceKey = "smart_people";
    private AppData appData;
    private int searchRadius = 8000;
    private String dataPayload = null;
    private String userToken = null;
    private String productName = null;

    /**
     * The API key is checked only once appData is set; without it, only a non-empty user token is
     * required. Any failure throws IllegalStateException.
     */
    private void validateSettings(){
        if (appData != null && (!appData.isApiKeyValidated() || SharedUtils.isNullOrEmpty(appData.getApiKey())))
            throw new IllegalStateException("You must set a valid API Key before you can use Smart People.");

        if (SharedUtils.isNullOrEmpty(userToken))
            throw new IllegalStateException("You must specify a user token for this user");
    }

    /**
     * Only the first AppData is kept; later calls are ignored until setAppData replaces it.
     * Synchronized so that two calls racing on a null field cannot both store a value.
     */
    synchronized void initAppData(AppData appData){
        if (this.appData == null) {
            this.appData = appData;
        }
    }

    /**
     * Replaces the stored AppData unconditionally, unlike {@link PeopleManager#initAppData(AppData)}
     * @param appData The AppData instance used by the application
     */
    void setAppData(AppData appData){
        this.appData = appData;
    }

    /**
     * If available, get this user's data payload. Can be null
     * @return The user's payload data, or null
     */
    public String getDataPayload() {
        return dataPayload;
    }

    public String getProductName(){
        return productName;
    }

    /**
     * Get the configured search radius for People requests.
     * @return The search radius in meters
     */
    public int getSearchRadius() {
        return searchRadius;
    }

    /**
     * Get this user's user token
     * @return The user's user token, or null if one has not been set
     */
    public String getUserToken(){
        return userToken;
    }

    /**
     * Set the user's data payload, which can be any string-encodable data
     * @param dataPayload String representation of the user's data payload
     */
    public void setDataPayload(String dataPayload) {
        // Validation runs before storing, so a missing token throws and leaves the previous
        // payload in place.
        validateSettings();
        this.dataPayload = dataPayload;
        // SmartPeopleService listens for evt_payload_set. Without appData there is no event, and
        // the payload is only sent on the next timer refresh.
        if (appData != null)
            LocalEventsManager.fireEvent(appData, R.id.evt_payload_set, "Payload has been set", dataPayload);
    }

    public void setProductName(String productName){
        this.productName = productName;
    }

    /**
     * Sets the search radius in meters for People lookups. By default,
     * the search radius in Smart People is 8000 meters, and any value set for the radius
     * that is less than zero will be silently set to zero.
     * @param rangeForSearch The search radius, in meters
     */
    public void setSearchRadius(int rangeForSearch) {
        // Negative values clamp to 0, e.g. -50 becomes 0. Values of 0 and above are stored as
        // given.
        if (rangeForSearch < 0)
            this.searchRadius = 0;
        else
            this.searchRadius = rangeForSearch;
    }

    /**
     * Sets the search radius for People lookups, converted to meters. By default,
     * the search radius in Smart People is 8000 meters.
     * @param rangeForSearch The search radius
     * @param units          The units in which rangeForSearch has been expressed
     */
    public void setSearchRadius(int rangeForSearch, LengthUnit units) {
        // The converted value is truncated by the cast, e.g. 2 miles is 3218.688 m and is stored
        // as 3218.
        if (units != LengthUnit.METER)
            rangeForSearch = (int) units.convertTo(LengthUnit.METER, rangeForSearch);

        AndroidUtils.log(IconPaths.DORBENEX_System, "Setting search radius to " + rangeForSearch + " meters");
        // The clamp to zero happens after conversion and after the log line, so the log can show a
        // negative value that is stored as 0.
        this.setSearchRadius(rangeForSearch);
    }

    /**
     * Set the user's user token. User tokens are never checked for validity.
     * This operation will overwrite the existing user token in the case that one has already been
     * created.
     * @param userToken The value of the token to set
     */
    public void setUserToken(String userToken){
        // Null and empty tokens are accepted here; validateSettings and refreshPeople reject them
        // later.
        this.userToken = userToken;
    }
}
