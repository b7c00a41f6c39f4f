/*
 * Binds a list of saved events to RecyclerView rows, each showing an image, a name, a date and an
 * info text that expands and collapses. Each row's buttons open the event link in a browser, start
 * the camera activity with a route to the event's coordinates, share the event name through a
 * chooser, or delete the event from Parse's local datastore. Every bind stores the row's model in
 * the holder's currentItem, and each row action reads it at tap time. Deletion runs a background
 * query and removes the row only in its callback; once the list is empty, it shows noResults and
 * hides rvList.
 */
package com.gm.sailar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.squareup.picasso.Picasso;
import com.wikitude.samples.SampleCamActivity;

import java.util.List;

public class SavedEventsAdapter extends RecyclerView.Adapter<SavedEventsAdapter.PlaceViewHolder> implements View.OnClickListener {
    // Member variables
    private List<SavedEventsViewModel> items;
    /**
     * Layout resource inflated for every row in onCreateViewHolder.
     */
    private int itemLayout;
    /**
     * Optional; taps on a row do nothing while no listener is set.
     */
    private OnRecyclerViewItemClickListener<SavedEventsViewModel> itemClickListener;
    /**
     * The context of the screen that made this adapter; the row actions and shareEvent start
     * activities from it.
     */
    private Context context;
    /**
     * Message view that deletion fills with the no-saved-events text and shows once the last item
     * is removed.
     */
    private TextView noResults;
    /**
     * List view that deletion hides at that same moment.
     */
    private RecyclerView rvList;

    // Constructor used to get list data
    public SavedEventsAdapter(List<SavedEventsViewModel> placesList, int itemLayout, TextView noResults, RecyclerView rvList, Context ctx) {
        // The reference is kept as given, so add, remove and the delete callback change the
        // caller's list itself.
        this.items = placesList;
        this.itemLayout = itemLayout;
        // The route button casts this to Activity, so it must be an Activity for that button to
        // work.
        this.context = ctx;
        this.noResults = noResults;
        this.rvList = rvList;
    }

