/*
 * Shows an event's agenda as a swipeable pager with one page per event day. Each page lists that
 * day's lectures and, for a signed-in user, that day's meetings, all read from the local ORMLite
 * database. The host activity's floating wheel button switches between a general and a personal
 * calendar, unless arguments, saved state or the tool settings pin one mode. A filter panel
 * narrows lectures by place and tags, and the activity's search view text-filters the page on
 * screen. Refreshing runs over EventBus: refreshSchedule posts a load request, onRefreshSchedule
 * forwards a reply with a body to be saved, and onScheduleSaved repopulates every page. modeLock
 * and refreshLock keep a mode switch and a refresh from overlapping, and resetState clears both
 * and restores the button and the title.
 */
package com.dalmeria.inevent.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScheduleActivity;
import com.dalmeria.inevent.adapter.PlaceFilterAdapter;
import com.dalmeria.inevent.adapter.ScheduleAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.LectureBinder;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.view.NewTextView;
import com.dalmeria.view.RowLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import mbanje.kurt.fabbutton.FabButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;

import retrofit2.Response;

/**
 * Receives EventBus events only between onResume and onPause, so list replies and errors that
 * arrive while it is paused don't reach it. onCreate must find a current event, and the later
 * lifecycle steps that need one return early when it is missing.
 */
public class ScheduleFragment extends InEventFragment implements InEventTab {
    /**
     * Created in onViewCreated and null before then, which is why the search listeners and
     * clearTextFilter check it.
     */
    private SchedulePagerAdapter schedulePagerAdapter;
    /**
     * Kept from onCreateView. Pages and tab titles inflate their views with it later, so it must
     * be set before the adapter builds anything.
     */
    private LayoutInflater layoutInflater;

    /**
     * Opened in onCreate. Both DAO fields stay null if opening the database throws, because that
     * error is only printed.
     */
    private Dao<Lecture, Integer> lectureDao;
    private Dao<Meeting, Integer> meetingDao;
    private Tool tool;
    /**
     * The tab type reported to the host. It starts as SCHEDULE and becomes MYSCHEDULE or
     * GENERALSCHEDULE when onCreate pins a mode.
     */
    private Tab.Type tabType = Tab.Type.SCHEDULE;

    public enum Mode {
        PersonalCalendar,
        GeneralCalendar
    }
    /**
     * The active calendar. Every page query reads it, so after it changes the pages must be
     * repopulated, as the wheel click does through jumpToDate.
     */
    public Mode mode = Mode.GeneralCalendar;
    /**
     * When true the mode can't be toggled. The wheel stays hidden, the title names the pinned
     * calendar and the mode is written to saved state.
     */
    private boolean blockModeToggle = false;
    /**
     * Set while the wheel switches mode. The wheel ignores clicks while this flag or refreshLock
     * is set, and resetState leaves the pull-to-refresh spinner alone while it is set.
     */
    private boolean modeLock = false;
    /**
     * Set by a page's pull-to-refresh until the reply or an error is handled. A second pull while
     * it is set only stops that page's own spinner.
     */
    private boolean refreshLock = false;
    /**
     * The refresh layout of the page that started the last refresh, so resetState can stop the
     * right spinner.
     */
    private RecyclerRefreshLayout refreshingLayout = null;
    /**
     * The host's wheel button. It is re-read from EventActivity or ScheduleActivity in several
     * places and keeps its old value, possibly null, for any other host.
     */
    private FabButton fab;
    private ToolbarActivity mainActivity;
    /**
     * Views of the filter bar, the expanded filter panel and its close control, looked up in
     * onViewCreated.
     */
    private View layoutScheduleFilter, layoutFilterDetails, layoutFilterClose;
    /**
     * The day restored from saved state and written back in onSaveInstanceState. A fresh instance
     * starts at the current time.
     */
    private Calendar currentSavedDay;
    private TabLayout tabLayout;
    /**
     * Kept so onCreateOptionsMenu can remove the listener it added before, instead of adding
     * another one each time the menu is rebuilt.
     */
    private ViewPager.OnPageChangeListener searchPageChangeListener;

    /**
     * The default, week, gives one page per event day. The year value gives seven pages that are
     * all set to today.
     */
    public EventTool.Duration duration = EventTool.Duration.week;

    /**
     * Tags picked in the filter panel. Null or empty means no tag filter. The list survives panel
     * rebuilds so the chips redraw as selected.
     */
    private List<Tag> tagList;
    /**
     * -1 means no place filter. It is set together with selectedPlaceName when a place row is
     * tapped, and reset by the reset button.
     */
    private int selectedPlaceID = -1;
    private String selectedPlaceName = null;

    /**
     * Passed to every page's ScheduleAdapter. Like activityTitle, it is read from saved state
     * first and from the arguments only when there is no saved state.
     */
    private boolean activitySelectorMode = false;
    private String activityTitle = null;

    /**
     * Loaded in onCreate and again in onResume. getCurrentEvent also loads it lazily when it is
     * still null.
     */
    private GlobalContents globalContents;
    private Event currentEvent;
    private Person user;

    @Override
    public Tab.Type getType() {
        return tabType;
    }

    /**
     * Scrolls the list of the page on screen back to the top when the host's tab is chosen again.
     * Nothing happens before the pager has its adapter, or while that page has not been inflated
     * yet.
     */
    @Override
    public void onTabReSelect() {
        if (viewPager != null) {
            PagerAdapter pagerAdapter = viewPager.getAdapter();

            if (pagerAdapter != null && pagerAdapter instanceof SchedulePagerAdapter) {
                SchedulePagerAdapter schedulePagerAdapter = (SchedulePagerAdapter) pagerAdapter;
                int pos = viewPager.getCurrentItem();
                Page page = schedulePagerAdapter.dataList.get(pos);
                RecyclerView recyclerView = page.getRecyclerView();

                if(recyclerView != null) {
                    recyclerView.smoothScrollToPosition(0);
                }
            }
        }
    }

    /**
     * A host activity that implements this is told about taps on a schedule row and on a row's
     * right button.
     */
    public interface OnScheduleItemSelected {
        void onItemSelected(SortableModel model);
    }

    private ViewPager viewPager;

