/*
 * Shows the authenticated user's itinerary, which is the text returned by getMessage on the user
 * from GlobalContents. When that text is blank after trimming, a placeholder with a tickets image
 * and an empty-itinerary message appears instead. It also sets the host action bar title from the
 * "itinerary" tab text and hides the EventActivity floating buttons.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventTab;

/**
 * Fragment that displays the shared itinerary of the Event that the user is enrolled at
 */
public class ItineraryFragment extends InEventFragment implements InEventTab {

    private ToolbarActivity activity;
    private View layoutNoContent;

    public ItineraryFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured in onCreate and used in onViewCreated for the action bar and GlobalContents.
        // The host must be a ToolbarActivity, or this cast throws.
        activity = (ToolbarActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_itinerary, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Falls back to R.string.itineraryTitle when the tool has no text for the "itinerary" tab.
        activity.getSupportActionBar()
                .setTitle(GlobalContents.getTool(getActivity())
                        .getTabText("itinerary", getString(R.string.itineraryTitle)));

        TextView shared_itinerary = (TextView) view.findViewById(R.id.itinerary);
        shared_itinerary.setText(GlobalContents.getGlobalContents(activity)
                .getAuthenticatedUser().getMessage());

        // The text view still gets the raw message. A whitespace-only message such as "  " trims
        // to length 0, so it shows the placeholder over it.
        if (GlobalContents.getGlobalContents(activity)
                .getAuthenticatedUser().getMessage().trim().length() == 0) {

            layoutNoContent = view.findViewById(R.id.layoutNoContent);

            ImageView imagePlaceholder = (ImageView) view.findViewById(R.id.imagePlaceholder);
            TextView placeHolderTextTitle = (TextView) view.findViewById(R.id.textTitle);
            TextView placeHolderTextMessage = (TextView) view.findViewById(R.id.textMessage);

            imagePlaceholder.setBackgroundResource(R.drawable.tickets);
            placeHolderTextTitle.setText(R.string.itineraryTitle);
            placeHolderTextMessage.setText(R.string.text_empty_itinerary);

            layoutNoContent.setVisibility(View.VISIBLE);
        }

        GlobalContents.getGlobalContents(getActivity());

        // Both floating buttons are hidden while this tab shows; each is null-checked separately.
        if (getActivity() instanceof EventActivity) {
            EventActivity eActivity = (EventActivity) getActivity();

            if (eActivity.fab != null) {
                eActivity.fab.setVisibility(View.GONE);
            }

            if (eActivity.fabWheel != null) {
                eActivity.fabWheel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Used by InEventFragment to find this tab's eventTabID for screen tracking.
     */
    @Override
    public Tab.Type getType() {
        return Tab.Type.ITINERARY;
    }

    @Override
    public void onTabReSelect() {
        // Placeholder method required by the interface
    }
}
