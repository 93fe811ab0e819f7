/*
 * Binds Event items from the base adapter's dataList to RecyclerView rows showing name, date span,
 * location, cover image and at most one tag chip. The constructor builds the organizer and
 * approved Tag objects once, using text colors taken from color resources. onBindViewHolder
 * chooses and places the chip, then passes the remaining fields to the static eventBinder, which
 * can fill the same kind of views without an adapter instance. Row clicks go through each
 * ViewHolder to the click listener inherited from BaseRecyclerAdapter.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.UTCDate;
import com.dalmeria.view.RowLayout;
import com.dalmeria.view.TagView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EventsAdapter extends BaseRecyclerAdapter<Event, EventsAdapter.ViewHolder> {
    private GlobalContents globalContents;
    private Activity activity;
    private final Tag tagOrganizer;
    private final Tag tagApproved;

    public EventsAdapter(Activity activity) {
        globalContents = GlobalContents.getGlobalContents(activity);
        this.activity = activity;

        // The resolved color int becomes a hex string, e.g. 0xFF3F51B5 gives "#ff3f51b5", alpha
        // first.
        String textColor = "#" + Integer.toHexString(ContextCompat.getColor(activity, R.color.actionBarBackground));
        tagOrganizer = new Tag(0, 0, activity.getString(R.string.organizer), textColor, Tag.TYPE.person);

        textColor = "#" + Integer.toHexString(ContextCompat.getColor(activity, R.color.infoBoxGreen));
        tagApproved = new Tag(0, 0, activity.getString(R.string.approved), textColor, Tag.TYPE.person);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder keeps whatever onClickListener value the base class holds at creation time.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_events, parent, false), onClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Event event = dataList.get(position);
        holder.event = event;
        TextView imageLocation = holder.imageLocation;
        TextView eventPlace = holder.eventPlace;
        TextView eventName = holder.eventName;
        TextView eventDuration = holder.eventDuration;
        ImageView eventCover = holder.eventCover;
        GlobalContents globalContents = this.globalContents;
        // The tag area is left untouched when the row has no tag layout or GlobalContents is
        // missing.
        if (holder.tagLayout != null && globalContents != null) {
            // Admin status wins over approval, so an event that is both shows only the organizer
            // chip.
            if (event.isAdmin()) {
                // Each branch clears the layout first, because a recycled holder may still hold a
                // chip from another event.
                holder.tagLayout.removeAllViews();
                if (tagOrganizer != null && activity != null) {
                    holder.tagLayout.addView(
                            TagView.createTag(
                                    activity, tagOrganizer,
                                    globalContents.dipToPixels(100)
                            )
                    );
                }
            } else if (event.isApproved()) {
                holder.tagLayout.removeAllViews();
                if (tagApproved != null && activity != null) {
                    holder.tagLayout.addView(
                            TagView.createTag(
                                    activity, tagApproved,
                                    globalContents.dipToPixels(100)
                            )
                    );
                }
            } else {
                holder.tagLayout.removeAllViews();
            }
        }

        eventBinder(event, imageLocation, eventPlace, eventName, eventDuration, eventCover, globalContents);
    }

    /**
     * Fills the views from the event alone. A failure while building the date span is caught and
     * leaves the duration empty, and the rest of the row is still filled.
     */
    public static void eventBinder(Event event, TextView imageLocation, TextView eventPlace, TextView eventName, TextView eventDuration, ImageView eventCover, GlobalContents globalContents) {
        String duration = "";
        try {
            Calendar eventStart = Calendar.getInstance();
            // Begin and end are strings of epoch seconds; a null or non-numeric value throws and
            // is caught below.
            eventStart.setTimeInMillis(Long.parseLong(event.getDateBegin()) * 1000);
            Calendar eventEnd = Calendar.getInstance();
            eventEnd.setTimeInMillis(Long.parseLong(event.getDateEnd()) * 1000);
            SimpleDateFormat sdf = UTCDate.format("MMM dd");
            // The span reads "MMM dd - MMM dd, yyyy", with the year taken from the end date only,
            // and is upper-cased when it is shown.
            duration = sdf.format(eventStart.getTime()) + " - " + sdf.format(eventEnd.getTime());
            duration += ", " + UTCDate.format("yyyy").format(eventEnd.getTime());
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }

        // Events that are not presential show the online label; presential ones show their address
        // next to a different glyph string.
        if (!event.isPresential()) {
            imageLocation.setText(R.string.md_language);
            eventPlace.setText(R.string.online);
        } else {
            imageLocation.setText(R.string.md_place);
            eventPlace.setText(event.getAddress());
        }

        eventName.setText(event.getName());
        eventDuration.setText(duration.toUpperCase());

        // The cover loads only when it is neither the default cover path nor empty. Otherwise the
        // image view shows the default cover drawable.
        if (!event.getCover().equals("images/512-InEvent-iOS.png") && !event.getCover().equals("")) {
            globalContents.getImageLoader(event.getCover(), eventCover, R.drawable.event_cover);
        } else {
            // An empty address cancels a pending load into this view and shows the default cover.
            globalContents.getImageLoader("", eventCover, R.drawable.event_cover);
        }
    }

    /**
     * An inner class whose whole item view is clickable; clicks reach the adapter's listener only
     * when one was passed in.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private BaseRecyclerAdapter.OnClickListener<ViewHolder> onClickListener;

        public TextView eventName;
        public ProgressBar eventCoverProgress;
        public TextView eventDuration;
        public TextView eventPlace;
        public ImageView eventCover;
        public RowLayout layoutTags;
        public TextView imageLocation;
        public ViewGroup tagLayout;
        public Event event;

        public ViewHolder(View itemView, BaseRecyclerAdapter.OnClickListener<ViewHolder> onClickListener) {
            super(itemView);
            itemView.setOnClickListener(this);

            this.onClickListener = onClickListener;

            eventName = (TextView) itemView.findViewById(R.id.textEventName);
            eventCoverProgress = (ProgressBar) itemView.findViewById(R.id.progressBar);
            eventDuration = (TextView) itemView.findViewById(R.id.textEventDuration);
            eventPlace = (TextView) itemView.findViewById(R.id.textEventPlace);
            eventCover = (ImageView) itemView.findViewById(R.id.imageEventCover);
            layoutTags = (RowLayout) itemView.findViewById(R.id.layoutTags);
            imageLocation = (TextView) itemView.findViewById(R.id.imageLocation);
            // onBindViewHolder places the tag chips in tagLayout.
            tagLayout = (ViewGroup) itemView.findViewById(R.id.tagLayout);
        }

        @Override
        public void onClick(View v) {
            if (this.onClickListener != null)
                onClickListener.onItemClick(v, this);
        }

    }

}
