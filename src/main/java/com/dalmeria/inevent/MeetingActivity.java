/*
 * Shows MeetingsFragment for one host person's schedule. The host ID comes from saved state or
 * else the launch extras, and is resolved through the Person DAO. A missing extras bundle, a query
 * error or an unknown ID finishes the activity with a toast. The title is My Schedule when the
 * host is the signed-in user and the host's name otherwise, and the ID is saved again so
 * recreation loads the same host.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.MeetingsFragment;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class MeetingActivity extends ToolbarActivity {
    private MeetingsFragment currentFragment;
    public DatabaseHelper dh;
    public Dao<Person, Integer> personDao;
    public GlobalContents globalContents;
    public Event event;
    public Person user, host;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        // The layout's toolbar shadow is hidden on this screen.
        findViewById(R.id.toolbarShadow).setVisibility(View.GONE);
        //init de activity_with_fragment
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // -1 is kept when the key is absent and goes through the same lookup below.
        int hostID = -1;
        if(savedInstanceState != null){
            hostID = savedInstanceState.getInt("hostID",-1);
        }else if (getIntent().getExtras() != null) {
            hostID = getIntent().getExtras().getInt("hostID", -1);
        } else {
            ToastHelper.make("NO HOSTID", MeetingActivity.this);
            finish();
            return;
        }
        globalContents =  GlobalContents.getGlobalContents(MeetingActivity.this);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        dh = ContentHelper.getDbHelper(MeetingActivity.this);
        try {
            personDao = dh.getPersonDao();
            host = personDao.queryForId(hostID);
        } catch (SQLException e) {
            finish();
            ToastHelper.make("CANT FIND HOSTID EXCEPT", MeetingActivity.this);
            return;
        }

        // A missing row gets the same treatment as a database error, only with a different toast.
        if(host == null){
            finish();
            ToastHelper.make("CANT FIND HOSTID",MeetingActivity.this);
            return;
        }
        // When users view their own schedule, the title is My Schedule instead of their name.
        if(host.getPersonID() == user.getPersonID()){
            getSupportActionBar().setTitle(R.string.MySchedule);
        }else{
            getSupportActionBar().setTitle(host.getName());
        }

        // Runs only on a fresh start, because on recreation the fragment manager restores the
        // existing MeetingsFragment.
        if(savedInstanceState == null){
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container,new MeetingsFragment())
                    .commitAllowingStateLoss();

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(MeetingActivity.this);
    }

    @Override
    public void finish() {
        super.finish();
        GlobalContents.slideTransitionFinish(MeetingActivity.this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated activity reads the same host from saved state before looking
        // at the intent.
        outState.putInt("hostID",host.getPersonID());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }

}
