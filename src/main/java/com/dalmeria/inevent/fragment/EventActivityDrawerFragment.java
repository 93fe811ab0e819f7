/*
 * Builds and runs the event screen's navigation drawer: a list with an event header (cover, name,
 * date range, organizer tag) above menu rows picked from the event's tool settings. The host must
 * be a ToolbarActivity that supplies the DrawerLayout and drawer view, an EventActivity that
 * supplies the current event, badges and tool data, and a NavigationDrawerCallbacks that receives
 * selections. A tap moves the highlight, reports the list position through selectItem and closes
 * the drawer; 250 ms later the matching badge is cleared and the rows are rebuilt. setUp wires an
 * ActionBarDrawerToggle and opens the drawer by itself until the user has opened it once.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.MenuEventAdapter;
import com.dalmeria.inevent.content.EventTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.ToolbarActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class EventActivityDrawerFragment extends Fragment {
    /**
     * Constants for each drawer item
     */
    public static final int FRAGMENT_EVENT_INFO         = 0;
    public static final int FRAGMENT_SCHEDULE           = 1;
    public static final int FRAGMENT_PEOPLE             = 2;
    public static final int FRAGMENT_NOTIFICATIONS      = 3;
    public static final int FRAGMENT_SPEAKERS           = 4;
    public static final int FRAGMENT_SETTINGS           = 5;
    public static final int FRAGMENT_NEWS               = 6;
    public static final int FRAGMENT_PROFILE_EDIT       = 7;
    public static final int FRAGMENT_EVENT_EDIT         = 8;
    public static final int FRAGMENT_SIGN_IN            = 9;
    public static final int FRAGMENT_PROFILE            = 10;

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;
    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Taken from the host ToolbarActivity in onCreate, and read again in onViewCreated if it is
     * still null.
     */
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    /**
     * Holds the inflated layout only until onViewCreated, which replaces it with the activity's
     * navigation drawer view; openDrawer, closeDrawer and isDrawerOpen then act on that view.
     */
    private View mFragmentContainerView;
    private GlobalContents globalContents;
    private Person user;

    /**
     * Bundle key under which onSaveInstanceState stores the checked list position; onCreate reads
     * it back.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Default shared preference set to true the first time the drawer is opened; while it is
     * false, setUp opens the drawer by itself.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * A ListView position that counts the header row, so 0 is the header and the first menu row is
     * 1.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * True only when onCreate received a saved state; setUp then does not force the drawer open.
     */
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;
    private EventActivity mainActivity = null;
    public MenuEventAdapter adapter;
    /**
     * List position of the last handled tap; tapping it again only closes the drawer.
     * refreshDrawer and invalidateDrawer reset it to 0.
     */
    public int currentTab = 0;
    /**
     * A Handler built with no arguments is bound to the looper of the thread that constructs the
     * fragment; the delayed badge work in the click handler runs there.
     */
    private Handler handler = new Handler();

    public EventActivityDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read here so that setUp and the toggle's first opening know whether the preference has
        // already been stored.
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // Only a restored fragment takes the saved position and skips the automatic drawer
        // opening.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
        // The cast requires a ToolbarActivity host.
        mDrawerLayout = ((ToolbarActivity) getActivity()).mDrawerLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets onCreateOptionsMenu add the global menu while the drawer is open.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be an EventActivity; its currentEvent, badges and eventTool feed the
        // header and the rows.
        mainActivity = (EventActivity) getActivity();
        mFragmentContainerView = inflater.inflate(R.layout.fragment_drawer_attendee, container, false);

        // The header is inflated without a parent and becomes list row 0, which shifts every menu
        // row down by one position.
        View header = inflater.inflate(R.layout.header_drawer, null);
        TextView eventTitle = (TextView) header.findViewById(R.id.textEventName);
        TextView eventDuration = (TextView) header.findViewById(R.id.textEventDuration);
        ImageView eventCover = (ImageView) header.findViewById(R.id.imageEventCover);

        mDrawerListView = (ListView) mFragmentContainerView.findViewById(R.id.listView);
        mDrawerListView.addHeaderView(header);

        adapter = new MenuEventAdapter(getActivity());
        mDrawerListView.setAdapter(adapter);

        // The authenticated user decides whether the organizer tag shows and is passed along when
        // badges are cleared.
        globalContents = GlobalContents.getGlobalContents(mainActivity);
        user = globalContents.getAuthenticatedUser();

        if (user != null && user.isAdmin())
            header.findViewById(R.id.textOrganizerTag).setVisibility(View.VISIBLE);
        else
            header.findViewById(R.id.textOrganizerTag).setVisibility(View.GONE);

        // Falls back to the global current event; the lines below dereference currentEvent without
        // a null check.
        if (mainActivity.currentEvent == null)
            mainActivity.currentEvent = globalContents.getCurrentEvent();

        // Event Logo
        eventCover.setImageResource(R.drawable.event_cover);

        if (!mainActivity.currentEvent.getCover().equals("images/512-InEvent-iOS.png"))
            globalContents.getImageLoader(mainActivity.currentEvent.getCover(), eventCover);

        // Event Title
        eventTitle.setText(mainActivity.currentEvent.getName());

        // Event Date
        String dateString = "";

        // Begin and end are epoch seconds held as strings; each is multiplied by 1000 into
        // milliseconds and formatted in UTC as "MMM dd - MMM dd, yyyy". Any parse or format
        // failure is swallowed and leaves dateString empty, so the duration line shows blank.
        try {
            Calendar calendar1 = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            calendar1.setTimeInMillis(Long.parseLong(mainActivity.currentEvent.getDateBegin()) * 1000);
            Calendar calendar2 = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            calendar2.setTimeInMillis(Long.parseLong(mainActivity.currentEvent.getDateEnd()) * 1000);

            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateString = sdf.format(calendar1.getTime()) + " - " +
                    sdf.format(calendar2.getTime());

            // The year comes from the end date only, so an event spanning two years shows just the
            // later year.
            sdf = new SimpleDateFormat("yyyy");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateString += ", " + sdf.format(calendar2.getTime());
        } catch (Exception e) {
            // Fail
        }

        // toUpperCase uses the device's default locale.
        eventDuration.setText(dateString.toUpperCase());

        // setupItems needs both the adapter and mDrawerListView, which are set above.
        setupItems();

        // The list checks the stored position while the adapter highlights its row 0, which is
        // list position 1 because of the header.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        adapter.setSelectedPosition(0);

        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            MenuEventAdapter.MenuIdentification identification;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Once a fragment is shown, tapping the row already handled just closes the
                // drawer.
                if (mainActivity.currentFragment != null &&
                        position == currentTab) {
                    mDrawerLayout.closeDrawers();
                    return;
                }

                currentTab = position;
                // Adapter indexes leave out the header, so a tap at list position 3 highlights
                // adapter row 2.
                adapter.setSelectedPosition(position - 1);

                // A row whose view has no tag makes getTag return null, and the resulting
                // NullPointerException is caught and treated as no identification.
                try {
                    identification = ((MenuEventAdapter.ViewHolder)view.getTag()).identification;
                } catch (NullPointerException e) {
                    identification = null;
                }

                // Such rows close the drawer without calling selectItem, though currentTab and the
                // highlight have already moved.
                if (identification == null) {
                    mDrawerLayout.closeDrawers();
                    return;
                }

                final MenuEventAdapter.MenuIdentification tapped = identification;
                // Runs 250 ms later, after selectItem and closeDrawers below have run. A row whose
                // badge has a count clears it and rebuilds the rows through refreshDrawer, which
                // also resets currentTab and the checked position to 0; a row with no count, or
                // any other id, rebuilds nothing.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Every branch of the switch assigns this before it is read.
                        boolean isReloadItem = true;

                        switch (tapped.id) {
                            case FRAGMENT_EVENT_INFO:
                                if (mainActivity.badgeEvent.getCount() > 0) {
                                    mainActivity.badgeEvent.clear(user, mainActivity);
                                    isReloadItem = true;
                                } else {
                                    isReloadItem = false;
                                }

                                break;
                            case FRAGMENT_SCHEDULE:
                                if (mainActivity.badgeSchedule.getCount() > 0) {
                                    mainActivity.badgeSchedule.clear(user, mainActivity);
                                    isReloadItem = true;
                                } else {
                                    isReloadItem = false;
                                }

                                break;
                            case FRAGMENT_PEOPLE:
                                if (mainActivity.badgeNetworking.getCount() > 0) {
                                    mainActivity.badgeNetworking.clear(user, mainActivity);
                                    isReloadItem = true;
                                } else {
                                    isReloadItem = false;
                                }

                                break;

                            case FRAGMENT_NOTIFICATIONS:
                                if (mainActivity.badgeFlow.getCount() > 0) {
                                    mainActivity.badgeFlow.clear(user, mainActivity);
                                    isReloadItem = true;
                                } else {
                                    isReloadItem = false;
                                }

                                break;

                            // The news clears the same flow badge as the notifications.
                            case FRAGMENT_NEWS:
                                if (mainActivity.badgeFlow.getCount() > 0) {
                                    mainActivity.badgeFlow.clear(user, mainActivity);
                                    isReloadItem = true;
                                } else {
                                    isReloadItem = false;
                                }

                                break;

                            // Speakers, settings and any other id never clear a badge or rebuild
                            // the rows.
                            default:
                                isReloadItem = false;
                                break;
                        }

                        if (isReloadItem)
                            refreshDrawer();
                    }
                }, 250);

                // Reports the raw list position, header included, to the activity's callbacks.
                selectItem(position);
                mDrawerLayout.closeDrawers();
            }
        });

        return mFragmentContainerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // From here on mFragmentContainerView is the activity's drawer view, not the layout
        // returned by onCreateView.
        mFragmentContainerView = ((ToolbarActivity) getActivity()).mNavigationDrawerLayout;
        if (mDrawerLayout == null)
            mDrawerLayout = ((ToolbarActivity) getActivity()).mDrawerLayout;
        setUp();
        // Reports the restored position, or 0, to the callbacks each time the view is created.
        selectItem(mCurrentSelectedPosition);
    }

    /**
     * Initializing and adding the existent items on drawer
     */
    private void setupItems() {
        // Tool flags decide which rows appear, always in this order: event or feed, schedule,
        // people if networking is on, flow, speakers if the speaker tool is on, profile; that
        // gives four to six rows.
        Tool tool = GlobalContents.getTool(getActivity());

        List<MenuEventAdapter.Data> arrayList = new ArrayList<MenuEventAdapter.Data>();
        MenuEventAdapter.Data item;

        // Event Trail
        item = new MenuEventAdapter.Data();

        // The feed and event variants share a tag and badge and differ only in title and icon.
        if (tool.isFeed()) {
            item.title = mainActivity.getString(R.string.feedTitle);
            item.subtitle = "";
            item.icon = mainActivity.getString(R.string.md_speaker_notes);
            item.tag = FRAGMENT_EVENT_INFO;
            // A badge object that is null counts as 0.
            item.badge = mainActivity.badgeEvent == null ? 0 : mainActivity.badgeEvent.getCount();
        } else {
            item.title = mainActivity.getString(R.string.eventTitle);
            item.subtitle = "";
            item.icon = mainActivity.getString(R.string.md_info_outline);
            item.tag = FRAGMENT_EVENT_INFO;
            item.badge = mainActivity.badgeEvent == null ? 0 : mainActivity.badgeEvent.getCount();
        }

        arrayList.add(item);

        // Schedule
        item = new MenuEventAdapter.Data();
        // Events whose duration is a year label this row as a calendar instead of a schedule.
        if (mainActivity.eventTool.getDuration() == EventTool.Duration.year) {
            item.title = mainActivity.getString(R.string.calendarTitle);
        } else {
            item.title = mainActivity.getString(R.string.scheduleTitle);
        }

        item.subtitle = "";
        item.icon = mainActivity.getString(R.string.md_event_note);
        item.tag = FRAGMENT_SCHEDULE;
        item.badge = mainActivity.badgeSchedule == null ? 0 : mainActivity.badgeSchedule.getCount();
        arrayList.add(item);

        // People
        if (tool.isNetworking()) {
            item = new MenuEventAdapter.Data();
            item.title = mainActivity.getString(R.string.peopleTitle);
            item.subtitle = "";
            item.icon = mainActivity.getString(R.string.md_people);
            item.tag = FRAGMENT_PEOPLE;
            item.badge = mainActivity.badgeNetworking == null ? 0 : mainActivity.badgeNetworking.getCount();
            arrayList.add(item);
        }

        // Flow
        item = new MenuEventAdapter.Data();
        item.title = mainActivity.getString(R.string.flowTitle);
        item.subtitle = "";
        item.icon = mainActivity.getString(R.string.md_public);
        item.tag = FRAGMENT_NOTIFICATIONS;
        item.badge = mainActivity.badgeFlow == null ? 0 : mainActivity.badgeFlow.getCount();
        arrayList.add(item);

        // Speakers
        if (tool.isSpeaker()) {
            item = new MenuEventAdapter.Data();

            // The presenters value picks the row title; any value other than the three listed
            // falls back to the speaker title.
            switch (tool.getPresenters()) {
                case "SPEAKER":
                    item.title = mainActivity.getString(R.string.speakerTitle);
                    item.subtitle = "";
                    break;
                case "MENTOR":
                    item.title = mainActivity.getString(R.string.mentorTitle);
                    item.subtitle = "";
                    break;
                case "HISTORIES":
                    item.title = mainActivity.getString(R.string.historiesTitle);
                    item.subtitle = "";
                    break;
                default:
                    item.title = mainActivity.getString(R.string.speakerTitle);
                    item.subtitle = "";
                    break;
            }
            item.icon = mainActivity.getString(R.string.md_contacts);
            item.tag = FRAGMENT_SPEAKERS;
            // The speaker and profile rows never show a badge.
            item.badge = 0;
            arrayList.add(item);
        }

        // Profile
        item = new MenuEventAdapter.Data();
        item.title = mainActivity.getString(R.string.profileTitle);
        item.subtitle = "";
        item.icon = mainActivity.getString(R.string.md_settings);
        // The profile row is tagged with the settings constant, not the profile one.
        item.tag = FRAGMENT_SETTINGS;
        item.badge = 0;
        arrayList.add(item);

        // Setting items on the drawer adapter
        adapter.setDataList(arrayList);

        // Checks the stored position again after the data change.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
    }

    /**
     * Reloads the user, resets the selection to position 0, closes the drawer and rebuilds the
     * rows.
     */
    public void invalidateDrawer() {
        user = globalContents.getAuthenticatedUser();

        mCurrentSelectedPosition = 0;
        currentTab = 0;

        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        }

        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }


        setupItems();
    }

    /**
     * Does the same as invalidateDrawer but leaves the drawer open or closed; the delayed badge
     * handler calls it.
     */
    public void refreshDrawer() {
        user = globalContents.getAuthenticatedUser();

        mCurrentSelectedPosition = 0;
        currentTab = 0;

        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        }

        setupItems();
    }

    public boolean isDrawerOpen() {
        // False whenever no DrawerLayout is present.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Returns before touching the action bar when there is no DrawerLayout, and mDrawerToggle is
     * then left unset.
     */
    public void setUp() {
        if (mDrawerLayout == null) return;
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Requires an AppCompatActivity host that has a support action bar.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    
                mDrawerLayout,                    
                R.string.navigation_drawer_open,  
                R.string.navigation_drawer_close  
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Skips the menu refresh once the fragment is no longer added to its activity.
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                // Only the first opening writes the preference; apply stores it without waiting
                // for the write.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }
                getActivity().supportInvalidateOptionsMenu(); 
            }
        };

        // On a first launch that was not restored, the drawer opens at once.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // syncState is posted so it runs after the layout has settled the drawer's open state,
        // keeping the toggle icon in step with it.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        // The toggle becomes the layout's drawer listener, which is how the overrides above
        // receive open and close events.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Stores and checks the position, closes the drawer and then tells the callbacks; each step is
     * skipped when its target is null.
     */
    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An incompatible host fails here with a clearer message than a later cast would give.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that selectItem after detaching no longer reports to the old activity.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Relies on setUp having created the toggle.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The global menu and standard title show only while the drawer is open.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home and up taps to open or close the drawer; any other item goes to
        // the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Implemented by the host activity; receives the list position, header included, of each
     * selection.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }
}
