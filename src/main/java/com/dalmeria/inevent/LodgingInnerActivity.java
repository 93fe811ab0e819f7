/*
 * Shows the room the user is enrolled in by hosting LodgingInnerFragment in a single container.
 * LodgingActivity opens it with a "lodgingID" extra, and sometimes a "reload" extra, after
 * enrollment is confirmed. It records one screen view when created and dispatches tracking when
 * destroyed.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.LodgingInnerFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.util.Date;

public class LodgingInnerActivity extends ToolbarActivity {
    protected static final String TAG = LodgingInnerActivity.class.getSimpleName();
    public static final String PREFS_NAME = "com.dalmeria.inevent";

    public GlobalContents globalContents;
    public Person currentPerson;
    public Event currentEvent;
    public Fragment currentFragment = null;

    public Tracking tracking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracking = Tracking.getInstance(this);

        setContentView(R.layout.activity_with_fragment);

        globalContents = GlobalContents.getGlobalContents(this);
        currentEvent = globalContents.getCurrentEvent();
        currentPerson = globalContents.getAuthenticatedUser();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Records a view only when a user is signed in; the event ID comes from the current event.
        if (currentPerson != null) {
            tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/lodging", currentPerson.getPersonID(), new Date().getTime()));
        }

        // The fragment is added only on first creation, because after a restore the fragment
        // manager recreates it and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            currentFragment = new LodgingInnerFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        tracking.dispatch();
    }

    /**
     * Plays the closing slide animation paired with the opening one LodgingActivity starts with
     * slideTransitionBegin.
     */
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
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves exactly like the back button, including the slide
            // animation.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
