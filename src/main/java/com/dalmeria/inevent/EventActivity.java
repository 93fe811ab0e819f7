/*
 * Runs one event session: onCreate reads the current event and user from GlobalContents and goes
 * back to MainActivity when there is no event. If the cached Tool belongs to another event,
 * onCreate shows a progress dialog, requests the tool and restarts itself when it arrives;
 * otherwise it builds the layout, seeds badges from the database and shows a first tab. Data is
 * requested by posting request objects on the default EventBus, and the replies come back on the
 * main thread to the @Subscribe methods here, which update currentEvent, user, the badges and the
 * bottom bar. Tab navigation goes through loadFragment, which resets shared UI, checks
 * authentication, builds a fragment for the tab type and swaps it into R.id.container, while
 * currentFragment tracks the visible one for back handling. The bus registration is dropped in
 * onStop and renewed in onResume.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalmeria.inevent.content.Badge;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.fragment.AccessControllerFragment;
import com.dalmeria.inevent.fragment.EventActivityDrawerFragment;
import com.dalmeria.inevent.fragment.EventInformationFragment;
import com.dalmeria.inevent.fragment.FeedFragment;
import com.dalmeria.inevent.fragment.FlightFragment;
import com.dalmeria.inevent.fragment.GamingTasksFragment;
import com.dalmeria.inevent.fragment.ItineraryFragment;
import com.dalmeria.inevent.fragment.LodgingIntroductionFragment;
import com.dalmeria.inevent.fragment.MaterialsFragment;
import com.dalmeria.inevent.fragment.MenuFragment;
import com.dalmeria.inevent.fragment.NetworkingFragment;
import com.dalmeria.inevent.fragment.NotificationsFragment;
import com.dalmeria.inevent.fragment.PeopleRankingFragment;
import com.dalmeria.inevent.fragment.PhotoFragment;
import com.dalmeria.inevent.fragment.ProfileFragment;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.inevent.fragment.SpeakersFragment;
import com.dalmeria.inevent.fragment.SponsorsFragment;
import com.dalmeria.inevent.fragment.VoucherFragment;
import com.dalmeria.inevent.fragment.WebLinkFragment;
import com.dalmeria.inevent.helper.BTCheckInHelper;
import com.dalmeria.inevent.helper.BottomNavigationViewHelper;
import com.dalmeria.inevent.helper.BundleBuilder;
import com.dalmeria.inevent.helper.ColorUtil;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventActivityHelper;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.FileProviderHelper;
import com.dalmeria.inevent.helper.NotificationHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.offlinesync.SyncCheckInService;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.ControllableAppBarLayout;
import com.facebook.FacebookSdk;
import com.facebook.share.widget.ShareDialog;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mbanje.kurt.fabbutton.FabButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * Hosts the event's tab fragments and the bottom navigation bar, opens lecture or meeting screens
 * when a schedule item is picked, and exposes its PermissionsManager through the ActionPermission
 * contract.
 */
public class EventActivity extends ToolbarActivity implements EventActivityDrawerFragment.NavigationDrawerCallbacks, ActionPermission, ScheduleFragment.OnScheduleItemSelected {

    public static final String TAG = "EventActivity"; // Parâmetro para função Log

    /**
     * Shown while a tool or event is being fetched; toolLoaded, toolError, onRefreshEvent and
     * onRefreshEventError dismiss it when it is non-null.
     */
    private ProgressDialog progressDialog;
    private GlobalContents globalContents;
    /**
     * Double-press-to-exit flag: the first back press that leaves a single fragment sets it and
     * shows a toast, the second one finishes. Every loadFragment call clears it.
     */
    private boolean shouldExitApp;
    /**
     * Replaced by onRefreshEvent whenever an event reply has a body, so fragments reading this
     * field see the latest loaded event.
     */
    public Event currentEvent = null;
    /**
     * Taken from GlobalContents in onCreate and replaced by onPersonRefresh; onResume and several
     * handlers read the user from GlobalContents instead of this field.
     */
    public Person user = null;
    /**
     * Set true in onCreate and false in onPause and onStop.
     */
    private boolean displayAd = false;
    /**
     * True only while onCreate is waiting for the tool of a different event; toolLoaded and
     * toolError each check it and clear it, so the restart or the bail-out happens once.
     */
    private boolean restartRequired = false;

    /**
     * Static, so it outlives this instance. Once true, onRefreshEvent no longer opens the
     * enrollment FeedbackActivity; it is set by the controller paths in onResume and after the
     * first event reply with a body.
     */
    public static boolean skipFeedback = false;
    /**
     * Created on the thread that builds the activity, the main thread, and used by onResume to
     * defer ad loading until after onResume returns.
     */
    private Handler handler = new Handler();

    private FrameLayout containerToolbar;
    private BTCheckInHelper btCheckInHelper;

    public EventTool eventTool;
    /**
     * Tab whose bottom bar item should be selected when the bar is first configured;
     * configureBottomTab nulls it after use so later rebuilds keep the user's selection.
     */
    public Tab firstTabToShow;

    /**
     * Starts as placeholder badges keyed by target name; database rows in onCreate and network
     * replies in onBadgeList replace them by target.
     */
    public Badge badgeEvent;
    public Badge badgeFlow;
    public Badge badgeSchedule;
    public Badge badgeNetworking;

    public View rsvpLayout;
    public ControllableAppBarLayout appbar;
    private final PermissionsManager permissionsManager = new PermissionsManager();
    private MaterialSearchView searchView;

    public ShareDialog shareDialog; // Social
    /**
     * Request code, 0, that this activity passes on for the networking fragment's contacts
     * permission request.
     */
    public static final int NETWORKING_FRAG_READ_CONTACTS_REQ_CODE = 0;
    /**
     * Result for this code starts BeaconService in onActivityResult, whatever the result code is.
     */
    public static final int BLUETOOTH_ENABLER_CODE = 230;