    public ScheduleFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments may carry mySchedule, generalSchedule, activitySelectorMode and activityTitle.
     * onCreate reads them only when there is no saved state.
     */
    public static ScheduleFragment newInstance(Bundle args) {
        ScheduleFragment fragment = new ScheduleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Loads the event and user, pins the mode where required, opens the DAOs, and reads the mode
     * flags, preferring saved state over the arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalContents = GlobalContents.getGlobalContents(getActivity());
        currentEvent = globalContents.getCurrentEvent();
        user = globalContents.getAuthenticatedUser();

        //verify if currentEvent is null and handle it.
        if (currentEvent == null) {
            // Without an event the rest of the setup is skipped, leaving mainActivity, tool and
            // the DAOs null. For this reason onResume and onViewCreated check currentEvent first.
            EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
            return;
        }

        mainActivity = (ToolbarActivity) getActivity();
        tool = GlobalContents.getTool(getActivity());

        // A tool-level block pins the general calendar. A mySchedule flag read below can still
        // switch it to the pinned personal calendar.
        if (tool.isBlockSchedule()) {
            mode = Mode.GeneralCalendar;
            blockModeToggle = true;
            tabType = Tab.Type.GENERALSCHEDULE;
        }

        setHasOptionsMenu(true);

        try {
            lectureDao = ContentHelper.getDbHelper(getActivity()).getLectureDao();
            meetingDao = ContentHelper.getDbHelper(getActivity()).getMeetingDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        boolean mySchedule = false;
        boolean generalSchedule = false;

        currentSavedDay = new GregorianCalendar();

        // Saved state wins over the arguments. After recreation the flags therefore come from
        // onSaveInstanceState, which writes mySchedule or generalSchedule only for a pinned mode.
        if(savedInstanceState != null) {
            long millis = savedInstanceState.getLong("savedDay", new Date().getTime());
            currentSavedDay.setTimeInMillis(millis);

            mySchedule = savedInstanceState.getBoolean("mySchedule", false);
            generalSchedule = savedInstanceState.getBoolean("generalSchedule", false);

            activitySelectorMode = savedInstanceState.getBoolean("activitySelectorMode", false);
            activityTitle = savedInstanceState.getString("activityTitle", null);
        }
        else {
            Bundle bundle = getArguments();

            if(bundle != null) {
                mySchedule = bundle.getBoolean("mySchedule", false);
                generalSchedule = bundle.getBoolean("generalSchedule", false);

                activitySelectorMode = bundle.getBoolean("activitySelectorMode", false);
                activityTitle = bundle.getString("activityTitle", null);
            }
        }

        // mySchedule is checked first, so if both flags are true the personal calendar is pinned.
        if (mySchedule) {
            mode = Mode.PersonalCalendar;
            blockModeToggle = true;
            tabType = Tab.Type.MYSCHEDULE;
        }
        else if (generalSchedule) {
            mode = Mode.GeneralCalendar;
            blockModeToggle = true;
            tabType = Tab.Type.GENERALSCHEDULE;
        }
    }

    /**
     * Registers for EventBus, points fab at the host's wheel, then sets the title and records
     * tracking. It ends with resetState and destroyLayoutFilter. The latter repopulates every page
     * through applyFilters, so the current mode and filters show after returning to the screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Without an event, onCreate has already sent the user back to the start.
        if (currentEvent == null) return;
        EventBusHelper.register(EventBus.getDefault(), this);

        mainActivity = (ToolbarActivity) getActivity();

        // Only EventActivity and ScheduleActivity expose a wheel. With any other host, fab keeps
        // whatever value it had before.
        if (mainActivity instanceof EventActivity) {
            fab = ((EventActivity) mainActivity).fabWheel;
        } else if (mainActivity instanceof ScheduleActivity) {
            fab = ((ScheduleActivity) mainActivity).fabWheel;
        }

        if (fab != null) {
            fab.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.m_ic_action_bookmark), ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_navigation_close_inverted));
        }

        // The wheel is shown unless a mode switch is running. configureScheduleFab and
        // destroyLayoutFilter below hide it again when the mode is pinned.
        if(!modeLock && fab != null) {
            fab.setVisibility(View.VISIBLE);
        }

        configureScheduleFab();
        configureTitle();

        globalContents = GlobalContents.getGlobalContents(getActivity());

        mainActivity.setToolbarShadowVisibility(View.INVISIBLE);
        // Records a screen view with the event ID and the current time in epoch milliseconds.
        mainActivity.tracking.track(new Tracking.Data(getCurrentEvent().getEventID(), "screen/schedule", 0, new Date().getTime()));

        resetState();
        destroyLayoutFilter();
    }

    /**
     * Unregistering here pairs with the register in onResume, so no subscriber method runs while
     * the fragment is paused.
     */
    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    /**
     * Offers the mode toggle only to a signed-in user and only when the mode isn't pinned;
     * otherwise the wheel is hidden. The icon pair is set in the order that matches the current
     * mode, the same way resetState sets it.
     */
    private void configureScheduleFab() {
        if (mainActivity instanceof EventActivity) {
            fab = ((EventActivity) mainActivity).fabWheel;
        } else if (mainActivity instanceof ScheduleActivity) {
            fab = ((ScheduleActivity) mainActivity).fabWheel;
        }

        if (user != null && !blockModeToggle) {
            if (fab != null) {
                if (mode == Mode.GeneralCalendar) {
                    fab.setIcon(getResources().getDrawable(R.drawable.m_ic_action_bookmark), getResources().getDrawable(R.drawable.ic_action_navigation_close_inverted));
                } else {
                    fab.setIcon(getResources().getDrawable(R.drawable.ic_action_navigation_close_inverted), getResources().getDrawable(R.drawable.m_ic_action_bookmark));
                }

                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignored while a switch or a refresh is running. Flipping the mode alone
                        // changes nothing on screen: jumpToDate repopulates every page, which
                        // queries again with the new mode, and resetState then updates the icon
                        // and title and clears the locks.
                        if (!modeLock && !refreshLock) {
                            modeLock = true;

                            if (mode == Mode.PersonalCalendar) {
                                mode = Mode.GeneralCalendar;
                            } else {
                                mode = Mode.PersonalCalendar;
                            }

                            // Errors while repopulating are swallowed, so resetState still runs
                            // and releases modeLock.
                            try {
                                schedulePagerAdapter.jumpToDate(schedulePagerAdapter.getCurrentDate());
                            } catch (Exception e) {
                                // ignore
                            }
                            resetState();
                            modeLock = false;
                        }
                    }
                });
            }
        } else {
            toggleFabWheel(false);
        }
    }

    /**
     * The title is picked in this order: a non-empty activityTitle, then the pinned calendar's
     * name, then the general schedule text. Each name comes from the tool's tab text, with a
     * string resource as the fallback.
     */
    private void configureTitle() {
        String title = tool.getTabText("schedule", getString(R.string.scheduleTitle));

        if (blockModeToggle) {
            if (mode == Mode.PersonalCalendar) {
                title = tool.getTabText("mySchedule", getString(R.string.myScheduleTitle));
            }
            else {
                title = tool.getTabText("generalSchedule", getString(R.string.generalScheduleTitle));
            }
        }

        if (activityTitle != null && !activityTitle.isEmpty()) {
            title = activityTitle;
        }

        if (getActivity() instanceof ToolbarActivity) {
            ToolbarActivity activity = (ToolbarActivity) getActivity();
            ActionBar actionBar = activity.getSupportActionBar();

            if(actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    /**
     * Only a pinned mode is saved. A mode chosen with the wheel is not, so a recreated fragment
     * starts again in the general calendar.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("savedDay", currentSavedDay.getTimeInMillis());

        outState.putBoolean("activitySelectorMode", activitySelectorMode);
        outState.putString("activityTitle", activityTitle);

        if(blockModeToggle) {
            if (mode == Mode.PersonalCalendar) {
                outState.putBoolean("mySchedule", true);
            }
            else {
                outState.putBoolean("generalSchedule", true);
            }
        }
    }

    /**
     * The inflater is kept because pages and tab views are built later, outside this callback.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.layoutInflater = inflater;
        return inflater.inflate(R.layout.fragment_year_schedule, container, false);
    }

    /**
     * Connects the pager to a new adapter and the scrollable tab strip, selects the event day
     * nearest today, and may schedule a refresh. The filter bar is shown only when a place or tag
     * filter exists. The adapter is unlocked before its first jumpToDate, so that call also draws
     * the weekday and the date into each tab.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (currentEvent == null) return;
        ViewGroup viewGroup = (ViewGroup) view;

        viewPager = (ViewPager) viewGroup.findViewById(R.id.viewPager);
        schedulePagerAdapter = new SchedulePagerAdapter();
        viewPager.setAdapter(schedulePagerAdapter);
        tabLayout = (TabLayout) viewGroup.findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setBackgroundResource(R.color.tabStripColor);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.textHeader));

        layoutScheduleFilter = viewGroup.findViewById(R.id.layoutScheduleFilter);
        layoutFilterDetails = viewGroup.findViewById(R.id.layoutFilterDetails);
        layoutFilterClose = viewGroup.findViewById(R.id.layoutFilterClose);

        //noinspection ConstantConditions
        ((SchedulePagerAdapter) viewPager.getAdapter()).unlock();
        ((SchedulePagerAdapter) viewPager.getAdapter()).jumpToDate(nearEventDate());

        // When UpdateManager says the schedule is due, a refresh is posted 250 ms later through a
        // Handler on the current thread.
        if(UpdateManager.shouldUpdate("schedule", getActivity())) {
            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshSchedule();

                }
            }, 250);
        }

        // hasFilters also builds the filter panels as a side effect. Tapping the bar opens the
        // panel, and the close view applies the choices.
        if(hasFilters()) {
            layoutScheduleFilter.setVisibility(View.VISIBLE);
            layoutScheduleFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buildLayoutFilter();
                }
            });
            layoutFilterClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    destroyLayoutFilter();
                }
            });
        }
        else {
            layoutScheduleFilter.setVisibility(View.GONE);
        }
    }

    /**
     * Compares today with each day from the day after the start through the day after the end,
     * using the UTC dates of the event's timestamps, and returns the match. With no match it
     * returns the start day. Example: a begin on the 10th and an end on the 12th give totalDays 2,
     * so the 11th, 12th and 13th are checked. If today is the 12th it returns the 12th; if today
     * is the 20th it returns the 10th.
     */
    public LocalDate nearEventDate() {
        LocalDate localStartDate = new LocalDate(getCurrentEvent().getDateBeginTS(), DateTimeZone.UTC);
        LocalDate localEndDate = new LocalDate(getCurrentEvent().getDateEndTS(), DateTimeZone.UTC);
        int totalDays = Days.daysBetween(localStartDate, localEndDate).getDays();
        LocalDate day = localStartDate.plusDays(0);

        boolean near = false;

        for (int i = 0; i <= totalDays; i++) {
            day = day.plusDays(1);

            if(LocalDate.now().equals(day)) {
                near = true;
                break;
            }
        }

        if(!near) {
            return localStartDate;
        }

        return day;
    }

    /**
     * This short-circuits. When a place filter exists, setupTagsFilter is not run here.
     */
    private boolean hasFilters() {
        return setupPlacesFilter() || setupTagsFilter();
    }

    /**
     * Both setups run so that each panel is rebuilt with the current selection. When there is
     * neither a place nor a tag filter, a snackbar explains this and the panel stays closed. The
     * wheel is hidden while the panel is open.
     */
    private void buildLayoutFilter() {
        boolean places = setupPlacesFilter();
        boolean tags = setupTagsFilter();

        if(!places && !tags) {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_no_tags_filter);
            return;
        }

        toggleFabWheel(false);
        layoutFilterDetails.setVisibility(View.VISIBLE);

        View showResult = getView().findViewById(R.id.showResult);
        showResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                destroyLayoutFilter();
            }
        });

        // Inside EventActivity the toolbar is expanded and the bottom bar hidden while the panel
        // is open. Inside ScheduleActivity the result button loses its margins instead.
        if (mainActivity instanceof EventActivity) {
            ((EventActivity) mainActivity).appbar.expandToolbar();
            ((EventActivity) mainActivity).setBottomBarVisibility(View.GONE);
        } else if (mainActivity instanceof ScheduleActivity) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) showResult.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            showResult.setLayoutParams(layoutParams);
        }

    }

    /**
     * Closes the panel and applies the chosen place and tags by repopulating every page. onResume
     * also calls it, so it must work even when the panel was never opened.
     */
    private void destroyLayoutFilter() {
        toggleFabWheel(true);
        layoutFilterDetails.setVisibility(View.GONE);

        // The label shows the chosen place, or the 'all' text when no place is chosen. Chosen tags
        // are not shown in it.
        TextView filterName = (TextView) getView().findViewById(R.id.filterName);
        if(selectedPlaceName != null)
            filterName.setText(selectedPlaceName);
        else
            filterName.setText(getString(R.string.schedule_filter_all));

        applyFilters();

        if (mainActivity instanceof EventActivity) {
            ((EventActivity) mainActivity).setBottomBarVisibility(View.VISIBLE);
        }
    }

    /**
     * Selecting the current date again repopulates every page, and populate reads selectedPlaceID
     * and tagList.
     */
    private void applyFilters() {
        schedulePagerAdapter.jumpToDate(schedulePagerAdapter.getCurrentDate());
    }

    /**
     * The wheel is visible only when status is true and the mode is not pinned; otherwise it is
     * set to GONE.
     */
    private void toggleFabWheel(boolean status) {
        if (mainActivity instanceof EventActivity) {
            fab = ((EventActivity) mainActivity).fabWheel;
        } else if (mainActivity instanceof ScheduleActivity) {
            fab = ((ScheduleActivity) mainActivity).fabWheel;
        }

        if (fab != null) {
            if (status && !blockModeToggle)
                fab.setVisibility(View.VISIBLE);
            else
                fab.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false and hides the places panel when buildDataList gives null or no rows. Tapping a
     * row only records the choice in the fields; the choice takes effect when the panel is closed.
     */
    private boolean setupPlacesFilter() {
        View view = getView();
        View layoutFilterPlaces = view.findViewById(R.id.layoutFilterPlaces);
        ListView listPlaces = (ListView) view.findViewById(R.id.listPlaces);
        final PlaceFilterAdapter adapter = new PlaceFilterAdapter();
        List<PlaceFilterAdapter.Data> dataList = PlaceFilterAdapter.Data.buildDataList(mainActivity);

        if(dataList != null && dataList.size() != 0) {
            layoutFilterPlaces.setVisibility(View.VISIBLE);
        }
        else {
            layoutFilterPlaces.setVisibility(View.GONE);
            return false;
        }

        adapter.setDataList(dataList);
        listPlaces.setAdapter(adapter);
        listPlaces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectedItem(position);
                selectedPlaceID = adapter.getItem(position).placeID;
                selectedPlaceName = adapter.getItem(position).placeName;
            }
        });

        final View resetPlaces = view.findViewById(R.id.buttonResetPlaces);
        resetPlaces.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.setSelectedItem(-1);
                selectedPlaceID = -1;
                selectedPlaceName = null;
            }
        });

        // After a rebuild, the earlier choice is highlighted again by place ID, 250 ms later.
        if(selectedPlaceID != -1) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.setSelectedItemByID(selectedPlaceID);
                }
            }, 250);
        }

        return true;
    }

    /**
     * Returns false and hides the tags panel when the event has no tags. Each call removes all
     * chips and creates them again. A chip is drawn as selected when an equal tag is in tagList.
     */
    private boolean setupTagsFilter() {
        View view = getView();
        final RowLayout listTags = (RowLayout) view.findViewById(R.id.listTags);
        View layoutFilterTags = view.findViewById(R.id.layoutFilterTags);
        View resetTags = view.findViewById(R.id.buttonResetTags);

        if (tagList == null) {
            tagList = new ArrayList<>();
        }

        List<Tag> tags = Lecture.getTags(getCurrentEvent(), mainActivity);

        if(tags.size() == 0) {
            layoutFilterTags.setVisibility(View.GONE);
            return false;
        }

        layoutFilterTags.setVisibility(View.VISIBLE);
        listTags.removeAllViews();

        for (final Tag tag : tags) {
            // The chip has 12 sp single-line text that ends in an ellipsis when it doesn't fit.
            // The padding values are in pixels.
            final NewTextView tagText = new NewTextView(getActivity(), TypedValue.COMPLEX_UNIT_SP, 12);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tagText.setHorizontallyScrolling(true);
            tagText.setEllipsize(TextUtils.TruncateAt.END);
            tagText.setSingleLine(true);
            tagText.setMaxLines(1);
            tagText.setLayoutParams(layoutParams);
            tagText.setText(tag.getName().toUpperCase());
            tagText.setBackgroundResource(R.drawable.tag_text);
            tagText.setPadding(16, 8, 16, 8);

            // Selected chips have white text on a fill and a zero-width stroke in the tag's own
            // colour. Unselected chips have the disabled grey for the text and a 1-pixel stroke,
            // on a near-white fill.
            if (tagList.indexOf(tag) != -1) {
                tagText.setTextColor(Color.parseColor("#ffffff"));
                GradientDrawable gradientDrawable = (GradientDrawable) tagText.getBackground();
                gradientDrawable.setStroke(0, Color.parseColor(tag.getColor()));
                gradientDrawable.setColor(Color.parseColor(tag.getColor()));
            } else {
                int gray = getResources().getColor(R.color.textDisabled);
                tagText.setTextColor(gray);
                GradientDrawable gradientDrawable = (GradientDrawable) tagText.getBackground();
                gradientDrawable.setStroke(1, gray);
                gradientDrawable.setColor(Color.parseColor("#fefefe"));
            }

            // The Tag is stored on the view so the click and reset handlers can read it back.
            tagText.setTag(tag);
            tagText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tag tag = (Tag) view.getTag();
                    NewTextView textView = (NewTextView) view;

                    // Toggles the tag's place in tagList and redraws the chip to match. Nothing is
                    // queried again until the panel is closed.
                    if (tagList.indexOf(tag) == -1) {
                        textView.setTextColor(Color.parseColor("#ffffff"));
                        GradientDrawable gradientDrawable = (GradientDrawable) textView.getBackground();
                        gradientDrawable.setStroke(0, Color.parseColor(tag.getColor()));
                        gradientDrawable.setColor(Color.parseColor(tag.getColor()));
                        tagList.add(tag);
                    } else {
                        int gray = getResources().getColor(R.color.textDisabled);
                        textView.setTextColor(gray);
                        GradientDrawable gradientDrawable = (GradientDrawable) textView.getBackground();
                        gradientDrawable.setStroke(1, gray);
                        gradientDrawable.setColor(Color.parseColor("#fefefe"));
                        tagList.remove(tag);
                    }
                }
            });

            // Set again for every tag, each time with the same effect: every chip is greyed and
            // tagList is replaced by a new empty list.
            resetTags.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int gray = getResources().getColor(R.color.textDisabled);

                    for (int i = 0; i < listTags.getChildCount(); i++) {
                        NewTextView textView = (NewTextView) listTags.getChildAt(i);
                        Tag tag = (Tag) textView.getTag();
                        textView.setTextColor(gray);
                        GradientDrawable gradientDrawable = (GradientDrawable) textView.getBackground();
                        gradientDrawable.setStroke(1, gray);
                        gradientDrawable.setColor(Color.parseColor("#fefefe"));
                    }

                    tagList = new ArrayList<>();
                }
            });

            listTags.addView(tagText);
        }

        return true;
    }

    /**
     * A reply with no body shows a network error and releases the locks. Otherwise the response is
     * posted to be saved, together with the user, the event and the application context, and
     * onScheduleSaved completes the refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshSchedule(LectureService.LectureMeetingListEvent ev) {
        if (ev.response.body() == null) {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
            resetState();
        }
        else {
            EventBus.getDefault().post(new LectureService.LectureMeetingListSaveEvent(ev.response, true, user, getCurrentEvent(), getActivity().getApplicationContext()));
        }
    }

    /**
     * Repopulates every page from the database after the save, then clears the refresh state.
     * Errors while repopulating are ignored so the reset still runs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScheduleSaved(LectureService.LectureMeetingListSavedEvent ev) {
        try {
            schedulePagerAdapter.jumpToDate(schedulePagerAdapter.getCurrentDate());
        }
        catch (Exception e) {
            // ignore
        }

        resetState();
    }

    /**
     * Unlike resetState, this updates the title only when a wheel is present.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshError(LectureService.LectureErrorEvent ev) {
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);

        // Mirrors resetState. It also resets the wheel icon to match the current mode, then
        // releases both locks.
        if (!modeLock && refreshingLayout != null) {
            refreshingLayout.setRefreshing(false);
        } else if (mainActivity instanceof EventActivity) {
            fab = ((EventActivity) mainActivity).fabWheel;
        } else if (mainActivity instanceof ScheduleActivity) {
            fab = ((ScheduleActivity) mainActivity).fabWheel;
        }

        if (fab != null) {
            fab.showProgress(false);
            if (mode == Mode.GeneralCalendar) {
                fab.setIcon(getResources().getDrawable(R.drawable.m_ic_action_bookmark), getResources().getDrawable(R.drawable.ic_action_navigation_close_inverted));
            } else {
                fab.setIcon(getResources().getDrawable(R.drawable.ic_action_navigation_close_inverted), getResources().getDrawable(R.drawable.m_ic_action_bookmark));
            }
            configureTitle();
        }

        refreshLock = false;
        modeLock = false;
    }

    /**
     * If no mode switch is running and a refresh layout was recorded, only that layout's spinner
     * is stopped and fab keeps its current value; otherwise fab is read again from the host. In
     * both cases the wheel's progress is hidden and its icons follow the mode. The title is then
     * reset and both locks are cleared.
     */
    private void resetState() {
        if (!modeLock && refreshingLayout != null) {
            refreshingLayout.setRefreshing(false);
        } else if (mainActivity instanceof EventActivity) {
            fab = ((EventActivity) mainActivity).fabWheel;
        } else if (mainActivity instanceof ScheduleActivity) {
            fab = ((ScheduleActivity) mainActivity).fabWheel;
        }

        if (fab != null) {
            fab.showProgress(false);

            if (mode == Mode.GeneralCalendar) {
                fab.setIcon(getResources().getDrawable(R.drawable.m_ic_action_bookmark), getResources().getDrawable(R.drawable.ic_action_navigation_close_inverted));
            } else {
                fab.setIcon(getResources().getDrawable(R.drawable.ic_action_navigation_close_inverted), getResources().getDrawable(R.drawable.m_ic_action_bookmark));
            }
        }

        configureTitle();
        refreshLock = false;
        modeLock = false;
    }

    /**
     * Replaces the menu with the search item and connects the activity's search view. When the
     * host has no search view, only the inflating step runs.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.search, menu);

        final MaterialSearchView searchView = (MaterialSearchView) getActivity().findViewById(R.id.search_view);
        if(searchView == null)
            return;

        searchView.setMenuItem(menu.findItem(R.id.action_search));
        searchView.setHint(getString(R.string.action_search));
        searchView.closeSearch();

        // Opening search stores the page's current list in its adapter's dataBackup, so
        // clearTextFilter can restore it when the search closes.
        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
                searchView.setVisibility(View.VISIBLE);

                if(schedulePagerAdapter != null) {
                    List<Page> pages = schedulePagerAdapter.dataList;

                    if(viewPager != null && pages != null && !pages.isEmpty()) {
                        int currItem = viewPager.getCurrentItem();

                        Page page = pages.get(currItem);

                        if(page != null) {
                            page.adapter.dataBackup = page.adapter.getDataList();
                        }
                    }
                }
            }

            @Override
            public void onSearchViewClosed() {
                if (viewPager != null) {
                    clearTextFilter(viewPager.getCurrentItem());
                }
            }
        });

        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filters the current page's adapter by the submitted text and always reports the
                // event as handled.
                if(schedulePagerAdapter != null) {
                    List<Page> pages = schedulePagerAdapter.dataList;

                    if(viewPager != null && pages != null && !pages.isEmpty()) {
                        int pos = viewPager.getCurrentItem();
                        Page page = pages.get(pos);

                        if(page != null) {
                            Filter filter = page.adapter.getFilter();

                            if(filter != null) {
                                filter.filter(query);
                            }
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if(schedulePagerAdapter != null) {
                    List<Page> pages = schedulePagerAdapter.dataList;

                    if(viewPager != null && pages != null && !pages.isEmpty()) {
                        int pos = viewPager.getCurrentItem();
                        Page page = pages.get(pos);

                        if(page != null) {
                            Filter filter = page.adapter.getFilter();

                            if(filter != null) {
                                // When the backup is empty and the text has been cleared, the
                                // current list becomes the backup before filtering.
                                if (page.adapter.dataBackup.isEmpty() && newText.isEmpty()) {
                                    page.adapter.dataBackup = page.adapter.getDataList();
                                }

                                filter.filter(newText);
                            }
                        }
                    }
                }

                return true;
            }
        });

        // The old listener is removed first, because this method runs again each time the menu is
        // rebuilt.
        if (viewPager != null) {
            if (searchPageChangeListener != null) {
                viewPager.removeOnPageChangeListener(searchPageChangeListener);
            }
            searchPageChangeListener = new ViewPager.OnPageChangeListener() {
                // lastPosition stays -1 until the first scroll callback. After that, any scroll
                // while search is open closes the search and restores the page that was showing
                // before.
                int lastPosition = -1;

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    if (lastPosition != -1 && searchView != null) {
                        if (searchView.isSearchOpen()) {
                            searchView.closeSearch();
                            clearTextFilter(lastPosition);
                        }
                    }

                    lastPosition = position;
                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            };
            viewPager.addOnPageChangeListener(searchPageChangeListener);
        }
    }

    /**
     * Restores the page at position from its backup. A null or empty backup leaves the list
     * unchanged. position must lie within the page list.
     */
    public void clearTextFilter(final int position) {
        if(schedulePagerAdapter != null) {
            List<Page> pages = schedulePagerAdapter.dataList;

            if(viewPager != null && pages != null && !pages.isEmpty()) {
                Page page = pages.get(position);

                if(page != null) {
                    List<SortableModel> dataList = page.adapter.dataBackup;

                    if(dataList != null && !dataList.isEmpty()) {
                        page.adapter.setDataList(dataList);
                    }
                }
            }
        }
    }

    /**
     * The filter item is handled here with no further action, so it isn't passed up. Every other
     * item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.item_filter) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes an open search and restores the current page's list, then posts a load request for
     * the user and the event. The list reply is handled in onRefreshSchedule. When the fragment
     * has no activity, the search step is skipped.
     */
    public void refreshSchedule() {
        MaterialSearchView materialSearchView = getActivity() == null ? null : (MaterialSearchView) getActivity().findViewById(R.id.search_view);
        if (materialSearchView != null && materialSearchView.isSearchOpen()) {
            materialSearchView.closeSearch();

            if(viewPager != null) {
                clearTextFilter(viewPager.getCurrentItem());
            }
        }

        EventBus.getDefault().post(new LectureService.LoadLectureListEvent(
                user, getCurrentEvent(), false, false));
    }

    /**
     * Returns the cached event; otherwise reads it from GlobalContents and caches it. The result
     * can still be null.
     */
    private Event getCurrentEvent() {
        if (currentEvent != null) {
            return currentEvent;
        }

        if (globalContents == null) {
            globalContents = GlobalContents.getGlobalContents(getActivity());
        }

        currentEvent = globalContents.getCurrentEvent();
        return currentEvent;
    }

    /**
     * One day of the pager. Its view is built lazily by build and filled by populate. As a refresh
     * listener it starts a server refresh, guarded by refreshLock.
     */
    private class Page implements RecyclerRefreshLayout.OnRefreshListener {
        private View view = null;
        private ScheduleAdapter adapter;
        private LocalDate date;
        private RecyclerView recyclerView;
        private RecyclerRefreshLayout swipeRefreshLayout;
        private View layoutNoContent;
        /**
         * The day's lectures and meetings, sorted, as last passed to the adapter.
         */
        private List<SortableModel> modelList;

        public Page(LocalDate date) {
            this.date = date;
        }

        /**
         * Inflates the page and sets up pull-to-refresh, plus a vertical list whose
         * ScheduleAdapter knows the selector mode. Each call replaces the page's views and
         * adapter.
         */
        private void inflate(ViewGroup container) {
            view = layoutInflater.inflate(R.layout.pager_year_schedule, container, false);
            swipeRefreshLayout = (RecyclerRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

            RecyclerRefreshView.setRefreshViewForRecyclerView(swipeRefreshLayout);

            recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

            swipeRefreshLayout.setOnRefreshListener(this);
            adapter = new ScheduleAdapter(getActivity(), activitySelectorMode);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            layoutNoContent = view.findViewById(R.id.layoutNoContent);
        }

        /**
         * Does nothing before inflate has run. Otherwise it sets the empty-state texts, then
         * queries the day's lectures and, for a signed-in user, meetings. It applies the place and
         * tag filters and passes the sorted result to the adapter with new click handlers.
         */
        private void populate() {
            if (view == null)
                return;

            ImageView imagePlaceholder = (ImageView) view.findViewById(R.id.imagePlaceholder);
            TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
            TextView textMessage = (TextView) view.findViewById(R.id.textMessage);

            // The empty-state title follows the same rule as configureTitle, but ignores
            // activityTitle.
            imagePlaceholder.setImageResource(R.drawable.ic_empty_state_agenda);
            String title;
            title = tool.getTabText("schedule", getString(R.string.scheduleTitle));
            //noinspection ConstantConditions
            textTitle.setText(blockModeToggle ? (mode == Mode.PersonalCalendar ? tool.getTabText("mySchedule", getString(R.string.myScheduleTitle)) :
                    tool.getTabText("generalSchedule", getString(R.string.generalScheduleTitle))) : title);
            textMessage.setText(R.string.text_no_content_year_schedule_message);

            // A database error is only printed, and the page keeps what it showed before.
            try {
                //noinspection ConstantConditions
                adapter.setMode(mode);

                List<Lecture> lectures = null;
                List<Meeting> meetings = new ArrayList<>();

//              first we query the lectures from dao
                QueryBuilder<Lecture, Integer> lectureQueryBuilder = lectureDao.queryBuilder();
                Where<Lecture, Integer> lectureWhere = lectureQueryBuilder.where();

                LocalDate tempDate = date.plusDays(1);
                // The window runs from UTC midnight of this page's day to UTC midnight of the next
                // day. The lower bound is inclusive and the upper bound exclusive, and the values
                // are compared as strings of epoch milliseconds. For example, a day starting at X
                // ms covers X up to, but not including, X + 86,400,000.
                String strDateBegin = String.valueOf(date.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis());
                String strDateEnd = String.valueOf(tempDate.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis());

                lectureWhere.eq("eventID", String.valueOf(getCurrentEvent().getEventID())).and()
                        .ge("dateBegin", strDateBegin).and()
                        .lt("dateBegin", strDateEnd);

                // The tool is read again from global contents each time a page is populated.
                tool = GlobalContents.getTool(mainActivity);

                // In the personal calendar, show only approved lectures
                if (user != null && mode == Mode.PersonalCalendar) {
                  lectureWhere.and().eq("approved", "1");
                }

                lectureQueryBuilder.setWhere(lectureWhere);
                lectureQueryBuilder.orderBy("dateBegin", true);
                lectureQueryBuilder.orderBy("name", true);
                lectures = lectureQueryBuilder.query();

                // Apply the place and tag filter
                List<Lecture> lecturesTmp = new ArrayList<>();

                // Place and tags combine with AND, and the tags match when a lecture has any of
                // the chosen ones. With no filter set, the query result is used as it is.
                if (selectedPlaceID != -1 || (tagList != null && tagList.size() > 0)) {
                    if (selectedPlaceID != -1 && tagList != null && tagList.size() > 0) {
                        for (Lecture lecture : lectures) {
                            if (lecture.getPlaceID() == selectedPlaceID && lecture.hasAnyOfTags(tagList)) {
                                lecturesTmp.add(lecture);
                            }
                        }
                    } else if (selectedPlaceID != -1) {
                        for (Lecture lecture : lectures) {
                            if (lecture.getPlaceID() == selectedPlaceID) {
                                lecturesTmp.add(lecture);
                            }
                        }
                    } else if (tagList != null && tagList.size() > 0) {
                        for (Lecture lecture : lectures) {
                            if (lecture.hasAnyOfTags(tagList)) {
                                lecturesTmp.add(lecture);
                            }
                        }
                    }

                    lectures = lecturesTmp;
                }

                // Filter meetings
                if (user != null) {
                    // Meetings are read only for a signed-in user. Without a user, the page shows
                    // lectures alone.
                    QueryBuilder<Meeting, Integer> meetingQueryBuilder = meetingDao.queryBuilder();
                    meetingQueryBuilder.orderBy("dateBegin", true);
                    Where<Meeting, Integer> meetingWhere = meetingQueryBuilder.where();
                    // A meeting is kept only if it starts on or after this day's midnight and ends
                    // at or before the next midnight. A meeting that runs past the day window is
                    // not listed on this page. Meetings keep their dates in seconds.
                    meetingWhere.eq("eventID", String.valueOf(getCurrentEvent().getEventID())).and()
                            .ge("dateBegin", Long.parseLong(strDateBegin) / 1000).and()
                            .le("dateEnd", Long.parseLong(strDateEnd) / 1000);

                    List<Meeting> meetingsTmp = new ArrayList<>();

                    // A meeting is kept when it has a person and either the user's status on it is
                    // not -1 or the user is that person. An exception on one meeting skips only
                    // that meeting.
                    for (Meeting meeting : meetingWhere.query()) {
                        try {
                            if (meeting.getPerson() != null && (meeting.getStatus(user) != -1 ||
                                    meeting.getPerson().getPersonID() == user.getPersonID())) {
                                meetingsTmp.add(meeting);
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                    }

                    meetings = meetingsTmp;
                }

                modelList = new ArrayList<>();

                // Each lecture's speakers are loaded before display.
                for(int i = 0; i < lectures.size(); i++) {
                    lectures.get(i).populateSpeakers(ContentHelper.getDbHelper(getActivity()));
                }

                modelList.addAll(lectures);
                modelList.addAll(meetings);
                // Lectures and meetings share one order, given by SortableModel's compareTo.
                Collections.sort(modelList);
                adapter.setDataList(modelList);

                // A new listener is set on every populate, so leftClickLock starts false again
                // after each repopulate.
                adapter.setOnClickListener(new ScheduleAdapter.OnClickListener() {
                    private boolean leftClickLock = false;

                    @Override
                    public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                        SortableModel object = ((ScheduleAdapter.ViewHolder) viewHolder).object;

                        // The host is told about every tapped row. A tapped lecture also becomes
                        // the current lecture in GlobalContents.
                        if(mainActivity instanceof OnScheduleItemSelected) {
                            ((OnScheduleItemSelected) mainActivity).onItemSelected(object);
                        }

                        if(globalContents != null && object instanceof Lecture) {
                            globalContents.setCurrentLecture((Lecture) object);
                        }
                    }

                    @Override
                    public void onLeftButtonClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                        // Ignores taps while a bind started by this listener is still running.
                        if(leftClickLock)
                            return;

                        final ScheduleAdapter.ViewHolder holder = (ScheduleAdapter.ViewHolder) viewHolder;
                        SortableModel object = holder.object;
                        final Lecture lecture = object instanceof Lecture ? (Lecture) object : null;

                        // Meetings have no left-button action; only lectures go on to the dialogs.
                        if(lecture == null) {
                            return;
                        }

                        // An unapproved lecture asks with the pin message and an approved one with
                        // the dismiss message. Both confirm into doBindDismiss, and neither dialog
                        // can be cancelled with the back button or by tapping outside.
                        if(!lecture.getApproved().equals("1")) {
                            new AlertDialog.Builder(mainActivity)
                                    .setTitle(R.string.lecture_dismiss_dialog_title)
                                    .setMessage(R.string.lecture_pin_dialog_message)
                                    .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            doBindDismiss(holder, lecture);
                                        }
                                    })
                                    .setNegativeButton(R.string.buttonNo, null)
                                    .setCancelable(false)
                                    .create().show();
                            return;
                        }

                        new AlertDialog.Builder(mainActivity)
                                .setTitle(R.string.lecture_dismiss_dialog_title)
                                .setMessage(R.string.lecture_dismiss_dialog_message)
                                .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        doBindDismiss(holder, lecture);
                                    }
                                })
                                .setNegativeButton(R.string.buttonNo, null)
                                .setCancelable(false)
                                .create().show();

                    }

                    // Only tells the host. Unlike a row tap, it doesn't set the current lecture.
                    @Override
                    public void onRightButtonClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                        SortableModel object = ((ScheduleAdapter.ViewHolder) viewHolder).object;

                        if(mainActivity instanceof OnScheduleItemSelected) {
                            ((OnScheduleItemSelected) mainActivity).onItemSelected(object);
                        }
                    }

                    // LectureBinder drives the callbacks. The lock is set in onInitBind and
                    // cleared by onRequestSucceed or onFail, and the row's left button shows
                    // loading between startLoading and finishLoading.
                    private void doBindDismiss(final ScheduleAdapter.ViewHolder holder, final Lecture lecture) {
                        LectureBinder.doBind(lecture, user,
                                mainActivity, new LectureBinder.BindCallback() {
                                    @Override
                                    public void onInitBind() {
                                        leftClickLock = true;
                                    }

                                    @Override
                                    public void startLoading() {
                                        holder.setLeftButtonLoading(true);
                                    }

                                    @Override
                                    public void finishLoading() {
                                        holder.setLeftButtonLoading(false);
                                    }

                                    @Override
                                    public void onRequestSucceed() {
                                        leftClickLock = false;
                                    }

                                    @Override
                                    public void onSuccess(Response<JsonResponse> response) {
                                        // The returned lecture is saved locally and replaces its
                                        // row in the adapter.
                                        if(response.body() != null) {
                                            Lecture lectureBody =
                                                new Lecture(response.body().self);
                                            lectureBody.saveToBD(mainActivity);

                                            adapter.setDataItem(lectureBody);

                                            // In the personal calendar, a lecture that comes back
                                            // unapproved is removed from the visible list. onRefresh
                                            // then requests a full reload from the server.
                                            if (!lectureBody.getApproved().equals("1") &&
                                                    mode == Mode.PersonalCalendar) {
                                                adapter.removeFromDataList(lectureBody);
                                            }
                                        }

                                        // A full refresh follows every success, including one
                                        // without a body.
                                        onRefresh();
                                        adapter.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onFail() {
                                        leftClickLock = false;
                                    }
                                });
                    }
                });

                // An empty day shows the empty-state layout instead of the list.
                if(modelList.size() == 0) {
                    layoutNoContent.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
                else {
                    layoutNoContent.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        /**
         * Rebuilds when the page has no view yet or when force is set, then adds the view to the
         * container and returns it as the pager key. In the general calendar instantiateItem
         * forces a rebuild; the personal calendar reuses the view.
         */
        public View build(ViewGroup container, boolean force) {
            if (view == null || force) {
                inflate(container);
                populate();
            }

            container.addView(view);

            return view;
        }

        /**
         * Detaches the view but keeps it for the next build.
         */
        private void destroy(ViewGroup container) {
            if (view != null) {
                container.removeView(view);
            }
        }

        /**
         * Starts a refresh unless one is already running. The layout is recorded so resetState
         * stops its spinner when the reply comes.
         */
        @Override
        public void onRefresh() {
            if (!refreshLock) {
                refreshLock = true;
                refreshingLayout = swipeRefreshLayout;
                refreshSchedule();
            } else {
                swipeRefreshLayout.setRefreshing(false);
            }
        }

        /**
         * Changing the date fills an existing view again straight away.
         */
        public void setDate(LocalDate d) {
            date = d;
            if (view != null) {
                populate();
            }
        }

        public LocalDate getDate() {
            return date;
        }

        public RecyclerView getRecyclerView() {
            return recyclerView;
        }
    }

    /**
     * Holds one Page per day and maps dates to pager positions.
     */
    public class SchedulePagerAdapter extends PagerAdapter {
        /**
         * Starts locked, so jumpToDate leaves the tabs alone until unlock. onViewCreated unlocks
         * the adapter before its first jump.
         */
        private boolean lock = true;
        private List<Page> dataList;

        public SchedulePagerAdapter() {
            dataList = new ArrayList<>();

            // With the year duration, all seven pages start on today.
            if (duration == EventTool.Duration.year) {
                dataList.add(new Page(LocalDate.now()));
                dataList.add(new Page(LocalDate.now()));
                dataList.add(new Page(LocalDate.now()));
                dataList.add(new Page(LocalDate.now()));
                dataList.add(new Page(LocalDate.now()));
                dataList.add(new Page(LocalDate.now()));
                dataList.add(new Page(LocalDate.now()));
            } else {
                // Example: a begin on the 10th and an end on the 12th in UTC give totalDays 2, so
                // pages are created for the 10th, 11th and 12th.
                LocalDate localStartDate = new LocalDate(getCurrentEvent().getDateBeginTS(), DateTimeZone.UTC);
                LocalDate localEndDate = new LocalDate(getCurrentEvent().getDateEndTS(), DateTimeZone.UTC);
                int totalDays = Days.daysBetween(localStartDate, localEndDate).getDays();
                LocalDate day = localStartDate.plusDays(0);

                for (int i = 0; i <= totalDays; i++) {
                    dataList.add(new Page(day));
                    day = day.plusDays(1);
                }
            }
        }

        /**
         * The view returned here is the pager's key, and isViewFromObject compares it by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup collection, final int position) {
            return dataList.get(position).build(collection, (mode == Mode.GeneralCalendar));
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            dataList.get(position).destroy(collection);
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Returns null for an index outside the list.
         */
        public Page getItem(int position) {
            if(dataList != null && position >= 0 && position < dataList.size())
                return dataList.get(position);

            return null;
        }

        public void unlock() {
            lock = false;
        }

        private void setDate(LocalDate d, int position) {
            dataList.get(position).setDate(d);
        }

        /**
         * Returns null past the last page.
         */
        public LocalDate getDate(int position) {
            if (position >= dataList.size())
                return null;

            return dataList.get(position).getDate();
        }

        public LocalDate getCurrentDate() {
            return getDate(viewPager.getCurrentItem());
        }

        /**
         * A date before the start selects the first page, and a date after the end selects the
         * last. Within the range, each day from the one after the start through the end maps to
         * index i + 1; for example, a start on the 10th and d on the 12th select index 2. Every
         * page is then repopulated, which is how mode and filter changes are applied, and the tabs
         * are redrawn once the adapter is unlocked.
         */
        public void jumpToDate(LocalDate d) {
            LocalDate localStartDate = getCurrentEvent().getDateBeginLD();
            LocalDate localEndDate = getCurrentEvent().getDateEndLD();

            if (localStartDate.isAfter(d)) {
                viewPager.setCurrentItem(0);
            } else if (!localEndDate.isBefore(d)) {
                int totalDays = Days.daysBetween(localStartDate, localEndDate).getDays();
                LocalDate day = localStartDate.plusDays(0);

                for (int i = 0; i < totalDays; i++) {
                    day = day.plusDays(1);

                    if (day.equals(d)) {
                        viewPager.setCurrentItem(i + 1);
                        break;
                    }
                }
            } else {
                viewPager.setCurrentItem(dataList.size() - 1);
            }

            for(Page page : dataList)
                page.populate();

            if(!lock) {
                refreshTabs();
            }
        }

        /**
         * Gives each tab a custom view with the upper-case weekday abbreviation and the two-digit
         * day of the month, taken from getDate(i). It stops at the first tab without a date. An
         * old custom view is removed from its parent before the new one is set.
         */
        private void refreshTabs() {
            for(int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);

                View tabTitle = layoutInflater.inflate(R.layout.adapter_schedule_title, null);
                TextView dayText = (TextView) tabTitle.findViewById(R.id.dayText);
                TextView dayNumber = (TextView) tabTitle.findViewById(R.id.dayNumber);

                LocalDate date = getDate(i);
                if(date == null)
                    return;

                dayText.setText(date.toString("EEE").toUpperCase());
                dayNumber.setText(date.toString("dd"));

                View tabTitleExists = tab.getCustomView();

                if(tabTitleExists != null) {
                    if(tabTitleExists.getParent() != null) {
                        ((ViewGroup) tabTitleExists.getParent()).removeView(tabTitleExists);
                    }
                }

                tab.setCustomView(tabTitle);
            }
        }
    }
}