    @Override
    public PlaceViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v;
        v = LayoutInflater.from(viewGroup.getContext()).inflate(itemLayout, viewGroup, false);
        // The adapter handles taps on the whole row and finds the item through the tag set in
        // onBindViewHolder.
        v.setOnClickListener(this);
        return new PlaceViewHolder(v);
    }

    // Set item click listener for Recycler View
    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            // The tag holds the model from the row's most recent bind.
            final SavedEventsViewModel item = (SavedEventsViewModel) v.getTag();
            itemClickListener.onItemClick(v, item);
        }
    }

    public void setOnItemClickListener(final OnRecyclerViewItemClickListener<SavedEventsViewModel> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    // Return number of items
    @Override
    public int getItemCount() {
        return items.size();
    }

    // Add event to list
    public void add(SavedEventsViewModel item, int position) {
        // Position must lie from 0 to the current size, or List.add throws; the notify call
        // animates only the new row.
        items.add(position, item);
        notifyItemInserted(position);
    }

    // Remove event from list
    public void remove(SavedEventsViewModel item) {
        // The item must be in the list, matched with equals; if it is not there, indexOf gives -1
        // and remove(-1) throws.
        int position = items.indexOf(item);
        items.remove(position);
        notifyItemRemoved(position);
    }

    // Inner class used as view holder
    public class PlaceViewHolder extends RecyclerView.ViewHolder {
        protected ImageView iv_card;
        protected TextView tv_card_name;
        protected TextView tv_card_date;
        protected TextView tv_card_info;
        protected ImageButton ib_card_link;
        protected ImageButton ib_card_route;
        protected ImageButton ib_card_share;
        protected ImageButton ib_card_saved;
        protected LinearLayout ll_card_nameinfo;
        /**
         * Set on every bind, and read by the click handlers when they are tapped rather than when
         * they are created, so a recycled holder acts on its new event.
         */
        public SavedEventsViewModel currentItem;

        public PlaceViewHolder(View v) {
            super(v);
            iv_card = (ImageView) v.findViewById(R.id.iv_card);
            tv_card_date = (TextView) v.findViewById(R.id.tv_card_date);
            tv_card_name = (TextView) v.findViewById(R.id.tv_card_name);
            tv_card_info = (TextView) v.findViewById(R.id.tv_card_info);
            ib_card_link = (ImageButton) v.findViewById(R.id.ib_card_link);
            ib_card_route = (ImageButton) v.findViewById(R.id.ib_card_route);
            ib_card_share = (ImageButton) v.findViewById(R.id.ib_card_share);
            ib_card_saved = (ImageButton) v.findViewById(R.id.ib_card_saved);

            ll_card_nameinfo = (LinearLayout) v.findViewById(R.id.ll_card_nameinfo);

            ll_card_nameinfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The current text decides which way to toggle: the placeholder expands to the
                    // full event info, and any other text collapses back to the placeholder.
                    if(tv_card_info.getText().equals("More info ...")) {
                        tv_card_info.setText(currentItem.getEventInfo());
                    } else {
                        tv_card_info.setText("More info ...");
                    }
                }
            });
            ib_card_link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Open URL
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentItem.getEventLink()));
                    // The event link is parsed as given, and the system picks the app that handles
                    // this ACTION_VIEW intent.
                    context.startActivity(browserIntent);
                }
            });
            ib_card_route.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Start AR mode
                    Intent cam = new Intent(context,SampleCamActivity.class);
                    // The camera activity receives the destination coordinates, the category id, a
                    // title built from the event name, and the type "route" as extras.
                    cam.putExtra("destLat",  currentItem.getEventLatitude());
                    cam.putExtra("destLong", currentItem.getEventLongitude());
                    cam.putExtra("categoryId", currentItem.getEventCategory());
                    cam.putExtra("categoryName", "Route to " + currentItem.getEventName());
                    cam.putExtra("categoryType", "route");
                    context.startActivity(cam);
                    ((Activity)context).overridePendingTransition(R.anim.right_to_center,R.anim.center_to_left);
                }
            });
            ib_card_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Share with friends
                    shareEvent(currentItem.getEventName());
                }
            });
            ib_card_saved.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Remove from Parse Local data storage
                    final SavedEventsViewModel item = currentItem;
                    // The tapped item is captured first because the holder may be rebound to
                    // another event before the query's callback runs.
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("SavedEvents");
                    query.whereEqualTo("eventId", item.getEventId());
                    // Only the pinned copies on the device are searched, matched by eventId.
                    query.fromLocalDatastore();
                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> eventsList, ParseException e) {
                            // On an error the row stays; on success the first match, if any, is
                            // unpinned without waiting, and the tapped item's row is removed where
                            // it stands when the callback runs (not at all if it is already gone).
                            if (e == null) {
                                // Remove from local data store
                                if (!eventsList.isEmpty()) {
                                    // Only the first match is unpinned; any further objects with
                                    // the same eventId stay pinned.
                                    eventsList.get(0).unpinInBackground();
                                }

                                // Remove saved item from list
                                int position = items.indexOf(item);
                                // The result is -1 if the row is already gone, for example after a
                                // second tap on the same row before the first callback ran.
                                if (position > -1) {
                                    items.remove(position);
                                    notifyItemRemoved(position);
                                }

                                // Check if there are any saved events, if not show no results message
                                if (items.size() == 0) {
                                    // After the last saved event is removed, the message replaces
                                    // the list on screen.
                                    noResults.setText(R.string.no_saved_events);
                                    noResults.setVisibility(TextView.VISIBLE);
                                    rvList.setVisibility(RecyclerView.GONE);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(PlaceViewHolder holder, int position) {
        SavedEventsViewModel item = items.get(position);
        // The same model goes into the holder for the buttons and into the row's tag for onClick.
        holder.currentItem = items.get(position);
        holder.itemView.setTag(item);
        // A recycled holder may still show the info of the event it showed before.
        holder.tv_card_info.setText("More info ...");
        // Load image using Picasso
        Picasso.with(holder.iv_card.getContext())
                .load(item.getEventImage())
                .resize(400, 400)
                .centerCrop()
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(holder.iv_card);
        // Load text info
        holder.tv_card_name.setText(item.getEventName());
        holder.tv_card_date.setText(item.getEventStartDate());
    }

    // Method to share a saved event using an implicit intent
    private void shareEvent(String placeName) {
        // Builds a plain-text share intent with a fixed subject and a sentence naming the event,
        // then wraps it in a chooser so the user picks the target app each time.
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Find friends nearby");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "I found " + placeName + " with Cityward.");
        context.startActivity(Intent.createChooser(shareIntent, "Share with friends!"));
    }
}
