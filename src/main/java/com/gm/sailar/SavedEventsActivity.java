/*
 * On create, inflates the list screen and asks Parse, in the background, for every locally pinned
 * SavedEvents object. The callback turns each object into a SavedEventsViewModel and hands the
 * list to a SavedEventsAdapter, which also gets the empty-text view and the list so it can toggle
 * them later. Smart services are started without waiting for the query.
 */
package com.gm.sailar;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorbenex.smart.base.SmartCompatActivity;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher: lists the events pinned in Parse's local datastore, or says there are none.
 */
public class SavedEventsActivity extends SmartCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_events);
        // final so the anonymous FindCallback can capture both views.
        final TextView noResults = (TextView) findViewById(R.id.tv_no_results);
        final RecyclerView rvList = (RecyclerView) findViewById(R.id.rv_saved_events);
        rvList.setLayoutManager(new LinearLayoutManager(this));

        ParseQuery<ParseObject> query = ParseQuery.getQuery("SavedEvents");
        // Restricts the query to objects pinned on the device, so results come from local storage
        // only.
        query.fromLocalDatastore();
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> eventsList, ParseException e) {
                // An error is shown like an empty datastore.
                List<SavedEventsViewModel> items = new ArrayList<SavedEventsViewModel>();
                if (e == null) {
                    for (ParseObject event : eventsList) {
                        items.add(new SavedEventsViewModel(event));
                    }
                }
                // The two views always show opposite states: an empty list shows the text and
                // hides the list, a non-empty one the reverse.
                noResults.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                rvList.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
                rvList.setAdapter(new SavedEventsAdapter(items, R.layout.card_saved_event, noResults, rvList, SavedEventsActivity.this));
            }
        });

        // Runs while the query is still pending, not after its results arrive.
        startSmartServices(true);
    }
}
