/*
 * Shows the signed-in user's message text as a flight itinerary, with a placeholder panel when
 * that text is blank, and hides the event screen's floating buttons while it is shown.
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

public class FlightFragment extends InEventFragment implements InEventTab {

    private ToolbarActivity activity;
    private View layoutNoContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached in onCreate, and onViewCreated relies on it; the fragment lifecycle always runs
        // onViewCreated later.
        activity = (ToolbarActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_itinerary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The title comes from the "flight" tab text, with the flightTitle string as fallback.
        activity.getSupportActionBar().setTitle(GlobalContents.getTool(getActivity()).getTabText("flight", "" + getString(R.string.flightTitle)));
        TextView textView = (TextView) view.findViewById(R.id.itinerary);
        textView.setText(GlobalContents.getGlobalContents(activity).getAuthenticatedUser().getMessage());
        // Whitespace-only text counts as empty: "  " trims to length 0. In that case the airplane
        // placeholder is filled in and shown alongside the empty itinerary text.
        if (GlobalContents.getGlobalContents(activity).getAuthenticatedUser().getMessage().trim().length() == 0) {
            layoutNoContent = view.findViewById(R.id.layoutNoContent);
            ImageView imagePlaceholder = (ImageView) view.findViewById(R.id.imagePlaceholder);
            TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
            TextView textMessage = (TextView) view.findViewById(R.id.textMessage);
            imagePlaceholder.setBackgroundResource(R.drawable.airplane);
            textTitle.setText(R.string.flightTitle);
            textMessage.setText(R.string.text_empty_fly);
            layoutNoContent.setVisibility(View.VISIBLE);
        }

        GlobalContents.getGlobalContents(getActivity());
        // Only an EventActivity host has these buttons, and each one is hidden only if it exists.
        if (getActivity() instanceof EventActivity) {
            EventActivity openEventActivity = (EventActivity)getActivity();
            if (openEventActivity.fab != null) {
                openEventActivity.fab.setVisibility(View.GONE);
            }
            if (openEventActivity.fabWheel != null) {
                openEventActivity.fabWheel.setVisibility(View.GONE);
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

    @Override
    public Tab.Type getType() {
        // Identifies this screen as the flight tab.
        return Tab.Type.FLIGHT;
    }

    @Override
    public void onTabReSelect() {

    }
}
