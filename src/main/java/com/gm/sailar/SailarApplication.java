/*
 * Extends the SDK's AppData so that its setup runs first. It then configures Parse once per
 * process with the local datastore switched on.
 */
package com.gm.sailar;

import com.dorbenex.zen.core.AppData;
import com.parse.Parse;

/**
 * The app's Application: the SDK's AppData plus Parse, whose local datastore keeps the saved events.
 */
public class SailarApplication extends AppData {
    // Only the local datastore is used, so the server is never called.
    private static final String PARSE_APP_ID = "sailar";
    private static final String PARSE_CLIENT_KEY = "YOUR_CLIENT_KEY";
    private static final String PARSE_SERVER = "http://localhost:1337/parse/";

    @Override
    public void onCreate() {
        // AppData's own onCreate runs before Parse is set up, so nothing Parse-related is ready
        // during it.
        super.onCreate();
        // The fromLocalDatastore queries in SavedEventsActivity depend on enableLocalDataStore
        // being part of this configuration.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .enableLocalDataStore()
                .applicationId(PARSE_APP_ID)
                .clientKey(PARSE_CLIENT_KEY)
                .server(PARSE_SERVER)
                .build());
    }
}