    /**
     * Aciona o evento de botão retornar do dispositivo.
     * OnBackPressed define o comportamento a ser exibido quando o botão do dispositivo for precionado.
     */
    @Override
    public void onBackPressed() {

       // A web link fragment consumes the press first: an open fullscreen custom view is closed,
       // otherwise the web view goes back one page if it has history. The fragment stack is only
       // popped when neither applies.
       if ((currentFragment instanceof WebLinkFragment)) {

            WebLinkFragment currentWebLinkFragment = ((WebLinkFragment) currentFragment);
            if (currentWebLinkFragment.webChromeFullScreenClient.mCustomViewContainer != null) {
                currentWebLinkFragment.webChromeFullScreenClient.onHideCustomView();
                return;
            }
            if (currentWebLinkFragment.webview.canGoBack()) {
                currentWebLinkFragment.webview.goBack();
                return;
            }
        }

        //Se estiver visualizando ScheduleFilterFragment o botão back deve remover o filtro, ao invés de sair da tela
        if (currentFragment != null) {
            if (currentFragment instanceof ScheduleFragment) {
                ScheduleFragment currentScheduleFragment = (ScheduleFragment) currentFragment;
                View view = findViewById(R.id.layoutFilterDetails);
                // A visible filter details view means the schedule is in filtered mode. The press
                // switches it back to GeneralCalendar, shows the bottom bar again, stops the fab
                // wheel progress and reloads the schedule tab as a new fragment instead of
                // popping.
                if (view != null && view.getVisibility() == View.VISIBLE && bottomBarNav != null) {
                    currentScheduleFragment.mode = ScheduleFragment.Mode.GeneralCalendar;
                    currentScheduleFragment.refreshSchedule();
                    bottomBarNav.setVisibility(View.VISIBLE);
                    fabWheel.setIndeterminate(false);
                    fabWheel.showProgress(false);
                    prepareToLoadFragment();
                    loadFragment(Tab.Type.SCHEDULE);
                    return;
                }
            }
        }

        // Resets the shared toolbar, tab strip, fab and RSVP bar, because the fragment shown after
        // the pop sets its own state again.
        prepareToLoadFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // It should be called at first
        fragmentManager.executePendingTransactions();

        // popBackStack only schedules the pop, so the count below is taken on the fragment list as
        // it stands before this pop runs. Example: with only the root fragment present the count
        // is 1, so the first press shows the toast and the second press finishes; with two or more
        // fragments the pop just returns to the previous one.
        fragmentManager.popBackStack();

        int numberOfNotNullFragments = 0;
        for (int i = 0; i < fragmentManager.getFragments().size(); i++) {
            if (fragmentManager.getFragments().get(i) != null) numberOfNotNullFragments++;
        }
        if (numberOfNotNullFragments == 1 && !shouldExitApp) {
            shouldExitApp = true;
            ToastHelper.make(R.string.press_back_one_more_time, this);
        } else if (numberOfNotNullFragments == 1 && shouldExitApp) {
            finish();
        }
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Facebook SDK is initialised before the ShareDialog is built, since the dialog is
        // created against the initialised SDK.
        super.onCreate(savedInstanceState);

        FacebookSdk.sdkInitialize(getApplicationContext());
        shareDialog = new ShareDialog(this);

        tracking = Tracking.getInstance(this);

        // GlobalContents holds the session state shared between activities: current event,
        // authenticated user and cached tool.
        globalContents = GlobalContents.getGlobalContents(this);
        displayAd = true;

        // Setup event and user
        currentEvent = globalContents.getCurrentEvent();
        user = globalContents.getAuthenticatedUser();

        if (currentEvent == null) {
            //
            // Without a current event there is no session,
            // so return to the main activity.
            //
            Intent eventIntent = new Intent(this, MainActivity.class);
            startActivity(eventIntent);
            finish();
            return;
        }

        // Registration must happen before refreshTool below, otherwise the tool reply that drives
        // the restart could not reach toolLoaded.
        EventBusHelper.register(EventBus.getDefault(), this);

        // try to load tool for first time...
        // in case user has logout from other screen
        // or if tool was not loaded previously
        //
        Tool tool = GlobalContents.getTool(this);
        // Example: the cached tool is for event 7 while the current event is 12. The dialog is
        // shown, restartRequired is set, a tool load for event 12 is posted and onCreate returns
        // without a layout; toolLoaded then restarts the activity.
        if (tool.getEventID() != currentEvent.getEventID()) {
            //
            // restart the activity with latest saved tool
            //
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.progress_please_wait));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();

