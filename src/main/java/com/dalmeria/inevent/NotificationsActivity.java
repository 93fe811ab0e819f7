/*
 * Shows the notifications list in a NotificationsFragment. If the launching intent has
 * DIALOG_EXTRA set to true, the flag and the DIALOG_EXTRA_MSG text are passed to the fragment.
 * Going back then starts EventActivity. The screen view is recorded with Tracking when a user is
 * signed in, and queued tracking data is dispatched on destroy.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.NotificationsFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.util.Date;

public class NotificationsActivity extends ToolbarActivity {
    public static final String PREFS_NAME = "com.dalmeria.inevent";
    public static final String DIALOG_EXTRA = "DIALOG_EXTRA";
    public static final String DIALOG_EXTRA_MSG = "DIALOG_EXTRA_MSG";
    protected static final String TAG = "NotificationsActivity";

    public GlobalContents globalContents;
    public Fragment currentFragment = null;
    public Person currentPerson;
    public Event currentEvent;
    public Tracking tracking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracking = Tracking.getInstance(this);
        setContentView(R.layout.activity_with_fragment);
        globalContents = GlobalContents.getGlobalContents(NotificationsActivity.this);
        currentEvent = globalContents.getCurrentEvent();
        currentPerson = globalContents.getAuthenticatedUser();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (currentPerson != null) {

            // Records event id, screen path, person id and the time in milliseconds; currentEvent
            // must be non-null here or this throws.
            tracking.track(new Tracking.Data(currentEvent.getEventID(),
                    "screen/notifications", currentPerson.getPersonID(),
                    new Date().getTime()));
        }

        // After recreation the fragment manager restores the fragment itself, so it is added only
        // on first creation; adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            currentFragment = new NotificationsFragment();


            FragmentTransaction fT = getSupportFragmentManager()
                    .beginTransaction();
            // Arguments are set only when the flag is true, so the fragment gets no bundle in the
            // normal case.
            if (getIntent() != null && getIntent().getBooleanExtra(DIALOG_EXTRA, false)) {
                Bundle _bundle = new Bundle();
                _bundle.putBoolean(DIALOG_EXTRA, getIntent().getBooleanExtra(DIALOG_EXTRA, false));
                _bundle.putString(DIALOG_EXTRA_MSG, getIntent().getStringExtra(DIALOG_EXTRA_MSG));
                currentFragment.setArguments(_bundle);
            }
            fT.add(R.id.container, currentFragment)
                    .commit();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Flushes tracking data, including the screen view recorded in onCreate, when the activity
        // is destroyed.
        tracking.dispatch();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // When opened with DIALOG_EXTRA, this screen may be the only one in the task, so
        // EventActivity is started to give the user somewhere to land.
        if (getIntent().getBooleanExtra(DIALOG_EXTRA, false)) {
            final Intent intent = new Intent(getApplicationContext(), EventActivity.class);
            // CLEAR_TOP reuses an EventActivity already in the task and removes the activities
            // above it, instead of stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        GlobalContents
                .slideTransitionFinish(NotificationsActivity.this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
