/*
 * Shows a lecture's stream beside its comments. onCreate loads the lecture whose id comes from
 * saved state or, failing that, the intent, and finishes if the query fails or finds nothing.
 * Otherwise it records a "screen/lecture/stream" hit and, on a fresh start, places a video
 * fragment and a comments fragment into their two containers. The lecture id survives recreation
 * through onSaveInstanceState. Orientation changes hide the comments in landscape, and on API 21
 * and later the status bar is painted black.
 */
package com.dalmeria.inevent;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.fragment.LectureCommentsFragment;
import com.dalmeria.inevent.fragment.StreamVideoFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.sql.SQLException;
import java.util.Date;

/**
 * Plays a lecture's stream next to its comments. The screen is kept awake from creation until each
 * pause, and again from each resume.
 */
public class StreamActivity extends ToolbarActivity {

  public Fragment currentFragment = null;

  public Event currentEvent;
  public Lecture currentLecture;
  public Tracking tracking;
  public GlobalContents globalContents;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    tracking = Tracking.getInstance(this);
    setContentView(R.layout.activity_stream);
    globalContents = GlobalContents.getGlobalContents(this);
    currentEvent = globalContents.getCurrentEvent();

    int lectureId;

    if (savedInstanceState != null) {
      // The saved id takes precedence over the intent so a recreated screen reopens the same
      // lecture.
      lectureId = savedInstanceState.getInt("lectureID");
    } else {
      lectureId = getIntent().getIntExtra("lectureID", -1);
    }

    DatabaseHelper dbHelper = ContentHelper.getDbHelper(this);

    try {
      // A null result, meaning no row for the id, is handled separately below; only database
      // errors land in the catch.
      currentLecture = dbHelper.getLectureDao().queryForId(lectureId);
    } catch (SQLException e) {
      e.printStackTrace();
      finish();
      return;
    }

    if (currentLecture == null) {
      Log.d("LECTURE", "NOT FOUND!?");
      finish();
      return;
    }

    // The lecture's activity id is the value recorded with this hit, and it is also the value
    // saved for recreation.
    tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/lecture/stream", currentLecture.getActivityID(), new Date().getTime()));

    if (savedInstanceState == null) {
      // Uses the platform fragment manager, so these two must be platform fragments. Chaining both
      // replaces into one commit makes the video and comment panes appear together.
      getFragmentManager().beginTransaction().replace(R.id.containerVideo, new StreamVideoFragment()).replace(R.id.containerComments, new LectureCommentsFragment()).commit();
    }

    // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS and setStatusBarColor only exist from API 21, and the flag
    // must be set for the colour to take effect.
    if (Build.VERSION.SDK_INT >= 21) {
      Window window = getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(getResources().getColor(android.R.color.black));
    }
  }


  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putInt("lectureID", currentLecture.getActivityID());
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Landscape gives the whole screen to the video. Android calls this only for changes the
    // activity is declared to handle itself; any other change recreates the activity instead.
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      findViewById(R.id.containerComments).setVisibility(View.GONE);
    } else {
      findViewById(R.id.containerComments).setVisibility(View.VISIBLE);
    }
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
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
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Restores the keep-awake flag that onPause cleared, so the screen stays on again once the
    // stream is back in front.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Lets the screen sleep normally while the activity is out of the foreground.
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

}
