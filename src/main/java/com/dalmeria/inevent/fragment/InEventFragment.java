package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.InEventTab;

import java.util.Date;

/**
 * This Fragment may follow the life cycle of an object akin to the Activities from
 * the Android SDK, thus its purpose is to encapsulate similar actions among the Fragments
 */
public class InEventFragment extends Fragment {

    /**
     * Each time a tab fragment's view is created, one "screen/link" hit is logged for its event
     * tab, with the time in epoch milliseconds. Nothing is logged if the activity, tracking,
     * current event, tool, matching tab or its eventTabID is missing.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get the current Tab and send to the Tracking service
        if (this instanceof InEventTab){
            InEventTab tab = (InEventTab) this;
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Tracking tracking = Tracking.getInstance(activity);
                Event event = GlobalContents.getGlobalContents(activity).getCurrentEvent();
                Tool tool = GlobalContents.getTool(activity);

                if (tracking != null && event != null && tool != null) {
                    Tab eventTab = Tab.getTabForTabId(tool, tab.getType().getTabId());
                    if (eventTab != null && eventTab.eventTabID != null) {
                        // The EventTabID will be used to separate the pages - with this approach
                        // there is no need to add code to each Fragment to inform which Tab it is
                        tracking.track(new Tracking.Data(event.getEventID(), "screen/link",
                                eventTab.eventTabID.intValue(), new Date().getTime()));
                    }
                }
            }
        }
    }
}
