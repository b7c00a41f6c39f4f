/*
 * Handles the result of a Smart People web request. On success it turns each returned
 * PersonAdapter into a PersonEntry. It then publishes a non-empty list to the app's SmartPeople
 * observable property and has the owning service persist it through savePeople. On error it only
 * logs the exception and its stack trace, leaving any earlier list in place.
 */
package com.dorbenex.smart.people;

import adapters.geonames.PersonAdapter;
import adapters.geonames.PersonAdapterList;

import com.dorbenex.R;
import com.dorbenex.rpcconnect.WebmethodsStub;
import com.dorbenex.zen.core.AppData;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import zen.rpc.json.me.JSONException;

class PeopleRefreshCallback extends WebmethodsStub.NetCallback_smartpeople {
    final SmartPeopleService service;
    final AppData appData;

    PeopleRefreshCallback(final SmartPeopleService service, final AppData appData){
        this.service = service;
        this.appData = appData;
    }

    /**
     * Failures are logged twice, once briefly and once with the full stack trace captured through
     * a StringWriter.
     */
    @Override
    public void error_inBGT(Exception e) {
        AndroidUtils.log(IconPaths.DORBENEX_SmartPeople, "Error: " + e.toString() + "\n" + e.getMessage());
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        String errString = errors.toString();
        AndroidUtils.log(IconPaths.DORBENEX_SmartPeople, "Error: " + errString);
    }

    @Override
    public void ok_inBGT(PersonAdapterList retval) {
        AndroidUtils.log(IconPaths.DORBENEX_SmartPeople, "Request Successfully returned");

        List<PersonEntry> people = new ArrayList<>();

        try {
            for (PersonAdapter adapter : retval.get_personRay()) {
                PersonEntry person;
                // Each person is built in its own try, so one bad adapter is logged and skipped
                // while the rest of the batch is still kept.
                try {
                    person = new PersonEntry(adapter);
                    // The log line reads the adapter, so only the app's own reads report usage.
                    AndroidUtils.log(IconPaths.DORBENEX_SmartPeople, "Person creation successful - Token: " + adapter.get_token() +
                            "\nLat/Lng: " + adapter.get_lat() + " / " + adapter.get_lon());
                    people.add(person);
                } catch (Exception e) {
                    AndroidUtils.log(IconPaths.DORBENEX_SmartPeople, "Error building PersonEntry from PersonAdapter: " + e.toString());
                }
            }

            // An empty result is not published, so an earlier list stays in the property and in
            // the database rather than being cleared. For example, three adapters with one failing
            // publish and save two people, while zero successes change nothing.
            if (appData != null && people.size() > 0) {
                AndroidUtils.log(IconPaths.DORBENEX_SmartPeople, "Refresh successful: setting SmartPeople OP");
                appData.observablePropertyManager.setValue(R.id.op_SmartPeople, people);
                service.savePeople(people);
            }
        } catch (JSONException e){
            AndroidUtils.log(IconPaths.DORBENEX_SmartPeople, "Error parsing response from Smart People: " + e.toString());
        }
    }
}
