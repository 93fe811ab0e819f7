/*
 * Shows the schedule of one person, chosen by "personID", in an OldScheduleFragment and titles the
 * toolbar with that person's name. The id comes from saved state or the intent extras. The person
 * must already exist in the local database, or the screen shows a toast and closes. Every close,
 * whether back or an error path, goes through the overridden finish and its slide transition.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.MenuItem;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.OldScheduleFragment;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class PersonScheduleActivity extends ToolbarActivity {

    public GlobalContents globalContents;
    public Person user;
    public Person userFromSchedule;
    public Event event;

    public DatabaseHelper dh;
    public Dao<Person, Integer> personDao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fab = (FloatingActionButton) findViewById(R.id.fab);

        int personId;

        // Saved state is checked first, so a recreated screen ignores the intent.
        if (savedInstanceState != null)
            personId = savedInstanceState.getInt("personID", -1);
        else if (getIntent().getExtras() == null) {
            ToastHelper.make("NO PERSONID", this);
            finish();
            return;
        } else {
            Bundle ex = getIntent().getExtras();
            personId = ex.getInt("personID", -1);
        }

        globalContents = GlobalContents.getGlobalContents(this);

        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();

        dh = ContentHelper.getDbHelper(this);
        try {
            personDao = dh.getPersonDao();
            // queryForId returns null rather than throwing when no row matches, which is why both
            // failure paths exist.
            userFromSchedule = personDao.queryForId(personId);
        } catch (SQLException e) {
            finish();
            ToastHelper.make("CANT FIND PERSONID EXCEPT", this);
            return;
        }
        if (userFromSchedule == null) {
            finish();
            ToastHelper.make("CANT FIND PERSONID", this);
            return;
        }

        getSupportActionBar().setTitle(userFromSchedule.getName());

        // Only a fresh start adds the fragment; on recreation the fragment manager restores it.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new OldScheduleFragment()).commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    /**
     * finish is overridden so the error exits in onCreate also use the slide transition, not just
     * the back button.
     */
    @Override
    public void finish() {
        super.finish();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the id that onCreate reads back first on recreation.
        outState.putInt("personID", userFromSchedule.getPersonID());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than up return false directly rather than going to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }

}
