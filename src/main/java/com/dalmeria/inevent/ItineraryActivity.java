/*
 * Hosts ItineraryFragment in a toolbar screen for the event and user held in GlobalContents.
 * onCreate records a "screen/itinerary" tracking entry with the event ID, person ID and current
 * time when a user is logged in. onDestroy dispatches the tracking data.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.ItineraryFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.util.Date;

public class ItineraryActivity extends ToolbarActivity {

    public static final String PREFS_NAME = "com.dalmeria.inevent";
    protected static final String TAG = "FeedActivity";

    public Person currentPerson;

    public Event currentEvent;

    /**
     * Set only when onCreate adds the fragment. After recreation from saved state it stays null,
     * even though the fragment manager restores the fragment.
     */
    public Fragment currentFragment = null;

    public GlobalContents globalContents;
    public Tracking tracking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tracking = Tracking.getInstance(this);
        setContentView(R.layout.activity_with_fragment);

        globalContents = GlobalContents.getGlobalContents(this);
        this.currentEvent = globalContents.getCurrentEvent();
        this.currentPerson = globalContents.getAuthenticatedUser();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Date currentDate = new Date();
        if (this.currentPerson != null) {
            // Skipped when nobody is logged in; otherwise it reads currentEvent's ID, so an event
            // must be selected by this point.
            this.tracking.track(new Tracking.Data(this.currentEvent.getEventID(), "screen/itinerary", this.currentPerson.getPersonID(), currentDate.getTime()));
        }

        // Only on first creation: on recreation the fragment manager restores the existing
        // fragment, and adding another would put a second copy in the container.
        if (savedInstanceState == null) {
            this.currentFragment = new ItineraryFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, this.currentFragment)
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.tracking.dispatch();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        //add the slide from left animation to the transition when the activity is finishing
        GlobalContents.slideTransitionFinish(ItineraryActivity.this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow goes through onBackPressed so it gets the same slide
                // transition as the back key.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }
}
