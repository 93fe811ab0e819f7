/*
 * Routes the app launch and, when it stays open, hosts the company-level bottom tabs. onCreate
 * sends the user to company selection, the tutorial or the current event's screen when those
 * apply. Otherwise it builds the tab bar and shows the event list. Tab taps go through
 * loadFragment and doFragmentTransaction, which swap fragments in the container and keep
 * currentFragment up to date. The activity registers with the default EventBus in onResume and
 * unregisters in onPause, and its subscriber methods update tool, user and the tabs from service
 * results.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.fragment.AccessControllerFragment;
import com.dalmeria.inevent.fragment.EventListFragment;
import com.dalmeria.inevent.fragment.LoginInfoFragment;
import com.dalmeria.inevent.helper.BottomNavigationViewHelper;
import com.dalmeria.inevent.helper.BundleHelper;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.PersonService;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends ToolbarActivity {
    protected static final String TAG = "MainActivity";
    public static final String PREFS_NAME = "us.inevent.apps";
    public GlobalContents globalContents;
    /**
     * Event ID taken from saved state or the launch intent, 0 when absent, and handed to the event
     * list fragment as its argument.
     */
    private int eventID = 0;
    public Person user;
    public ProgressDialog dialog;
    public Tracking tracking;
    public Tool tool;
    public BottomNavigationView bottomBarNav;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means no company has been chosen yet, so the company picker replaces this screen and
        // nothing else in onCreate runs.
        if (Constants.COMPANY_ID == -1) {
            startActivity(new Intent(this, CompanySelectorActivity.class));
            finish();
            return;
        }

        // Reads the cached tool now and posts a reload request; companyToolLoaded swaps in the
        // fresh tool when the reload is announced.
        tool = GlobalContents.getTool(MainActivity.this);
        loadCompanyTool();

        // Saved state wins over the intent, so a recreated activity keeps the event ID it last
        // saved even if the intent carried another.
        if (savedInstanceState != null) {
            eventID = savedInstanceState.getInt("eventID", 0);
        } else if (getIntent() != null) {
            eventID = getIntent().getIntExtra("eventID", 0);
        }

        // Runs before the tutorial check, so a password-recovery intent opens its form even on a
        // first launch.
        validateIntent(getIntent());

        if(TutorialActivity.isFirstTime(this)) {
            startActivity(new Intent(this, TutorialActivity.class));
            finish();
            return;
        }

        globalContents = GlobalContents.getGlobalContents(MainActivity.this);
        ContentHelper.getDbHelper(MainActivity.this);
        tool = GlobalContents.getTool(getApplicationContext());

        // init must come before the current-event check and refreshTabs, since it sets the layout
        // that bottomBarNav is found in and loads the user that refreshTabs reads.
        init();

        // An event that is already selected means this screen is skipped in favour of the event
        // screen.
        if (globalContents.getCurrentEvent() != null) {
            startActivity(new Intent(this, EventActivity.class));
            finish();
            return;
        }

        loadCompanyPlaceholders();

        refreshTabs();

        loadFragment(new Tab(Tab.Type.EVENTLIST));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("eventID", eventID);
    }

    @Override
    public void onBackPressed() {
        // An event list with its search open takes the back press by closing the search instead of
        // leaving.
        for (Fragment f2 : getSupportFragmentManager().getFragments()) {
            if (!(f2 instanceof EventListFragment)) {
                super.onBackPressed();
                continue;
            }
            if (((EventListFragment) f2).isSearchOpen()) {
                ((EventListFragment) f2).closeSearch();
                break;
            } else {
                super.onBackPressed();
                break;
            }
        }
    }

    /* -------------------- inits -------------------- */

    private void init() {

        setContentView(R.layout.activity_profile_event);
        getSupportActionBar().setTitle(R.string.app_name);

        GlobalContents.setStatusBarColor(MainActivity.this);
        /* ******* MainActivity.java Alive ******** */
        GlobalContents.setMainActivityAlive();

        //Track
        tracking = Tracking.getInstance(this);

        //Check if user exists
        user = globalContents.getAuthenticatedUser();

        //Check if push notification started this activity
        if (getIntent() != null && globalContents.getCurrentEvent() != null) {
            // Logs an action/push record stamped with the event ID and the current time in
            // milliseconds.
            tracking.track(new Tracking.Data(globalContents.getCurrentEvent().getEventID(), "action/push", 0, new Date().getTime()));
        }

        // Found only after setContentView in this method; refreshTabs dereferences it.
        bottomBarNav = (BottomNavigationView) findViewById(R.id.bottomBar);
    }

    /* -------------------- Validate Intent -------------------- */

    public void validateIntent(Intent extIntent) {
        if (extIntent != null) {
            /* -------------- Password Recovery -------------- */
            boolean forRecovery = extIntent.getBooleanExtra("forRecovery", false);
            String tokenID = extIntent.getStringExtra("tokenID");
            // The recovery form opens only when the intent has the forRecovery flag and also
            // carries a token. The token is forwarded under TOKEN_ID_EXTRA, and this activity
            // keeps running underneath.
            if (forRecovery && tokenID != null) {
                extIntent = new Intent(this, RecoveryPasswordFormActivity.class);
                extIntent.putExtra("TOKEN_ID_EXTRA", tokenID);
                MainActivity.this.startActivity(extIntent);
            }
        }
    }

    /* -------------------- Tabs -------------------- */
    public void refreshTabs() {
        // With no signed-in user the bar is hidden and left unconfigured.
        if (user == null) {
            bottomBarNav.setVisibility(View.GONE);
            return;
        }
        bottomBarNav.setVisibility(View.VISIBLE);
        Menu geral = bottomBarNav.getMenu();
        // Clearing first keeps repeated calls, such as the one from onTokenVerified, from adding
        // the same tabs twice.
        geral.clear();

        geral.add(Menu.NONE, Tab.Type.findIdByTypeTab("EVENTLIST"), Menu.NONE, R.string.tabEventList)
                .setIcon(Tab.Type.findIconByTypeTab("EVENTLIST"))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // The kiosk tab needs a company admin or company user and a tool with check-in on; e.g. a
        // company user with check-in off gets two tabs, event list and profile.
        if ((user.isCompanyAdmin() || user.isCompanyUser()) && tool.isCheckIn())
            geral.add(Menu.NONE, Tab.Type.findIdByTypeTab("kiosk"), Menu.NONE, R.string.accreditation)
                    .setIcon(Tab.Type.findIconByTypeTab("kiosk"))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        geral.add(Menu.NONE, Tab.Type.findIdByTypeTab("profile"), Menu.NONE, R.string.Profile)
                .setIcon(Tab.Type.findIconByTypeTab("profile"))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        BottomNavigationViewHelper.disableShiftMode(bottomBarNav);
        bottomBarNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // The tapped item ID is mapped back to its Tab type. Returning true lets the bar
                // mark the item selected at once, while the fragment loads 200 ms later on the
                // main looper.
                final int tabId = item.getItemId();
                android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                loadFragment(new Tab(Tab.Type.findTypeByTabId(tabId)));
                            }
                        }, 200);
                return true;
            }
        });
    }

    public void loadFragment(Tab tab) {

        if (tab == null) return;

        Fragment toLoad;
        switch (tab.type) {
            // default sits with EVENTLIST, so any tab type not listed falls back to the event
            // list.
            default:
            case EVENTLIST:
                toLoad = new EventListFragment();
                toLoad.setArguments(BundleHelper.init().put("eventID", eventID).create());
                break;
            case KIOSK:
                Bundle bundle = new Bundle();
                // Opens the access controller in check-in mode with the multiEvent flag set.
                bundle.putSerializable("type", AccessControllerActivity.TYPE.checkIn);
                bundle.putBoolean("multiEvent", true);
                toLoad = AccessControllerFragment.newInstance(bundle);
                break;
            case PROFILE:
                toLoad = new LoginInfoFragment();
                break;
        }

        doFragmentTransaction(tab, toLoad);
    }

    private void cleanFragmentManager() {
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        // Pops entries one at a time, synchronously, until the back stack is empty.
        while (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
        }
    }

    public void shouldAddToBackStack(FragmentTransaction transaction, Fragment newFragment) {
        // The fragment's class name doubles as the back-stack entry name.
        transaction.addToBackStack(newFragment.getClass().getName());
    }

    private void doFragmentTransaction(Tab tab, Fragment newFragment) {

        if (newFragment == null) return;

        android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        // With no fragment tracked yet but entries on the back stack, the stack is emptied first
        // so the new fragment starts a fresh history.
        if (currentFragment == null && fm.getBackStackEntryCount() > 0) {
            cleanFragmentManager();
        }

        if (currentFragment != null) {
            // The outgoing fragment is unregistered from the default EventBus so it stops
            // receiving events once replaced.
            EventBusHelper.unregister(EventBus.getDefault(), currentFragment);
        }

        // When the container already holds fragments, the new one replaces them and goes on the
        // back stack, so back returns to the previous tab. The first fragment is added with no
        // stack entry.
        if (fm.getFragments() != null && fm.getFragments().size() > 0) {
            ft.replace(R.id.container, newFragment, newFragment.getClass().getName());

            shouldAddToBackStack(ft, newFragment);
        } else {
            ft.add(R.id.container, newFragment, newFragment.getClass().getName());
        }

        // Commits even after state has been saved, at the cost that this change may not survive a
        // restore.
        ft.commitAllowingStateLoss();
        currentFragment = newFragment;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void companyToolLoaded(CompanyService.ToolLoadedEvent event) {
        // Re-reads the tool after the company service reports a reload; the tabs are not rebuilt
        // here.
        tool = GlobalContents.getTool(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending tracking data is sent on teardown, and any failure is printed and swallowed so
        // onDestroy completes.
        try {
            if (tracking != null) tracking.dispatch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
        tool = GlobalContents.getTool(getApplicationContext());
        // Asks for a fresh copy of the signed-in user each time the screen returns to the
        // foreground.
        if (user != null) EventBus.getDefault().post(new PersonService.RefreshPersonEvent(user, this));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTokenVerified(PersonService.PersonEvent event) {
        // Results are ignored until onCreate has loaded GlobalContents and a user, because there
        // is no local record to update before then.
        if (globalContents == null) return;
        if (user == null) return;

        if (event.response.body() != null) {
            final Person userCloud = event.response.body();

            //restaurando o tokenID local
            userCloud.setTokenID(user.getTokenID());

            // The server copy, carrying the local token, is stored in the database and becomes the
            // authenticated user both globally and in this activity.
            userCloud.saveToBD(this);
            globalContents.setAuthenticatedUser(userCloud);
            user = userCloud;

            // Tabs are rebuilt only when the refreshed user qualifies for the kiosk tab; otherwise
            // the bar stays as it was.
            if ((user.isCompanyAdmin() || user.isCompanyUser()) && tool.isCheckIn()) refreshTabs();

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    private void loadCompanyTool() {
        EventBus.getDefault().post(new CompanyService.LoadToolEvent(getApplicationContext()));
    }

    private void loadCompanyPlaceholders() {
        // Placeholders are requested for the selected COMPANY_ID, which onCreate has already
        // checked is not -1.
        EventBus.getDefault().post(new CompanyService.LoadPlaceholderEvent(getApplicationContext(), Constants.COMPANY_ID));
    }

}