            restartRequired = true;
            refreshTool();
            return;
        }



        // Everything below runs only when the cached tool matches the current event.
        setContentView(R.layout.activity_with_fragment_and_bottom_tab);

        containerToolbar = (FrameLayout) findViewById(R.id.container_toolbar);
        rsvpLayout = findViewById(R.id.rsvpLayout);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fabWheel = (FabButton) findViewById(R.id.fab2);

        layoutEmpty = findViewById(R.id.layoutEmpty);
        textEmptyText = (TextView) findViewById(R.id.textEmptyText);
        layoutNoNetwork = findViewById(R.id.layoutNoNetwork);
        appbar = (ControllableAppBarLayout) findViewById(R.id.appbar);

        // The toolbar's colour is copied onto the app bar and the RSVP bar, and the RSVP texts get
        // a colour chosen by ColorUtil to contrast with it, so they stay readable on any event
        // theme.
        final ColorDrawable colorDrawable = (ColorDrawable) toolbar.getBackground();
        if (colorDrawable != null) {
            appbar.setBackground(colorDrawable);
            rsvpLayout.setBackground(colorDrawable);
            int contrastingColor = ColorUtil.getBestContrastForColor(this, colorDrawable.getColor());
            TextView rsvpIcon = (TextView) findViewById(R.id.rsvpIcon);
            if (rsvpIcon != null) {
                rsvpIcon.setTextColor(contrastingColor);
            }
            TextView rsvpMsg = (TextView) findViewById(R.id.rsvpMsg);
            if (rsvpMsg != null) {
                rsvpMsg.setTextColor(contrastingColor);
            }
            TextView actionDeclineRsvp = (TextView) findViewById(R.id.actionDeclineRsvp);
            if (actionDeclineRsvp != null) {
                actionDeclineRsvp.setTextColor(contrastingColor);
            }
            TextView actionAcceptRsvp = (TextView) findViewById(R.id.actionAcceptRsvp);
            if (actionAcceptRsvp != null) {
                actionAcceptRsvp.setTextColor(contrastingColor);
            }
        }

        // Keeps the empty and no-network views that fragments toggle through this handler.
        unavailableContentHandler = new UnavailableContent(layoutEmpty, layoutNoNetwork);

        // Placeholders with zero counts so fragments always find a badge object for each target,
        // even before any database or network data exists.
        badgeEvent = new Badge(0, 0, 0, "event", 0);
        badgeFlow = new Badge(0, 0, 0, "flow", 0);
        badgeSchedule = new Badge(0, 0, 0, "schedule", 0);
        badgeNetworking = new Badge(0, 0, 0, "networking", 0);


        // Events with automatic enrollment require an authenticated user
        if (user == null && currentEvent.isAutomaticEnrollment()) {
            // Signs out and returns, so no fragment is loaded for a guest in an automatic
            // enrollment event.
            GlobalContents.signOut(this);
            return;
        }

        DatabaseHelper helper = ContentHelper.getDbHelper(this);

        try {
            // On SQLException eventTool keeps its previous value, null on a fresh instance, and
            // startup continues.
            eventTool = helper.getEventToolDao().queryForId(currentEvent.getEventID());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            // Each stored badge replaces the placeholder with the same target; a later row with
            // the same target wins and unknown targets are ignored.
            List<Badge> badges = helper.getBadgeDao().queryForAll();
            for (Badge badge : badges) {

                switch (badge.getTarget()) {
                    case "event":
                        badgeEvent = badge;
                        break;
                    case "flow":
                        badgeFlow = badge;
                        break;
                    case "schedule":
                        badgeSchedule = badge;
                        break;
                    case "networking":
                        badgeNetworking = badge;
                        break;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Both requests are skipped for a null user; their replies arrive later on the bus.
        refreshBadges(user);


        refreshPerson(user);

        // A tab passed in the "showPage" extra, such as from a notification, wins over the tool's
        // configured first tab.
        Tab firstToShow = (Tab)this.getIntent().getSerializableExtra("showPage");
        if (firstToShow == null)
            firstToShow = getPageToShow(tool);

        firstTabToShow = firstToShow;

        if (firstToShow != null &&
            firstToShow.type.equals(Tab.Type.NOTIFICATION)) {
            // The notification tab is loaded in place only if the bottom bar has it; otherwise the
            // default first tab is loaded and NotificationsActivity opens on top of it.
            if (isNotificationTabOnBottomBar(tool))
                loadFragment(firstToShow);
            else {
                loadFragment(getPageToShow(tool));
                Intent i = new Intent(this, NotificationsActivity.class);
                startActivity(i);
            }
        }
        else {
            loadFragment(firstToShow);

            // Offline push setup runs only in this branch, so it is skipped when the activity
            // starts on the notification tab.
            if (tool.isOfflinePush()) {
                NotificationHelper.setupForEvent(currentEvent, this);
            }
        }

        refreshPlaceholder();
        refreshTool();


        // Saving "lastResume" here means the onResume that follows sees a gap of a few
        // milliseconds, far below ten minutes, and does not load the ad a second time.
        if (tool.isAd()) {
            globalContents.loadAdvertisement(this, 0);

            // Salva o tempo da última vez que a EventActivity rodou.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editDefaultShared = preferences.edit();
            editDefaultShared.putLong("lastResume", System.currentTimeMillis());
            editDefaultShared.apply();
        }
    }

    /**
     * Returns the tool's first tab unchanged; loadFragment returns early if it is null.
     */
    private Tab getPageToShow(Tool tool) {

        Tab firstPage = tool.getFirstTab();

        return firstPage;
    }

    /**
     * Builds or reuses the bottom bar menu from the tool's tabs for the current user, applies the
     * first tab selection and installs the select and reselect listeners. It is called from
     * onResume and again from toolLoaded, so it must be safe to run repeatedly on an existing
     * menu.
     */
    private void configureBottomTab(Tool tool) {
        bottomBarNav = (BottomNavigationView) findViewById(R.id.bottomBar);
        // Layouts without a bottom bar leave navigation to the fragments.
        if (bottomBarNav == null)
            return;

        searchView = (MaterialSearchView) findViewById(R.id.search_view);

        Menu menu = bottomBarNav.getMenu();
        List<Tab> tabs = tool.getBottomBarTabs(globalContents.getAuthenticatedUser(), this);
        int count = 1;
        int itemCount = menu.size();

        // Repeated link tabs get distinct refs so each maps to its own item id and fragment type.
        // Example: three link tabs become "link", "link_2" and "link_3"; count only moves on link
        // tabs. The Tab objects returned by the tool are changed in place.
        for (Tab tab : tabs) {
            if (tab.ref.equals("link")) {
                if (count > 1) {
                    tab.ref = "link" + "_" + count;
                }
                count++;
            }
        }


        // Verify if there is a new tab not present on bottomBarNav yet (or bottomBarNav have 6 tabs)
        boolean recreateTabMenu = false;
        // The existing item ids and the ids the tool now wants are merged. More distinct ids than
        // items already shown clears the menu so it is rebuilt. Example: 4 tabs plus "more" already
        // shown, and the tool adds a new tab id, gives 6, so the menu is rebuilt.
        if(itemCount > 0){
            // Only growth triggers a rebuild: if the tool drops a tab, the merged set is no larger
            // than itemCount and the existing items stay.
            Set<Integer> set = new HashSet<>();
            for(int i=0; i<itemCount;i++){
                set.add(menu.getItem(i).getItemId());
            }

            for(Tab tab : tabs){
                set.add(Tab.Type.findIdByTypeTab(tab.ref));
            }

            recreateTabMenu = (set.size() > itemCount);
            if(recreateTabMenu){
                menu.clear();
            }
        }
        // Runs on the first build or after the clear above; one item per tab, then the fixed
        // "Menu" item that opens the MenuFragment.
        if (menu.size() == 0) {
            for (Tab tab : tabs) {
                menu.add(Menu.NONE, Tab.Type.findIdByTypeTab(tab.ref), Menu.NONE, tab.getTitle()).setIcon(Tab.Type.findIconForTab(tab)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
            menu.add(Menu.NONE, Tab.Type.findIdByTypeTab("more"), Menu.NONE, "Menu").setIcon(Tab.Type.findIconByTypeTab("more")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        BottomNavigationViewHelper.disableShiftMode(bottomBarNav);
        // A failure to select the item is ignored. firstTabToShow is cleared either way, so only
        // the first configuration forces a selection.
        if (firstTabToShow != null) {
            try {
                bottomBarNav.setSelectedItemId(Tab.Type.findIdByTypeTab(firstTabToShow.ref));
            } catch (Exception ex) {
            }
            firstTabToShow = null;
        }
        bottomBarNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(final MenuItem item) {
                final int id = item.getItemId();
                // The fragment is loaded 200 ms later on the main looper while the listener
                // returns true at once, so the bar shows the new selection before the fragment
                // swap. An open search is closed first so it does not stay over the new tab.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(searchView.isSearchOpen()){
                            searchView.closeSearch();
                        }
                        if (id == R.id.tab_menu) {
                            loadFragment(new Tab(Tab.Type.MORE));
                        } else {
                            Tool tool = GlobalContents.getTool(EventActivity.this);
                            // The tab is looked up in the tool read at the time of the tap, not
                            // the one the menu was built from.
                            Tab tab = Tab.getTabForTabId(tool, id);
                            loadFragment(tab);
                        }
                    }
                }, 200L);
                return true;
            }
        });
        bottomBarNav.setOnNavigationItemReselectedListener(new BottomNavigationView.OnNavigationItemReselectedListener() {
            @Override
            public void onNavigationItemReselected(MenuItem item) {
                // Tapping the current tab again is handed to the fragment when it implements
                // InEventTab; other fragments ignore it.
                if (currentFragment != null && currentFragment instanceof InEventTab) {
                    InEventTab tab = (InEventTab) currentFragment;
                    tab.onTabReSelect();
                }
            }
        });
    }

    /**
     * popBackStackImmediate runs each pop synchronously, so the loop ends with an empty back stack
     * before any new transaction is committed.
     */
    private void cleanFragmentManager() {
        FragmentManager fm = getSupportFragmentManager();
        while (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        Person user = GlobalContents.getGlobalContents(this).getAuthenticatedUser();
        // Registers again on every resume because onStop unregisters.
        EventBusHelper.register(EventBus.getDefault(), this);
        // Without an authenticated user, nothing below runs: no bottom bar, no refresh.
        if (user == null) {
            return;
        }

        Tool tool = GlobalContents.getTool(this);
        // The bar is built at once from the cached tool, and refreshTool asks for a fresh one,
        // whose reply rebuilds the bar in toolLoaded.
        configureBottomTab(tool);
        refreshTool();

        // Controllers may hold check-ins saved while offline; any row with sended false starts
        // SyncCheckInService to send them.
        if (user.isSponsorController() || user.isCheckInController()) {
            try {
                //
                //Verify if has pending request's to send
                //
                if (ContentHelper.getDbHelper(this).getPendingRequestDao().queryBuilder().where().eq("sended", false).countOf() > 0) {
                    //
                    // if has pending request's, start SyncCheckInService
                    //
                    Intent intent = new Intent(getApplicationContext(), SyncCheckInService.class);
                    intent.setAction("com.dalmeria.inevent.offlinesync.SYNC_CHECK_IN_SERVICE");
                    startService(intent);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // A sponsor controller is sent straight to the sponsor QR scanner; this activity keeps
        // running and the checks below still apply.
        if (user.isSponsorController()) {
            skipFeedback = true;
            Intent sponsorControllerIntent = new Intent(this, ScannerActivity.class);
            sponsorControllerIntent.putExtra("type", QrCodeScannerHelper.TYPE.SPONSOR);
            startActivity(sponsorControllerIntent);
        }

        // Check-in controllers, by user flag or by the flag stored in the app context, are handed
        // to the access control flow and this activity finishes, so the event refresh, voucher,
        // dialog, ad and tag steps below are skipped.
        if (user.isCheckInController() || ContentHelper.isCheckInController(this)) {
            skipFeedback = true;
            //
            //Setting user as a check controller on app context
            //
            ContentHelper.setCheckInController(this);

            ToastHelper.make("Access Control Started", this);
            MenuFragment.handleAccessControlAndCheckIn(this);
            finish();
        } else {
            // Non-controller path: reloads the event, whose reply goes to onRefreshEvent or
            // onRefreshEventError.
            refreshEvent(user);

            // Dispara a busca do voucher do usuário.
            EventBus.getDefault().post(new PersonService.GetVoucherEvent((user), currentEvent));

            //
            // Verifica se a intent atual traz uma notificação que demanda um diálogo.
            //
            if (getIntent() != null) {
                // The intent checked here is the one last set by onNewIntent, so a notification
                // that arrives while the activity is alive is handled on the resume that follows.
                Log.d(this.getClass().getName(), getIntent().getBooleanExtra("DIALOG_EXTRA", false) + "");
                Log.d(this.getClass().getName(), getIntent().getStringExtra("DIALOG_EXTRA_MSG") + "");
                if (getIntent().getBooleanExtra("DIALOG_EXTRA", false)) {
                    String titleMsg = getIntent().getStringExtra("DIALOG_EXTRA_MSG");
                    if (titleMsg != null && !titleMsg.isEmpty()) {
                        Tool tool2 = GlobalContents.getTool(this);

                        Bundle b = new Bundle();
                        b.putBoolean("DIALOG_EXTRA", getIntent().getBooleanExtra("DIALOG_EXTRA", false));
                        b.putString("DIALOG_EXTRA_MSG", titleMsg);

                        // Dialog extras go to the notification tab as fragment arguments when the
                        // bar has that tab, otherwise to NotificationsActivity as intent extras.
                        if(isNotificationTabOnBottomBar(tool2)){
                            loadFragmentWithBundle(tool2, b);
                        } else {
                            Intent i = new Intent(this, NotificationsActivity.class);
                            i.putExtra("DIALOG_EXTRA", getIntent().getBooleanExtra("DIALOG_EXTRA", false));
                            i.putExtra("DIALOG_EXTRA_MSG", titleMsg);
                            startActivity(i);
                        }
                    }
                }
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editDefaultShared = preferences.edit();
            long lastResume = preferences.getLong("lastResume", 0);
            long now = System.currentTimeMillis();
            // Verifica se a última execução ocorreu a mais de 10 minutos atrás.
            if (now - lastResume > (1000 * 60 * 10)) {
                // Posting defers the ad load until after onResume returns, and the tool is read
                // again at that point.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        Tool tool = GlobalContents.getTool(EventActivity.this);
                        if (tool.isAd()) {
                            globalContents.loadAdvertisement(EventActivity.this, 0);
                        }
                    }
                });
            }

            // Written on every non-controller resume, so the ten-minute gap is measured from the
            // last resume, not from the last ad shown.
            editDefaultShared.putLong("lastResume", System.currentTimeMillis());
            editDefaultShared.apply();

            if (globalContents != null) {
                //User isnt a controller - load the tag cache
                EventBus.getDefault().post(new EventService.LoadTagsEvent(globalContents.getAuthenticatedUser(), globalContents.getCurrentEvent(), getApplicationContext()));
            }

        }
    }

    /**
     * True when any non-null bottom bar tab for the current user has the NOTIFICATION type;
     * callers use it to choose between the in-place tab and NotificationsActivity.
     */
    private boolean isNotificationTabOnBottomBar (Tool tool) {
        for(Tab tab : tool.getBottomBarTabs(globalContents.getAuthenticatedUser(), this)) {
            if (tab != null && tab.type == Tab.Type.NOTIFICATION) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same 200 ms delay as bottom bar taps, then loads the notification tab with the
     * dialog bundle as its fragment arguments.
     */
    private void loadFragmentWithBundle (final Tool tool, final Bundle b) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                loadFragment(Tab.getTabForTabId(tool, Tab.Type.NOTIFICATION.getTabId()), b);
            }
        }, 200L);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in onResume would keep returning the intent that first
        // created the activity.
        setIntent(intent);
    }


    /**
     * Posts a profile refresh tagged "EventActivity"; onPersonRefresh matches that tag and ignores
     * replies to other requesters. A null user posts nothing.
     */
    public void refreshPerson(Person user) {
        if (user == null) {
            return;
        }

        EventBus.getDefault().post(new PersonService.RefreshAuthenticatedEventPersonEvent(user, currentEvent, getApplicationContext(), "EventActivity"));
    }

    /**
     * Posts an event load without a progress dialog; the reply goes to onRefreshEvent.
     */
    public void refreshEvent(Person user) {
        if (user == null) {
            return;
        }
        EventBus.getDefault().post(new EventService.LoadEvent(user, currentEvent));
    }

    /*
    SCHEDULE API
     */
    @Override
    public void onItemSelected(SortableModel model) {
        // Any model that is not a Lecture is cast to Meeting. Constants.FOR_REFRESH comes
        // back to onActivityResult, which only logs Constants.FOR_REFRESH_OK.
        try {
            if (model instanceof Lecture) {
                Lecture l = (Lecture) model;
                // The lecture is stored in GlobalContents before LectureActivity starts, so that
                // screen can read it as the current lecture alongside its id extra.
                GlobalContents.getGlobalContents(this).setCurrentLecture(l);
                Intent lectureIntent = new Intent(this, LectureActivity.class);
                lectureIntent.putExtra("lectureID", l.getActivityID());
                // Call the activity to provide the user feedback.
                startActivityForResult(lectureIntent, Constants.FOR_REFRESH);
                // The slide transition is applied right after the start call so it animates this
                // activity change.
                GlobalContents.slideTransitionBegin(this);
            } else {
                Meeting m = (Meeting) model;
                Intent meetingIntent = new Intent(this, MeetingSingleActivity.class);
                meetingIntent.putExtra("meetingID", m.getMeetingID());
                // Call the activity to provide the user feedback.
                startActivityForResult(meetingIntent, Constants.FOR_REFRESH);
                GlobalContents.slideTransitionBegin(this);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Voucher reply: when the body is present, its self JSON is stored on the authenticated user,
     * saved to the database and set back into GlobalContents. A null body changes nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPerson(PersonService.GotVoucherEvent voucherEvent) {

        Person user = globalContents.getAuthenticatedUser();

        if (voucherEvent.response.body() != null) {
            user.setVoucherJson(voucherEvent.response.body().self.toString()); // Salva
            user.saveToBD(this);
            globalContents.setAuthenticatedUser(user);
        }
    }

    /**
     * Handles only profile replies tagged "EventActivity". The body is checked only for null; the
     * object saved and assigned is the one already held by GlobalContents, which also refreshes
     * this.user.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonRefresh(PersonService.PersonEvent personEvent) {

        if (personEvent.extra != null && personEvent.extra.equals("EventActivity")) {
            // A background process gets the logged user profile
            // to maintain it up to date.

            Person user = globalContents.getAuthenticatedUser();

            if (personEvent.response.body() != null) {
                user.saveToBD(this);
                globalContents.setAuthenticatedUser(user);
                this.user = user;
            }
        }
    }

    /**
     * Posts a badge load for the current event; onBadgeList applies the reply. A null user posts
     * nothing.
     */
    public void refreshBadges(Person user) {
        if (user == null) {
            return;
        }
        EventBus.getDefault().post(new EventService.LoadBadgesEvent(user, currentEvent));
    }

    /**
     * Applies network badges by target with the same mapping as onCreate, so later replies replace
     * database values.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBadgeList(EventService.BadgeListEvent badgeEvent) {
        if (badgeEvent.response.body() != null) {

            for (Badge b : badgeEvent.response.body()) {

                switch (b.getTarget()) {
                    case "event":
                        this.badgeEvent = b;
                        break;
                    case "flow":
                        this.badgeFlow = b;
                        break;
                    case "schedule":
                        this.badgeSchedule = b;
                        break;
                    case "networking":
                        this.badgeNetworking = b;
                        break;
                }
            }
        }

        //
        // Save the badge list on the database
        //
        EventBus.getDefault().post(new EventService.BadgeListSaveEvent(badgeEvent.response, getApplicationContext()));
    }

    /**
     * Wraps the type in a new Tab without a title or link.
     */
    public void loadFragment(Tab.Type fragmentTab) {
        loadFragment(new Tab(fragmentTab), null);
    }

    public void loadFragment(Tab fragmentTab) {
        loadFragment(fragmentTab, null);
    }

    /**
     * Central entry for showing a tab. It clears the exit flag so a later back press at the root
     * needs two presses again, resets shared UI, stops for tabs that need a user when there is
     * none, builds the fragment, commits it and records it as currentFragment.
     */
    public void loadFragment(Tab fragmentTab, Bundle bundle) {
        shouldExitApp = false;

        if (fragmentTab == null)
            return;

        // Shared UI is reset before the new fragment is created, since the fragment turns on what
        // it needs.
        if (prepareToLoadFragment()) return;

        if (verifyIfNeedsTobeAuthenticated(fragmentTab)) return;

        Fragment newFragment = chooseNewFragment(fragmentTab);

        if (bundle != null) {
            // setArguments replaces any arguments chooseNewFragment set, such as the type for
            // CHECKIN and ACCESSCONTROL or the form flags for FORM.
            newFragment.setArguments(bundle);
        }

        doFragmentTransaction(fragmentTab, newFragment);

        // A new fragment is set, make it the current
        currentFragment = newFragment;
        // Each new tab starts with the app bar expanded and the toolbar pinned, whatever the
        // previous fragment did with them.
        appbar.expandToolbar(true);
        uncollapseToolbar();
    }

    /**
     * Hides the tab strip, no-content view, both floating buttons and the RSVP bar, shows the
     * toolbar shadow and sets fixed tab mode, so each fragment starts from the same state. In
     * quick preview mode the home-as-up arrow is turned off.
     */
    private boolean prepareToLoadFragment() {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
        View layoutNoContent = findViewById(R.id.layoutNoContent);

        // Hides elements from the UI...
        // Should be chosen again by selected fragment...
        setToolbarShadowVisibility(View.VISIBLE);

        if (tabLayout != null) {
            tabLayout.setVisibility(View.GONE);
        }

        if (tabLayout != null) {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        }

        if (layoutNoContent != null) {
            layoutNoContent.setVisibility(View.GONE);
        }

        if (fab != null) {
            fab.setVisibility(View.GONE);
        }
        if (fabWheel != null) {
            fabWheel.setVisibility(View.GONE);
        }

        if (rsvpLayout != null) {
            rsvpLayout.setVisibility(View.GONE);
        }

        setTabLayoutRegular();

        Tool tool = GlobalContents.getTool(this);
        if (tool.isQuickPreview()) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
        }

        boolean notifyAllViewsHandledTheyStatus = false;
        return notifyAllViewsHandledTheyStatus;
    }

    /**
     * NOTIFICATION and NETWORKING tabs need an authenticated user; without one an
     * UnauthorizedEvent is posted for another component to handle and true stops the load.
     */
    private boolean verifyIfNeedsTobeAuthenticated(Tab which) {
        Person user = globalContents.getAuthenticatedUser();

        if ((which.type == Tab.Type.NOTIFICATION || which.type == Tab.Type.NETWORKING) && user == null) {
            EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
            return true;
        }
        return false;
    }

    /**
     * Maps a tab type to a new fragment; types without a case return null. Some fragment classes
     * serve several types through arguments: ScheduleFragment takes "mySchedule" or
     * "generalSchedule", AccessControllerFragment takes a check-in or access-control type, and
     * FORM uses FeedFragment with pre-qualify and fullscreen flags.
     */
    private Fragment chooseNewFragment(Tab fragmentTab) {
        Log.d(TAG, "Tab selected: " + fragmentTab.type.name());
        Fragment newFragment = null;

        switch (fragmentTab.type) {
            case FEED:
                newFragment = new FeedFragment();
                break;
            case EVENT:
                newFragment = new EventInformationFragment();
                break;
            case SCHEDULE:
                newFragment = new ScheduleFragment();
                break;
            case MYSCHEDULE:
                Bundle mySchedule = new BundleBuilder().add("mySchedule", true).create();
                newFragment = ScheduleFragment.newInstance(mySchedule);
                break;
            case GENERALSCHEDULE:
                Bundle generalSchedule = new BundleBuilder().add("generalSchedule", true).create();
                newFragment = ScheduleFragment.newInstance(generalSchedule);
                break;
            case NETWORKING:
                newFragment = new NetworkingFragment();
                break;
            case NOTIFICATION:
                newFragment = new NotificationsFragment();
                break;
            case MORE:
                Log.d("NEWTAB", "Loading more!!!");
                newFragment = new MenuFragment();
                break;
            case SPEAKER:
                newFragment = new SpeakersFragment();
                break;
            case SPONSOR:
                newFragment = new SponsorsFragment();
                break;
            case PHOTO:
                newFragment = new PhotoFragment();
                break;
            case MATERIAL:
                newFragment = new MaterialsFragment();
                break;
            case RANKING:
                newFragment = new PeopleRankingFragment();
                break;
            case LODGING:
                newFragment = new LodgingIntroductionFragment();
                break;
            case ITINERARY:
                newFragment = new ItineraryFragment();
                break;
            case FLIGHT:
                newFragment = new FlightFragment();
                break;
            case CHECKIN: {
                newFragment = new AccessControllerFragment();

                Bundle bundle = new Bundle();
                bundle.putSerializable("type", AccessControllerActivity.TYPE.checkIn);
                newFragment.setArguments(bundle);
                break;
            }
            case LINK:
            case LINK_2:
            case LINK_3:
            case LINK_4:
                // All four link types build the same web fragment from the tab's own title and
                // link, which is why configureBottomTab gives repeated link tabs distinct refs.
                newFragment = WebLinkFragment.setupInstanceWithTitleAndLink(fragmentTab.getTitle(), fragmentTab.link);
                break;
            case FORM:
                newFragment = new FeedFragment();
                Bundle formBundle = new Bundle();
                formBundle.putInt("eventID", currentEvent.getEventID());
                formBundle.putBoolean("preQualify", true);
                formBundle.putBoolean("fullscreen", true);
                newFragment.setArguments(formBundle);
                break;
            case ACCESSCONTROL: {
                newFragment = new AccessControllerFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("type", AccessControllerActivity.TYPE.accessControl);
                newFragment.setArguments(bundle);
                break;
            }
            case GAMIFICATION: {
                newFragment = new GamingTasksFragment();
                break;
            }
            case VOUCHER: {
                newFragment = new VoucherFragment();
                break;
            }
            default:
                break;
        }

        return newFragment;
    }

    /**
     * A null fragment commits nothing.
     */
    private void doFragmentTransaction(Tab fragmentTab, Fragment newFragment) {
        if (newFragment == null) {
            return;
        }
        FragmentTransaction fragmentTransaction;

        fragmentTransaction = getSupportFragmentManager().beginTransaction();

        FragmentManager fragmentManager = getSupportFragmentManager();
        //
        // prevent the same fragment being added twice
        // used when you start "more" fragments
        // and navigate to another page on bottom bar
        //
        if (currentFragment == null) {
            if (fragmentManager.getBackStackEntryCount() > 0) {
                cleanFragmentManager();
            }
        }

        if (currentFragment != null) {
            // The outgoing fragment stops receiving bus events from this point.
            EventBusHelper.unregister(EventBus.getDefault(), currentFragment);
        }


        // The first fragment is added without a back stack entry, and it is the one whose single
        // back press triggers the exit toast. Later fragments replace it and are pushed under
        // their class name, so back returns to the previous tab.
        if (fragmentManager.getFragments() != null && fragmentManager.getFragments().size() > 0) {
            fragmentTransaction.replace(R.id.container, newFragment, newFragment.getClass().getName());
            shouldAddToBackStack(fragmentTransaction, newFragment);
        } else {
            fragmentTransaction.add(R.id.container, newFragment, newFragment.getClass().getName());
        }

        // Allows the commit after the state has been saved, such as from the delayed tab
        // runnables; such a commit can be lost if the activity is recreated.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Every replaced fragment is pushed on the back stack under its class name.
     */
    public void shouldAddToBackStack(FragmentTransaction fragmentTabTransaction, Fragment newFragment) {
        fragmentTabTransaction.addToBackStack(newFragment.getClass().getName());
    }

    /**
     * With ENTER_ALWAYS alone and no SCROLL flag the toolbar stays fixed while content scrolls.
     */
    public void uncollapseToolbar() {
        AppBarLayout.LayoutParams params =
                (AppBarLayout.LayoutParams) containerToolbar.getLayoutParams();
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
    }

    /**
     * Adding SCROLL lets the toolbar scroll off with the content, and ENTER_ALWAYS brings it back
     * on any downward scroll.
     */
    public void collapseToolbar() {
        AppBarLayout.LayoutParams params =
                (AppBarLayout.LayoutParams) containerToolbar.getLayoutParams();
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS |
                AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any exception from the tracking dispatch is ignored so stopping is never interrupted.
        displayAd = false;
        try {
            tracking.dispatch();
        } catch (Exception ex) {
        }
        // Unregistered on every stop. onResume registers again.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        displayAd = false;
    }

    /**
     * Routes results of activities started from here and from hosted fragments, then delivers file
     * chooser results to the web upload callbacks.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Constants.FOR_REFRESH:
                // The refresh result is only logged.
                if (resultCode == Constants.FOR_REFRESH_OK) {
                    Log.d("onActivityResult", "TRUE");

                }
                break;
            case BLUETOOTH_ENABLER_CODE: {
                    startService(new Intent(this, BeaconService.class));
            }
            break;
            case Constants.FOR_SELECTION_LECTURE: {
                // For the lecture and people pickers the result code itself carries the selected
                // id, forwarded as the "LECTURE" or "PERSON" extra to SendMessageActivity; a
                // result code of -1 opens nothing.
                EventActivityHelper.getHelper().inSchedule = false;
                if (resultCode != -1) {
                    Intent intent = new Intent(this, SendMessageActivity.class);
                    intent.putExtra("TARGET", Constants.MESSAGE_ACTIVITY);
                    intent.putExtra("LECTURE", resultCode);
                    startActivityForResult(intent, Constants.FOR_SEND_MESSAGE);
                    overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
                }
            }
            break;
            case Constants.FOR_SELECTION_PEOPLE: {
                EventActivityHelper.getHelper().inSchedule = false;
                if (resultCode != -1) {
                    Intent intent = new Intent(this, SendMessageActivity.class);
                    intent.putExtra("TARGET", Constants.MESSAGE_PERSON);
                    intent.putExtra("PERSON", resultCode);
                    startActivityForResult(intent, Constants.FOR_SEND_MESSAGE);
                    overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
                }
            }
            break;
            case Constants.FOR_LINKEDIN_LINKAGE: {
                // The current fragment is swapped for a ProfileFragment with plain commits and no
                // back stack entry.
                getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
                currentFragment = new ProfileFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();

            }
            break;
            case 6: {
                // Result 106 resets UpdateManager and reloads the event with a progress dialog.
                if (resultCode == 106) {
                    UpdateManager.reset(this);
                    refreshEvent();
                }

            }
            break;
        }

        if (requestCode == 12314) {
            // Single-Uri upload callback: a cancelled or empty result passes null, and a picked
            // Uri is replaced by the path FileProviderHelper returns, parsed as a Uri. The
            // callback is cleared after use so the next chooser can set a new one.
            if (mUploadMessage == null) return;
            Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();

            if (result != null) {
                String real_path = FileProviderHelper.getPath(this, result);

                result = Uri.parse(real_path);
            }
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else if (requestCode == 24215) {
            try {
                // Uri-array upload callback: a picked Uri is wrapped in a one-element array and a
                // cancel passes null. The callback is also cleared when delivery throws
                // IllegalStateException.
                if (mUploadMessageLollipop == null) return;
                Uri[] results = null;

                // Check that the response is a good one
                if (data != null && resultCode == RESULT_OK) {
                    Uri selected = data.getData();
                    if (selected != null) {
                        results = new Uri[]{selected};
                    }
                }

                if (results == null) {
                    mUploadMessageLollipop.onReceiveValue(null);
                } else {
                    mUploadMessageLollipop.onReceiveValue(results);
                }
                mUploadMessageLollipop = null;
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                mUploadMessageLollipop = null;
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home arrow is handled: it ends the event session, tracks the exit with the
        // event id and current time, and returns to MainActivity.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            //
            // Completely destroy current event for session
            //
            globalContents.destroyCurrentEventForSession();
            //
            // Track exit event
            //
            tracking.track(new Tracking.Data(currentEvent.getEventID(), "action/event/exit", 0, new Date().getTime()));
            //
            // Back to the main activity
            //
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();

            return true;
        }

        return false;
    }

    @Override
    public PermissionsManager getPermissionManager() {
        // Permission results from onRequestPermissionsResult are forwarded to this same instance,
        // so requests made through it get their callbacks.
        return permissionsManager;
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
    }

    /**
     * Shows a progress dialog, then posts an event load for the authenticated user; onRefreshEvent
     * or onRefreshEventError dismisses the dialog.
     */
    public void refreshEvent() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.show();
        EventBus.getDefault().post(new EventService.LoadEvent(globalContents.getAuthenticatedUser(), currentEvent));
    }

    /**
     * Stores a loaded event in the database, in this field and in the session. The enrollment form
     * opens only when the event is not filled, the tool has a form and skipFeedback is false;
     * skipFeedback then becomes true, so the form opens at most once per process. The access end
     * date is checked even when the body is null, using the event already held.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshEvent(EventService.EventLoaded eventLoaded) {
        if (eventLoaded.response.body() != null) {
            Event event = eventLoaded.response.body();
            event.saveToBD(getApplicationContext());
            this.currentEvent = event;
            globalContents.setCurrentEvent(event);
            globalContents.storeCurrentEventForSession();

            Tool tool = GlobalContents.getTool(this);
            if (!currentEvent.isFilled() && tool.isForm() && !skipFeedback) {
                Intent feedbackIntent = new Intent(this, FeedbackActivity.class);
                feedbackIntent.putExtra("eventID", currentEvent.getEventID());
                feedbackIntent.putExtra("fullscreen", true);
                feedbackIntent.putExtra("enrollment", true);
                startActivity(feedbackIntent);
            }

            skipFeedback = true;

            invalidateOptionsMenu();
        }

        checkAccessEndDate();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * On a network error the end date is still checked against the event already held, so access
     * can end while offline.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshEventError(EventService.EventErrorEvent errorEvent) {

        ToastHelper.make(R.string.toastNetworkError, this);
        checkAccessEndDate(); // Validar data limite
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Compares today's date in UTC with the access end date; isAfter is strict, so access still
     * works on the end date itself. Example: end date the 10th, today the 10th, nothing happens;
     * on the 11th a toast is shown and the user goes back to the event list. No end date means no
     * limit.
     */
    public void checkAccessEndDate () {
        LocalDate endDate = currentEvent.getAccessEndLD();
        if (endDate != null) {
            LocalDate now = LocalDate.now(DateTimeZone.UTC);
            if (now.isAfter(endDate))  {
                ToastHelper.make(getString(R.string.event_access_date_ended), this);
                MenuFragment.backToEventList(globalContents, currentEvent, this);
            }
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Needs the user's token, so it does nothing without a user.
     */
    private void refreshPlaceholder() {
        if (user == null) {
            return;
        }
        Placeholder.refreshPlaceholder(user.getTokenID(), currentEvent.getEventID(), getApplicationContext());

    }

    /**
     * Requests the tool for the current event; the reply arrives at toolLoaded or toolError.
     */
    private void refreshTool() {
        EventBus.getDefault().post(new CompanyService.LoadToolEvent(getApplicationContext(), currentEvent.getEventID()));
    }

    /**
     * After a restart request from onCreate, starts a fresh EventActivity in a cleared task, whose
     * onCreate repeats the tool check, and finishes this one without a transition animation.
     * Otherwise it rebuilds the bottom bar from the tool GlobalContents now returns.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    synchronized public void toolLoaded(CompanyService.ToolLoadedEvent ev) {

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (restartRequired) {
            restartRequired = false;
            Intent i = new Intent(this, EventActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            // Avoid to use black screen transaction between activities
            overridePendingTransition(0, 0);
            finish();
        } else {
            //
            // Display BottomNavigationView with the loaded tool
            //
            Tool tool = GlobalContents.getTool(this);
            configureBottomTab(tool);
        }

    }

    /**
     * Acts only while a restart is pending: it clears the current event and returns to
     * MainActivity in a new task. Otherwise the error is ignored and the bottom bar keeps the
     * cached tool.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    synchronized public void toolError(CompanyService.CompanyErrorEvent ev) {
        if (restartRequired) {
            restartRequired = false;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            ToastHelper.make(R.string.toastNetworkError, this);

            //
            // return to the main activity without a current event
            //
            globalContents.setCurrentEvent(null);
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Sets the action bar title from the tool's tab of the given type; nothing changes when the
     * tool has no such tab or the activity has no action bar.
     */
    public static void screenTabTitle(Tool tool, Tab.Type which, ToolbarActivity mainActivity) {
        Tab tab = Tab.getTabForType(tool, which);

        if (tab != null) {

            String title = tab.getTitle();
            if (mainActivity != null && mainActivity.getSupportActionBar() != null) {
                mainActivity.getSupportActionBar().setTitle(title);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the alive flag kept by GlobalContents when the activity is destroyed.
        GlobalContents.setMainActivityAliveFalse();
    }
}
