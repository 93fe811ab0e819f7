/*
 * Hosts MaterialsFragment for either one lecture or the current event, and finishes at once when
 * nobody is signed in. The lecture is looked up by ID from saved state or the launch intent. When
 * no lecture is found, currentLecture stays null and forEvent becomes true. On save the ID is
 * written back, or -1 in the event-wide case, so a recreated activity takes the same path.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.fragment.MaterialsFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.sql.SQLException;

public class MaterialsActivity extends ToolbarActivity {

    protected static final String TAG = "Materials";
    private GlobalContents globalContents;
    public Fragment currentFragment = null;
    public Event currentEvent = null;
    public Lecture currentLecture = null;
    /**
     * Set to true when no lecture matched the requested ID.
     */
    public boolean forEvent = false;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(MaterialsActivity.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracking = Tracking.getInstance(this);
        setContentView(R.layout.activity_with_fragment);
        globalContents = GlobalContents.getGlobalContents(MaterialsActivity.this);
        DatabaseHelper dbHelper = ContentHelper.getDbHelper(MaterialsActivity.this);

        // With no authenticated user the activity finishes and none of the setup below runs, so
        // the title is never set.
        if (globalContents.getAuthenticatedUser() == null) {
            finish();
        } else {

            currentEvent = globalContents.getCurrentEvent();

            if (savedInstanceState != null){
                try {
                    // -1 is the default when the key is missing. A failed query is swallowed, so
                    // both a missing row and a database error end with forEvent true.
                    currentLecture = dbHelper.getLectureDao().queryForId(savedInstanceState.getInt("lectureID", -1));
                } catch (SQLException e) {}
                if (currentLecture == null) forEvent = true;
            }
            else {
                try {
                    currentLecture = dbHelper.getLectureDao().queryForId(getIntent().getIntExtra("lectureID", -1));
                } catch (SQLException e) {}
                if (currentLecture == null) forEvent = true;

                // The fragment is added only on a fresh start; after recreation the fragment
                // manager restores it and currentFragment stays null.
                currentFragment = new MaterialsFragment();
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.container, currentFragment)
                        .commit();
            }

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The title uses the tool's configured text for the material tab and falls back to the
            // Materials string.
            getSupportActionBar().setTitle(GlobalContents.getTool(MaterialsActivity.this).getTabText("material", getString(R.string.Materials)));
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes -1 when there is no lecture, so restoring finds nothing and takes the event-wide
        // path again.
        if(currentLecture != null) outState.putInt("lectureID", currentLecture.getActivityID());
        else outState.putInt("lectureID", -1);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(tracking != null)tracking.dispatch();
    }


    /* ---------------- Menu ---------------- */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up goes through onBackPressed so it gets the same slide-out transition as the
                // back key.
                onBackPressed();
                return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
