/*
 * Shows one person's details for the current event inside a PersonFragment, and sends a signed-out
 * user to SignInActivity instead. The person id comes from the "personID" intent extra or from
 * saved state. The person is read from the local database first. If it is not there, a load
 * request is posted on the default EventBus and a progress dialog is shown. The reply reaches
 * onLoadedPerson or onLoadedPersonError only while the activity is registered, between onResume
 * and onPause. A loaded person is written to the database, so the next visit finds it locally.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.PersonFragment;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.service.PersonService;

import java.sql.SQLException;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PersonActivity extends ToolbarActivity {

    public Fragment currentFragment = null;
    public Person currentPerson;
    public Event currentEvent;

    public static final String PREFS_NAME = "com.dalmeria.inevent";
    protected static final String TAG = "Person";

    private ProgressDialog progressDialog;
    public Tracking tracking;
    private boolean loading = false;
    private int personID;

    public GlobalContents globalContents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracking = Tracking.getInstance(this);
        setContentView(R.layout.activity_with_fragment);

        globalContents = GlobalContents.getGlobalContents(this);
        if (globalContents.getAuthenticatedUser() == null) { // Not logged
            startActivity(new Intent(this, SignInActivity.class));
            finish();
            return;
        }
        currentEvent = globalContents.getCurrentEvent();

        // -1 is the marker for "no id supplied"; real ids are expected to differ from it.
        personID = getIntent().getIntExtra("personID", -1);
        // A missing extra ends the screen only on a fresh start, because on recreation the id can
        // still come from the saved state below.
        if (personID == -1 && savedInstanceState == null) {
            finish();
            return;
        }

        // The saved id wins over the extra. onSaveInstanceState writes it only once a person is
        // loaded, so a screen recreated before loading finished reads -1 here and closes.
        if (savedInstanceState != null) {
            personID = savedInstanceState.getInt("personID", -1);
            if (personID == -1) {
                finish();
                return;
            }
        }
        // Any database failure is swallowed and treated as "not cached", which sends control to
        // the network load below.
        try {
            this.currentPerson = ContentHelper.getDbHelper(this).getPersonDao().queryForId(personID);
        } catch (Exception e) {
            // Ignore
        }
        if (this.currentPerson == null) {
            doLoadPerson(personID);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Tracking and the title happen here only for a cached person; after a network load,
        // savePerson sets the title instead.
        if (this.currentPerson != null) {
            tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/person", this.currentPerson.getPersonID(), new Date().getTime()));
            getSupportActionBar().setTitle(this.currentPerson.getName());
        }

        // On recreation the fragment manager restores the existing fragment, so adding another
        // would stack a second copy in the container.
        if (savedInstanceState == null && this.currentPerson != null) {
            currentFragment = new PersonFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        }
    }

    /**
     * Posts the request on the EventBus; the reply is handled by the subscriber methods below,
     * which dismiss the dialog kept in progressDialog.
     */
    private void doLoadPerson(int personID) {
        if (loading)
            return;
        EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(globalContents.getAuthenticatedUser(), currentEvent, personID));

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    /**
     * Delivered on the main thread, so dismissing the dialog and running the fragment transaction
     * touch the UI safely. A null response body closes the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadedPerson(PersonService.PersonEvent ev) {
        progressDialog.dismiss();
        if (ev.response.body() != null) {
            this.currentPerson = ev.response.body();
            savePerson();
        }
        else {
            finish();
        }
    }

    /**
     * commitAllowingStateLoss is used because the bus reply can arrive after the activity state
     * was saved, where a plain commit would throw.
     */
    public void savePerson() {
        currentPerson.saveToBD(this);
        currentFragment = new PersonFragment();
        getSupportActionBar().setTitle(this.currentPerson.getName());
        getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commitAllowingStateLoss();
    }

    /**
     * On a load error the screen falls back to any local copy of the person. If that query throws
     * SQLException, it retries the network load and returns early; otherwise the method ends with
     * finish().
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadedPersonError(PersonService.PersonErrorEvent ev) {
        progressDialog.dismiss();
        try {
            this.currentPerson = ContentHelper.getDbHelper(this).getPersonDao().queryForId(personID);
            if (this.currentPerson != null)
                savePerson();
        } catch (SQLException e1) {
            doLoadPerson(personID);
            return;
        }
        finish();
    }

    /**
     * The id is stored only when a person is loaded; see the -1 handling in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.currentPerson != null)
            outState.putInt("personID", this.currentPerson.getPersonID());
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

    /**
     * The toolbar up button is routed through onBackPressed so it gets the same slide transition.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
