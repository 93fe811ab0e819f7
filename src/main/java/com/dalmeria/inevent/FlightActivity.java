/*
 * Hosts the flight screen. It reads the current event and the signed-in person from
 * GlobalContents, records a screen view through Tracking, and places a FlightFragment in
 * R.id.container. Tracked data is sent when the activity is destroyed. The toolbar's up button
 * goes through the same back path as the system back key, so both exits play the slide transition.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.FlightFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.util.Date;

public class FlightActivity extends ToolbarActivity {
    public final static String PREFS_NAME = "com.dalmeria.inevent";
    protected static final String TAG = "FeedActivity";
    public Event currentEvent;
    public Person currentPerson;
    public GlobalContents globalContents;
    public Tracking tracking;
    public Fragment currentFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracking = Tracking.getInstance(this);

        this.setContentView(R.layout.activity_with_fragment);

        globalContents = GlobalContents.getGlobalContents(this);
        currentEvent = globalContents.getCurrentEvent();
        currentPerson = globalContents.getAuthenticatedUser();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The screen view is recorded only when someone is signed in; the record pairs the event
        // ID, the "screen/flight" label, the person ID and the current time in milliseconds.
        if (currentPerson != null) {
            tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/flight", currentPerson.getPersonID(), new Date().getTime()));
        }

        // On recreation the fragment manager restores the existing fragment, so adding one again
        // would stack a second copy; currentFragment then stays null.
        if (savedInstanceState == null) {
            currentFragment = new FlightFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, currentFragment)
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Asks Tracking to send its collected data, including the screen view recorded in
        // onCreate.
        tracking.dispatch();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow is handled as a back press, so it also runs the slide transition.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
