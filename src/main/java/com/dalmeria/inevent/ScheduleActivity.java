/*
 * Shows a ScheduleFragment built from the "type" extra and opens the matching detail screen when
 * an item is selected. A Lecture is first stored as the current lecture in GlobalContents and then
 * opened in LectureActivity; any other item opens in MeetingSingleActivity. The layout's FabButton
 * is kept in the inherited fabWheel field before the fragment is added. Back and up close with the
 * slide-out transition, and destruction dispatches tracking when it exists.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.inevent.helper.BundleBuilder;
import com.dalmeria.inevent.helper.ToolbarActivity;

import mbanje.kurt.fabbutton.FabButton;

/**
 * Shows the schedule on its own screen. The "type" extra, "mySchedule" or "generalSchedule", locks
 * it to that calendar; without it the wheel switches between the two.
 */
public class ScheduleActivity extends ToolbarActivity implements ScheduleFragment.OnScheduleItemSelected {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        fabWheel = (FabButton) findViewById(R.id.fab2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On a restore the fragment manager brings the fragment back with its saved mode.
        if (savedInstanceState == null) {
            String type = getIntent().getStringExtra("type");
            // Both flags are always set. A type of "mySchedule" gives mySchedule true and
            // generalSchedule false; a missing or unknown type gives false for both, the unlocked
            // mode. Calling equals on the literal returns false for a null type instead of
            // throwing.
            Bundle args = new BundleBuilder()
                    .add("mySchedule", "mySchedule".equals(type))
                    .add("generalSchedule", "generalSchedule".equals(type))
                    .create();
            currentFragment = ScheduleFragment.newInstance(args);
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        }
    }

    @Override
    public void onItemSelected(SortableModel model) {
        Intent intent;
        if (model instanceof Lecture) {
            Lecture lecture = (Lecture) model;
            // Set before LectureActivity starts, so global state already holds this lecture
            // alongside the lectureID extra.
            GlobalContents.getGlobalContents(this).setCurrentLecture(lecture);
            intent = new Intent(this, LectureActivity.class);
            intent.putExtra("lectureID", lecture.getActivityID());
        } else {
            // Every model that is not a Lecture is cast to Meeting, so the fragment must deliver
            // only these two kinds.
            intent = new Intent(this, MeetingSingleActivity.class);
            intent.putExtra("meetingID", ((Meeting) model).getMeetingID());
        }
        startActivity(intent);
        GlobalContents.slideTransitionBegin(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tracking != null)
            tracking.dispatch();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
