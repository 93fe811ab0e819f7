/*
 * Decides which lodging screen the signed-in user sees and runs the lodging requests behind it.
 * Requests go out as events on the default EventBus, and results come back to the @Subscribe
 * handlers here, which are registered only between onResume and onPause. On startup, an enrolled
 * lodging found in the local database or on the server sends the user straight to
 * LodgingInnerActivity. Otherwise it loads pending invites, and with none it loads the room list
 * to reach the selector screen. Several handlers may call setLoading(true) in turn; the dialog is
 * only dismissed once a final result arrives.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lodging;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.fragment.LodgingInvitesFragment;
import com.dalmeria.inevent.fragment.LodgingModeSelectorFragment;
import com.dalmeria.inevent.fragment.LodgingRoomsFragment;
import com.dalmeria.inevent.fragment.NetworkingFragment;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.service.LodgingService;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LodgingActivity extends ToolbarActivity {
    protected static final String TAG = LodgingActivity.class.getSimpleName();
    public static final String PREFS_NAME = "com.dalmeria.inevent";

    /**
     * Which fragment loadScreen last put in the container; onBackPressed uses it to decide between
     * returning to SELECTOR and leaving the activity.
     */
    public enum SCREEN {
        INVITES,
        SELECTOR,
        ROOMS,
        PEOPLE
    }
    public Person user;
    public Event event;
    public GlobalContents globalContents;
    public Fragment currentFragment = null;
    /**
     * Rooms for the current event, first filled from the local database in verifyEnrollmentOffline
     * and replaced by the server list in onLodgingListLoaded.
     */
    private List<Lodging> lodgingList;
    public List<Lodging> inviteList;
    /**
     * Set when the user confirms inviting someone; while it is non-null, a fresh room list
     * triggers the invite instead of showing the selector.
     */
    private Person selectedPerson;

    public Tracking tracking;

    /**
     * Set to true only by checkAvailability; nothing shown here sets it back to false.
     */
    public boolean hasAvailability = false;
    private SCREEN screen;
    private Lodging selectedLodging;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Records one "screen/lodging" view with the event ID, person ID and current time, but
        // only when a user is signed in.
        tracking = Tracking.getInstance(this);

        setContentView(R.layout.activity_lodging);

        globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (user != null) {
            tracking.track(new Tracking.Data(event.getEventID(), "screen/lodging", user.getPersonID(), new Date().getTime()));
        }

        // The local check runs first and finishes the activity on a hit, so the network request is
        // made only when no enrolled lodging is stored and a user exists.
        if (!verifyEnrollmentOffline() && user != null) {
            verifyEnrollmentOnline();
        }
    }

    /**
     * Stores the screen for back handling, then swaps the matching fragment into R.id.container
     * with replace, so only one lodging fragment is attached at a time. The title comes from each
     * screen's own string; the subtitle is the tool's "lodging" tab text, falling back to the
     * default subtitle string.
     */
    public void loadScreen(SCREEN screen) {
        this.screen = screen;
        Fragment newFragment = null;
        Tool userTool = GlobalContents.getTool(this);

        switch (screen) {
            case INVITES:
                newFragment = new LodgingInvitesFragment();
                setToolbarTitle(getString(R.string.lodging_toolbar_title_invites));
                setToolbarSubtitle(userTool.getTabText("lodging", getString(R.string.lodging_toolbar_subtitle)));
                break;
            case SELECTOR:
                newFragment = new LodgingModeSelectorFragment();
                setToolbarTitle(getString(R.string.lodging_toolbar_title_selector));
                setToolbarSubtitle(userTool.getTabText("lodging", getString(R.string.lodging_toolbar_subtitle)));
                break;
            case ROOMS:
                newFragment = new LodgingRoomsFragment();
                setToolbarTitle(getString(R.string.lodging_toolbar_title_rooms));
                setToolbarSubtitle(userTool.getTabText("lodging", getString(R.string.lodging_toolbar_subtitle)));
                break;
            case PEOPLE:
                // The PEOPLE screen reuses the networking list; the two flags are passed as they
                // stand.
                newFragment = NetworkingFragment.instantiate(false, true);
                setToolbarTitle(getString(R.string.lodging_toolbar_title_people));
                setToolbarSubtitle(userTool.getTabText("lodging", getString(R.string.lodging_toolbar_subtitle)));
                break;
        }

        if (newFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, newFragment);
            transaction.commit();

            currentFragment = newFragment;
        }
    }

    /**
     * Asks for confirmation before inviting the person into a room. If no rooms are loaded yet, it
     * fetches them first, and onLodgingListLoaded then sees selectedPerson and sends the invite.
     */
    public void loadSelectionRoomForPerson(Person person) {

        selectedPerson = person;

        new AlertDialog.Builder(LodgingActivity.this)
                .setTitle(R.string.dialog_lodging_invite_title)
                .setMessage( String.format(getString(R.string.dialog_lodging_invite_message), person.getName()) )
                .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (lodgingList == null || lodgingList.size() == 0) {
                            loadRooms();
                        } else {
                            doSelectRoomForPerson();
                        }
                    }
                })
                .setNegativeButton(R.string.buttonNo, null)
                .create().show();
    }

    private void lookupForInvites() {
        setLoading(true);
        // The class name is sent as the source so the result handler can ignore replies meant for
        // other screens.
        EventBus.getDefault().post(new LodgingService.LodgingInvitesEvent(user.getTokenID(), event.getEventID(), getClass().getName()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLodgingInvitesLoaded(LodgingService.LodgingInvitesResultEvent event) {
        // Results carrying another class name as source are dropped, so several screens can share
        // these event types.
        if (!event.source.equals(getClass().getName())) {
            return;
        }

        if (event.response.body() != null && event.response.isSuccessful()) {
            inviteList = event.response.body();

            // With no invites the flow falls through to the room list, and the loading dialog
            // stays up until onLodgingListLoaded closes it.
            if (inviteList == null || inviteList.size() == 0) {
                loadRooms();
            } else {
                loadScreen(SCREEN.INVITES);
                setLoading(false);
            }
        } else {
            // On failure it still checks availability against whatever lodgingList holds, which
            // may be the list read from the local database.
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
            checkAvailability();
            loadScreen(SCREEN.SELECTOR);
            setLoading(false);
        }
    }

    /**
     * Shows no loading dialog itself; callers either already show one or depend on the result
     * handler to close it.
     */
    public void loadRooms() {
        EventBus.getDefault().post(new LodgingService.LodgingListEvent(user.getTokenID(), event.getEventID(), getClass().getName()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLodgingListLoaded(LodgingService.LodgingListResultEvent event) {

        if (!event.source.equals(getClass().getName())) {
            return;
        }

        if (event.response.body() != null && event.response.isSuccessful()) {

            lodgingList = event.response.body();

            // Returns early because doSelectRoomForPerson has just shown the loading dialog, and
            // the trailing setLoading(false) would close it before the invite result arrives.
            if (selectedPerson != null) {
                doSelectRoomForPerson();
                return;
            } else {
                checkAvailability();
                loadScreen(SCREEN.SELECTOR);
            }
        } else {
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
            loadScreen(SCREEN.SELECTOR);
        }

        setLoading(false);
    }

    /**
     * Asks for the list to be saved in the background, then returns the first room with at least
     * two free places. For example, capacity 4 with 2 subscriptions leaves 2 free and qualifies,
     * but capacity 3 with 2 leaves 1 and does not.
     */
    private Lodging checkAvailability() {
        EventBus.getDefault().post(new SaveLodgingListAsync());

        for (Lodging lodging : lodgingList) {

            if ((lodging.getCapacity() - lodging.getSubscriptions()) >= 2) {
                hasAvailability = true;
                return lodging;
            }

        }

        return null;
    }

    /**
     * Marker event that carries no data; posting it runs doSaveLodgingAsync on an EventBus
     * background thread.
     */
    public static class SaveLodgingListAsync { }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void doSaveLodgingAsync(SaveLodgingListAsync event) {
        for (Lodging iLodging : lodgingList) {
            iLodging.saveToBD(LodgingActivity.this);

            if (iLodging.isEnrolled()) {
                setLoading(false);

                Intent intent = new Intent(this, LodgingInnerActivity.class);
                intent.putExtra("lodgingID", iLodging.getLodgingID());
                startActivity(intent);
                GlobalContents.slideTransitionBegin(this);
                finish();
            }
        }

        setLoading(false);
    }

    private void doSelectRoomForPerson() {

        EventBus.getDefault().post(new LodgingService.LodgingInviteEvent(user.getTokenID(), event.getEventID(), selectedPerson.getPersonID()));

        setLoading(true);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInviteUserToLodging(LodgingService.LodgingInviteSuccessEvent event) {
        // On success the returned lodging is stored locally and opened with "reload" set to true.
        // A 409 shows the already-enrolled message and a 406 the no-vacancy message; any other
        // failure shows the generic network error.
        if (event.response.body() != null && event.response.isSuccessful()) {
            Lodging lodging = event.response.body();
            lodging.saveToBD(LodgingActivity.this);

            Intent intent = new Intent(this, LodgingInnerActivity.class);
            intent.putExtra("lodgingID", lodging.getLodgingID());
            intent.putExtra("reload", true);
            startActivity(intent);
            GlobalContents.slideTransitionBegin(this);
            finish();
        } else if (event.response.code() == 409) {
            SnackbarHelper.error(coordinatorLayout, R.string.snackbar_text_already_enrolled_lodging);
        } else if (event.response.code() == 406) {
            SnackbarHelper.error(coordinatorLayout, R.string.snackbar_text_no_rooms_with_vacancy);
        } else {
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
        }

        setLoading(false);
    }


    /**
     * Returns true only after it has started LodgingInnerActivity for the first stored lodging
     * whose "enrolled" column is true. It also caches every stored lodging in lodgingList. A
     * SQLException is printed and reported as false, so onCreate goes on to the online check.
     */
    private boolean verifyEnrollmentOffline() {
        try {
            Dao<Lodging, Integer> dao = ContentHelper.getDbHelper(this).getLodgingDao();
            lodgingList = dao.queryForAll();
            List<Lodging> self = dao.queryForEq("enrolled", true);

            if (self != null && self.size() > 0) {
                Intent intent = new Intent(this, LodgingInnerActivity.class);
                intent.putExtra("lodgingID", self.get(0).getLodgingID());
                startActivity(intent);
                finish();

                return true;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    private void verifyEnrollmentOnline() {
        EventBus.getDefault().post(new LodgingService.LodgingEventPerson(user.getTokenID(), event.getEventID(), user.getPersonID()));
        setLoading(true);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEnrollmentVerify(LodgingService.LodgingPersonResultEvent event) {
        // A successful reply without a "self" lodging means the user has no room yet, so the flow
        // moves on to invites.
        if (event.response.isSuccessful()) {
            if (event.response.body() != null && event.response.body().self != null) {
                setLoading(false);

                Lodging lodging = new Lodging(event.response.body().self);
                lodging.saveToBD(this);

                Intent intent = new Intent(this, LodgingInnerActivity.class);
                intent.putExtra("lodgingID", lodging.getLodgingID());
                startActivity(intent);
                finish();

            } else {
                lookupForInvites();
            }
        } else {
            // A 403 only shows a toast and loads no screen. Any other failure falls back to the
            // selector built from the cached list.
            if (event.response.code() == 403) {
                ToastHelper.make(getString(R.string.not_enrolled_at_this_event), this);
                setLoading(false);
            } else {
                SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                setLoading(false);
                checkAvailability();
                loadScreen(SCREEN.SELECTOR);
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLodgingError(LodgingService.LodgingErrorEvent event) {
        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
        setLoading(false);
        loadScreen(SCREEN.SELECTOR);
    }

    @Override
    public void setToolbarTitle(String title) {
        ((TextView)findViewById(R.id.toolbarTitle)).setText(title);
    }

    @Override
    public void setToolbarSubtitle(String subtitle) {
        ((TextView)findViewById(R.id.toolbarSubtitle)).setText(subtitle);
    }

    /**
     * GONE instead of INVISIBLE, so hidden title views take no space in the toolbar.
     */
    public void setToolbarTextVisible(boolean visible) {
        int visibility = visible? View.VISIBLE : View.GONE;
        findViewById(R.id.toolbarTitle).setVisibility(visibility);
        findViewById(R.id.toolbarSubtitle).setVisibility(visibility);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registration follows the visible lifecycle, so results posted while the activity is
        // paused are not delivered to these handlers.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Sends the tracking data gathered while the screen was open.
        tracking.dispatch();
    }

    @Override
    public void onBackPressed() {
        // ROOMS and PEOPLE count as sub-screens of the selector: back returns there instead of
        // closing the activity.
        if (screen == SCREEN.ROOMS || screen == SCREEN.PEOPLE) {
            loadScreen(SCREEN.SELECTOR);
        } else {
            super.onBackPressed();
            GlobalContents.slideTransitionFinish(this);
        }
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

    private ProgressDialog progressDialog = null;
    /**
     * Creates the dialog on first use and reuses it after that. The user cannot cancel it by
     * touching outside or pressing back. Repeated calls with the same value do nothing, because
     * show and dismiss run only when the visible state changes.
     */
    public void setLoading(boolean loading) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.progress_please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }

        if (loading) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } else {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
