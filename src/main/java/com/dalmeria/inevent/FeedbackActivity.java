/*
 * Hosts FeedbackFragment for feedback on an event, activity, feedback form or meeting. The four
 * ids come from the intent, with -1 meaning absent, along with the enrollment and fullscreen
 * flags; the activity finishes when all ids are absent, no user is signed in, or neither an
 * eventID nor a current event exists. A tracking hit is recorded and all values are passed to the
 * fragment. Back presses are ignored during enrollment and are otherwise offered to the fragment
 * first.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.FeedbackFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.BackPressedListener;

import java.util.Date;

public class FeedbackActivity extends ToolbarActivity {

    private Tracking tracking;
    public static final int REQ_REGISTRATION_FEEDBACK = 16;
    public static final int RES_REGISTRATION_FEEDBACK_OK = 16;

    private boolean enrollment = false;
    private boolean fullscreen;

    private int eventID;
    private int activityID;
    private int feedbackID;
	private int meetingID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracking = Tracking.getInstance(this);
        eventID = getIntent().getIntExtra("eventID", -1);
        activityID = getIntent().getIntExtra("activityID", -1);
        feedbackID = getIntent().getIntExtra("feedbackID", -1);
		meetingID = getIntent().getIntExtra("meetingID", -1);
        enrollment = getIntent().getBooleanExtra("enrollment", false);
        // Fullscreen defaults to true when the intent does not set it.
        fullscreen = getIntent().getBooleanExtra("fullscreen", true);
        if (eventID == -1 && activityID == -1 && feedbackID == -1 && meetingID == -1) { Log.d("FeedbackActivity", "no id to work with"); finish(); return; }
        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        Event event = globalContents.getCurrentEvent();
        Person person = globalContents.getAuthenticatedUser();
        if (person == null || (event == null && eventID == -1)) { Log.d("FeedbackActivity", "no user or event to work with"); finish(); return; }

        // Fills a missing eventID from the current event so tracking and the fragment always get
        // an event id. The event branch then rereads the intent extra, since eventID may now be
        // filled; for example activityID -1, no eventID extra and meetingID 9 records a meeting
        // hit.
        if (eventID == -1 && event != null)
            eventID = event.getEventID();
        // Same precedence as FeedbackFragment: an activity wins over an explicit eventID.
        if (activityID != -1)
            tracking.track(new Tracking.Data(eventID, "action/feedback/activity", activityID, new Date().getTime()));
        else if (getIntent().getIntExtra("eventID", -1) != -1)
            tracking.track(new Tracking.Data(eventID, "action/feedback/event", eventID, new Date().getTime()));
		else if (meetingID != -1)
			tracking.track(new Tracking.Data(eventID, "action/feedback/meeting", meetingID, new Date().getTime()));

        setupFeedback();
    }

    private void setupFeedback() {
        setContentView(R.layout.activity_with_fragment);
        FeedbackFragment fragment = new FeedbackFragment();
        Bundle extra = new Bundle();
        extra.putInt("eventID", eventID);
        extra.putInt("activityID", activityID);
        extra.putInt("feedbackID", feedbackID);
		extra.putInt("meetingID", meetingID);
        extra.putBoolean("enrollment", enrollment);
        extra.putBoolean("fullscreen", fullscreen);
        fragment.setArguments(extra);
        // The "FeedbackFragment" tag is what getCurrentFragment looks up for back handling.
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "FeedbackFragment").commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sends the tracking data gathered while this screen was open.
        tracking.dispatch();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // During enrollment back is ignored entirely, and the toolbar home button too, since it
        // calls onBackPressed.
        if (enrollment) return;
        // A fragment that implements BackPressedListener and returns false keeps the screen open;
        // any other case falls through to the normal back.
        Fragment fragment = getCurrentFragment();
        if (fragment != null)
		if (fragment instanceof BackPressedListener)
		if (! ((BackPressedListener) fragment).onBackPressed()) {
			return;
		}
        super.onBackPressed();
    }

    private Fragment getCurrentFragment(){ return getSupportFragmentManager().findFragmentByTag("FeedbackFragment");}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) { return super.onCreateOptionsMenu(menu); }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
