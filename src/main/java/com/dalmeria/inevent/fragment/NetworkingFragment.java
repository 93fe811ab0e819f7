/*
 * Shows an event's networking area: a pager of chat, people and favorite lists chosen by the
 * tool's block flags, plus a search overlay that asks for people over the event bus and pages
 * through the results. onCreateView loads the current event, the user and the DAOs, and
 * onViewCreated finds the pager. onResume builds the pager adapter, the tabs and the filter button
 * and registers for bus events; onPause saves the page index and takes them down again. Search
 * results come back in onLoadPeople or onPersonErrorEvent, which clear apiLock so that only one
 * search request is out at a time. Tags picked in the filter dialog collect in filteredTags and go
 * to the child lists through the adapter.
 */
package com.dalmeria.inevent.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.ChatActivity;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.LodgingActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.NetworkingSearchAdapter;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.content.PersonEvent;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.ColorUtil;
import com.dalmeria.inevent.helper.DelayedQueryTextListenerMDSearchView;
import com.dalmeria.inevent.helper.EndlessScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.BackPressedListener;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.listener.NetworkingFragmentInterface;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.HeaderListView;
import com.dalmeria.view.MViewPager;
import com.dalmeria.view.NewTextView;
import com.dalmeria.view.RowLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Pull-to-refresh on the search list comes in through onRefresh, the host's tab bar uses getType
 * and onTabReSelect, and onBackPressed lets the back press pass on.
 */
public class NetworkingFragment extends InEventFragment
        implements
        RecyclerRefreshLayout.OnRefreshListener, InEventTab, BackPressedListener {

    /**
     * Sent as the source of each people request and checked in onLoadPeople, so lists asked for by
     * other screens with a different source are ignored here.
     */
    public static final int CLASS_ID = 0;
    public static final String TAG ="NetworkingFragment";
    /**
     * Rows per search page. Requests skip PAGE_SIZE * offset rows, so page 2 (offset 2) skips 30.
     */
    private final int PAGE_SIZE = 15;

    private Event event;
    private Person user;
    private Dao<Person, Integer> personDao;
    private Dao<PersonChat, Integer> personChatDao;
    private Dao<PersonEvent, Integer> personEventDao;

    public MViewPager pager;

    private Tool tool;
    /**
     * Index of the current search page, not a row count. setSearch resets it to 0 and the endless
     * scroll listener raises it by one per request.
     */
    private int offset = 0;
    /**
     * True while a search request is out. setSearch and onLoadMore set it, and onLoadPeople and
     * onPersonErrorEvent clear it. While it is set, new searches, refreshes and scroll loads are
     * dropped.
     */
    private boolean apiLock=false;

    private NetworkingSearchAdapter searchAdapter;
    private View textSearchPlaceholder;
    private HeaderListView listSearch;
    private RecyclerRefreshLayout layoutSearch;
    private MaterialSearchView searchView;
    private View layoutPages;
    private GlobalContents globalContents;
    private ToolbarActivity mainActivity = null;
    private NetworkingPagerAdapter adapter = null;
    /**
     * Pager index that onPause saves and onResume restores. It starts at 1.
     */
    private int currentPage = 1;
    /**
     * Snapshots taken when the search view opens and cleared when it closes. oldPeopleList is the
     * source that filterOffline pages through.
     */
    private List<PersonChat> oldChatList = null;
    private List<Person> oldPeopleList = null;
    /**
     * Last non-empty search text. It is sent with each request and used as the adapter's filter
     * text.
     */
    private String query;
    /**
     * Tags picked in the filter dialog. onResume replaces it with an empty list, so after
     * returning to the screen the dialog starts with no tag picked.
     */
    private List<Tag> filteredTags = new ArrayList<>();
    /**
     * Read from the arguments. When false there is a single people page, and onResume skips the
     * tabs and the filter button.
     */
    private boolean hasTabs = true;
    private boolean forLodging = false;

    private TabLayout tablayout;

    /**
     * When set, a tap on a person in search or on the people page goes to this listener and no
     * activity is opened.
     */
    private NetworkingPeopleFragment.OnPersonSelectedListener onPersonSelectedListener;
    private View rootView;

    public NetworkingFragment() {

    }

    /**
     * Refreshes the page now shown. Before onResume has built the adapter it does nothing.
     */
    public void refresh() {
        if(adapter != null)
            adapter.refresh();
    }

    /**
     * Both flags go into the argument bundle so they survive recreation. onCreate reads them back,
     * defaulting to true and false.
     */
    public static NetworkingFragment instantiate(boolean hasTabs, boolean forLodging) {
        Bundle args = new Bundle();
        args.putBoolean("hasTabs", hasTabs);
        args.putBoolean("forLodging", forLodging);
        NetworkingFragment mFragment = new NetworkingFragment();
        mFragment.setArguments(args);
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called, and that is where search is wired up.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            hasTabs = getArguments().getBoolean("hasTabs", true);
            forLodging = getArguments().getBoolean("forLodging", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Fetched once and kept for the fragment's life; later callbacks use it without checking
        // for null.
        if (globalContents == null) {
            globalContents = GlobalContents.getGlobalContents(getActivity());
        }
        DatabaseHelper helper = ContentHelper.getDbHelper(getActivity());
        event = globalContents.getCurrentEvent();
        user = globalContents.getAuthenticatedUser();

        try {
            personDao = helper.getPersonDao();
            personChatDao = helper.getPersonChatDao();
            personEventDao = helper.getPersonEventDao();

            // Loads the event's people before the pages show. A SQLException is only printed, and
            // any DAO assigned before the failure stays set.
            event.populatePeople(helper, true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        tool = GlobalContents.getTool(getActivity());

        // The host must be a ToolbarActivity or the cast throws. The title comes from the tool's
        // networking tab text, with the people title as the fallback.
        mainActivity = (ToolbarActivity) getActivity();
        mainActivity.getSupportActionBar().setTitle(tool.getTabText("networking", getString(R.string.peopleTitle)));

        return inflater.inflate(R.layout.fragment_networking, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        pager = (MViewPager) view.findViewById(R.id.pager);

        // A hidden user gets a snackbar, anchored on the pager, each time the view is created.
        if(user != null && user.isPrivate()) {
            SnackbarHelper.make(pager, R.string.snackbar_text_you_are_hidden);
        }
    }

    /**
     * Each call builds a new adapter, so the page set follows the tool's current block flags. With
     * tabs, the pager goes to the given index, and then, if the tab layout and activity are known,
     * it is bound to the tabs and moved to index 1.
     */
    public void setupViewPager(int currentPage) {
        adapter = new NetworkingPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);

        if (hasTabs) {
            pager.setCurrentItem(currentPage);

            if (tablayout != null && mainActivity != null) {
                tablayout.setupWithViewPager(pager);
                pager.setCurrentItem(1);
            }
        }
    }

    /**
     * The activity's shared floating button is shown only when the current event has person tags;
     * otherwise it is hidden. A click opens the tag filter dialog.
     */
    private void configureFab() {
        if (!hasTabs)
            return;

        FloatingActionButton myFab = mainActivity.fab;

        if (hasTags() == false) {
            myFab.setVisibility(View.GONE);
        }
        else {
            myFab.setVisibility(View.VISIBLE);
            myFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    filterTags();
                }
            });
        }
    }

    /**
     * Runs the same query as filterTags: tags with the current event's ID and the person type. On
     * a SQLException it returns false, which hides the filter button.
     */
    public boolean hasTags() {
        try {
            DatabaseHelper helper = ContentHelper.getDbHelper(mainActivity);
            QueryBuilder<Tag, Integer> queryBuilder = helper.getTagDao().queryBuilder();
            Where where = queryBuilder.where();
            where.eq("eventID", globalContents.getCurrentEvent().getEventID());
            where.and();
            where.eq("type", Tag.TYPE.person);

            List<Tag> tags = queryBuilder.query();
            return tags != null && tags.size() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looked up again on each resume because the tab layout and toolbar belong to the host
        // activity.
        tablayout = (TabLayout) getActivity().findViewById(R.id.tablayout);
        mainActivity = (ToolbarActivity) getActivity();
        filteredTags = new ArrayList<>();
        // Registered here and unregistered in onPause, so search results are only received while
        // the fragment is resumed.
        EventBusHelper.register(EventBus.getDefault(), this);

        if (mainActivity instanceof EventActivity) { ((EventActivity) mainActivity).collapseToolbar(); }

        event = globalContents.getCurrentEvent();

        if (hasTabs) {
            mainActivity.fab
                    .setVisibility(View.VISIBLE);
            mainActivity.fab
                    .setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.m_ic_filter_list_light));
            tablayout.setVisibility(View.VISIBLE);
            tablayout.setupWithViewPager(pager);
            try {
                // Gives the tabs the toolbar's color and a contrasting tint. If the background is
                // not a ColorDrawable or anything else throws, the exception is swallowed and the
                // tabs keep their current colors.
                int colorPrimary = ((ColorDrawable) mainActivity.toolbar.getBackground()).getColor();
                int colorTintToolbar = ColorUtil.getBestContrastForColor(getActivity(), colorPrimary);
                tablayout.setBackgroundColor(colorPrimary);
                tablayout.setTabTextColors(colorTintToolbar,colorTintToolbar);
                tablayout.setSelectedTabIndicatorColor(colorTintToolbar);
            }catch (Exception ex) {
            }

            // The tab strip sits under the toolbar, so the toolbar shadow is hidden while tabs
            // show.
            mainActivity.setToolbarShadowVisibility(View.INVISIBLE);
            configureFab();
        }

        // Records a people screen view for the current event with person 0 and the current time.
        mainActivity.tracking.track(
                new Tracking.Data(event.getEventID(), "screen/people", 0, new Date().getTime()));

        // The pager is null if onViewCreated has not run, and then no adapter is built.
        if (pager != null) {
            setupViewPager(currentPage);

            if (hasTabs) {
                // Sets the saved page again after a 250 ms delay, after the tab layout has been
                // bound, so that index is the one left showing.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pager.setCurrentItem(currentPage);
                    }
                }, 250);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
        if (hasTabs) {
            if (mainActivity != null && mainActivity.fab != null) {
                mainActivity.fab.setOnClickListener(null);
            }
        }
        // Saved before the adapter is removed so onResume can go back to the same page. Removing
        // the adapter and unbinding the tabs leaves the next setupViewPager to rebuild them.
        currentPage = pager.getCurrentItem();
        pager.setAdapter(null);

        if (hasTabs) {
            if (tablayout != null) {
                tablayout.setupWithViewPager(null);
            }
        }
    }

    /**
     * Builds a dialog with one chip per person tag of the current event. Picked tags show filled
     * in the tag color with white text; the rest show outlined on near-white. A click flips the
     * chip's look and adds or removes the tag in filteredTags at once; OK passes the list to the
     * adapter.
     */
    private void filterTags() {
        View filterDialog = mainActivity.getLayoutInflater().inflate(R.layout.dialog_filter_tags, null);
        RowLayout layoutTags = (RowLayout) filterDialog.findViewById(R.id.layoutTags);

        try {
            DatabaseHelper helper = ContentHelper.getDbHelper(mainActivity);
            QueryBuilder<Tag, Integer> queryBuilder = helper.getTagDao().queryBuilder();
            Where where = queryBuilder.where();
            where.eq("eventID", globalContents.getCurrentEvent().getEventID());
            where.and();
            where.eq("type", Tag.TYPE.person);

            List<Tag> tags = queryBuilder.query();

            // With no tags, a snackbar is shown and the method returns before any dialog is built.
            if (tags.size() == 0) {
                SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_no_tags_filter);
                return;
            }
            else {
                for (Tag tag : tags) {
                    NewTextView textView = new NewTextView(getActivity(), 2, 12);
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    textView.setHorizontallyScrolling(true);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                    textView.setSingleLine(true);
                    textView.setMaxLines(1);
                    textView.setLayoutParams(layoutParams);
                    textView.setText(tag.getName().toUpperCase());
                    textView.setBackgroundResource(R.drawable.tag_text);
                    textView.setPadding(16, 8, 16, 8);

                    // Membership goes through Tag.equals, since indexOf and remove use it, so a
                    // tag picked earlier shows as picked again when the dialog is reopened.
                    if (filteredTags.indexOf(tag) != -1) {
                        textView.setTextColor(Color.parseColor("#ffffff"));
                        // The cast needs tag_text to inflate to a GradientDrawable. The stroke
                        // width of 0 or 1 is what tells a picked chip from an unpicked one.
                        GradientDrawable drawable = (GradientDrawable) textView.getBackground();
                        drawable.setStroke(0, Color.parseColor(tag.getColor()));
                        drawable.setColor(Color.parseColor(tag.getColor()));
                    }
                    else {
                        textView.setTextColor(Color.parseColor(tag.getColor()));
                        GradientDrawable drawable = (GradientDrawable) textView.getBackground();
                        drawable.setStroke(1, Color.parseColor(tag.getColor()));
                        drawable.setColor(Color.parseColor("#fefefe"));
                    }

                    // The tag is stored on the view so the click handler can read it back from the
                    // clicked view.
                    textView.setTag(tag);
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Tag tag = (Tag) view.getTag();
                            NewTextView textView = (NewTextView) view;

                            if (filteredTags.indexOf(tag) == -1) {
                                textView.setTextColor(Color.parseColor("#ffffff"));
                                GradientDrawable drawable = (GradientDrawable) textView.getBackground();
                                drawable.setStroke(0, Color.parseColor(tag.getColor()));
                                drawable.setColor(Color.parseColor(tag.getColor()));
                                filteredTags.add(tag);
                            }
                            else {
                                textView.setTextColor(Color.parseColor(tag.getColor()));
                                GradientDrawable drawable = (GradientDrawable) textView.getBackground();
                                drawable.setStroke(1, Color.parseColor(tag.getColor()));
                                drawable.setColor(Color.parseColor("#fefefe"));
                                filteredTags.remove(tag);
                            }
                        }
                    });

                    layoutTags.addView(textView);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // A SQLException also reaches this point, and then the dialog opens with no chips.
        new AlertDialog.Builder(mainActivity)
                .setTitle(R.string.filter)
                .setView(filterDialog)
                .setPositiveButton(R.string.buttonOk,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                adapter.setTagFilter(filteredTags);
                            }
                        })
                .setNegativeButton(R.string.buttonCancel, null)
                .create()
                .show();
    }

    /**
     * Wires the search overlay and its results list. It reads rootView, so onViewCreated must have
     * run first.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);

        // The search view belongs to the activity's layout. If it is missing, the listeners below
        // are skipped, but the results list and its adapter are still set up.
        searchView = (MaterialSearchView) getActivity().findViewById(R.id.search_view);

        if (searchView != null) {
            MenuItem item = menu.findItem(R.id.action_search);
            searchView.setMenuItem(item);
            searchView.setHint(getString(R.string.action_search));
        }

        textSearchPlaceholder = rootView.findViewById(R.id.textSearchPlaceholder);
        layoutPages = rootView.findViewById(R.id.layoutPages);
        layoutSearch = (RecyclerRefreshLayout) rootView.findViewById(R.id.layoutSearch);
        // The results list is found by view tag, not by ID.
        listSearch = (HeaderListView) rootView.findViewWithTag("listSearch");

        RecyclerRefreshView.setRefreshViewForRecyclerView(layoutSearch);
        layoutSearch.setOnRefreshListener(this);

        searchAdapter = new NetworkingSearchAdapter(getActivity(), !forLodging);
        listSearch.setAdapter(searchAdapter);

        setupEndlessScrollForSearch();

        searchAdapter.setOnClickListener(new NetworkingSearchAdapter.OnClickListener() {
            @Override
            public void onChatClick(Person person, Chat chat) {
                if(onPersonSelectedListener != null) {
                    onPersonSelectedListener.onPersonSelected(person);
                }
                else {
                    if (forLodging && mainActivity instanceof LodgingActivity) {
                        ((LodgingActivity) mainActivity).loadSelectionRoomForPerson(person);
                    }
                    else {
                        Intent intent = new Intent(mainActivity, ChatActivity.class);
                        intent.putExtra("personID", person.getPersonID());
                        mainActivity.startActivity(intent);
                        GlobalContents.slideTransitionBegin(mainActivity);
                        chat.setViewed(true, user.getTokenID(), event, mainActivity);
                        chat.saveToBD(mainActivity);

                        if (mainActivity instanceof EventActivity) {
                            ((EventActivity) mainActivity).tracking.track(
                                    new Tracking.Data(event.getEventID(), "action/person/message", user.getPersonID(), new Date().getTime()));
                        }
                    }
                }
            }

            @Override
            public void onPersonClick(Person person) {
                int myPersonID = user.getPersonID();

                if(onPersonSelectedListener != null) {
                    onPersonSelectedListener.onPersonSelected(person);
                }
                else {
                    if(forLodging && mainActivity instanceof LodgingActivity) {
                        if (person.getPersonID() == myPersonID)
                            return;

                        ((LodgingActivity) mainActivity).loadSelectionRoomForPerson(person);
                    }
                    else {
                        if (person.getPersonID() != myPersonID) {
                            // The person is set as current and their ID is also sent in the
                            // intent.
                            globalContents.setCurrentPerson(person);
                            Intent intent = new Intent(mainActivity, PersonActivity.class);
                            intent.putExtra("personID", person.getPersonID());
                            mainActivity.startActivity(intent);
                            GlobalContents.slideTransitionBegin(mainActivity);
                        }
                        else {
                            if (mainActivity instanceof EventActivity) {
                                Intent intent = new Intent(mainActivity, ProfileActivity.class);
                                mainActivity.startActivity(intent);
                                GlobalContents.slideTransitionBegin(mainActivity);
                            }
                        }
                    }
                }
            }
        });

        if (searchView != null) {
            searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
                @Override
                public void onSearchViewShown() {
                    layoutPages.setVisibility(View.GONE);
                    layoutSearch.setVisibility(View.VISIBLE);

                    if (hasTabs)
                        tablayout.setVisibility(View.GONE);

                    textSearchPlaceholder.setVisibility(View.VISIBLE);
                    listSearch.setVisibility(View.GONE);

                    // Closing the search sets both snapshots to null, so each time it opens both
                    // are queried afresh.
                    if (oldChatList == null || oldPeopleList == null) {
                        try {
                            QueryBuilder<PersonChat, Integer> personChatQueryBuilder = personChatDao.queryBuilder();
                            Where<PersonChat, Integer> personChatWhere = personChatQueryBuilder.where();
                            // Chats of the current event, newest first.
                            personChatWhere.eq("event_id", event.getEventID());
                            personChatQueryBuilder.setWhere(personChatWhere);
                            personChatQueryBuilder.orderBy("date", false);
                            oldChatList = personChatQueryBuilder.query();

                            QueryBuilder<Person, Integer> personQueryBuilder = personDao.queryBuilder();
                            Where<Person, Integer> personWhere = personQueryBuilder.where();
                            // Every person flagged downloaded, by name ascending and with
                            // duplicate rows removed; this query does not filter by event.
                            personWhere.eq("downloaded", true);

                            personQueryBuilder.orderBy("name", true);
                            personQueryBuilder.distinct();
                            PreparedQuery<Person> preparedQuery = personQueryBuilder.prepare();
                            oldPeopleList = personDao.query(preparedQuery);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }

                    // The people list starts empty, so people appear only after a search.
                    searchAdapter.setChatList(oldChatList);
                    searchAdapter.setPeopleList(new ArrayList<Person>());

                    if (forLodging && mainActivity instanceof LodgingActivity)
                        ((LodgingActivity) mainActivity).setToolbarTextVisible(false);
                }

                @Override
                public void onSearchViewClosed() {
                    layoutPages.setVisibility(View.VISIBLE);
                    layoutSearch.setVisibility(View.GONE);

                    if (hasTabs)
                        tablayout.setVisibility(View.VISIBLE);

                    // Dropping the snapshots makes the next open reload them and leaves
                    // filterOffline with nothing to page through until then.
                    oldChatList = null;
                    oldPeopleList = null;

                    if (forLodging && mainActivity instanceof LodgingActivity)
                        ((LodgingActivity) mainActivity).setToolbarTextVisible(true);
                }
            });

            // The delayed listener drives the results panel: search calls setSearch, which reads
            // the query field that nonZeroTextQuery fills.
            searchView.setOnQueryTextListener(new DelayedQueryTextListenerMDSearchView(getActivity(), new DelayedQueryTextListenerMDSearchView.Callbacks() {
                @Override
                public void search() {
                    setSearch();
                }

                @Override
                public void beginSearch() {
                    textSearchPlaceholder.setVisibility(View.GONE);
                    listSearch.setVisibility(View.VISIBLE);
                }

                @Override
                public void clearSearch() {
                    // Clearing the text empties the people list and shows the placeholder, but the
                    // last query is kept.
                    searchAdapter.setPeopleList(new ArrayList<Person>());
                    textSearchPlaceholder.setVisibility(View.VISIBLE);
                    listSearch.setVisibility(View.GONE);
                }

                @Override
                public void nonZeroTextQuery(String text) {
                    query = text;
                }
            }));
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Starts a new search from page 0, so onLoadPeople replaces the list rather than adding to it.
     * Outside lodging mode a non-admin asks for downloaded people only; admins and lodging mode
     * ask for the full list. With offset 0 the skip is 0 rows.
     */
    private void setSearch() {
        if(apiLock) { return; }
        apiLock=true;
        offset=0;
        layoutSearch.setRefreshing(true);

        if(!forLodging && !user.isAdmin()) {
            EventBus.getDefault().post(new PersonService.LoadDownloadedPeopleListEvent(user, event, query, PAGE_SIZE, PAGE_SIZE * offset, CLASS_ID));
        } else {
            EventBus.getDefault().post(new PersonService.LoadPeopleListEvent(user,event, query, PAGE_SIZE, PAGE_SIZE * offset, CLASS_ID));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonErrorEvent(PersonService.PersonErrorEvent ev) {
        layoutSearch.setRefreshing(false);
        filterOffline();
        apiLock=false;
    }

    //region onRefresh
    @Override
    public void onRefresh() {
        // A pull while a request is out only stops the new spinner. Otherwise the search restarts
        // from page 0.
        if(apiLock) {
            layoutSearch.setRefreshing(false);
            return;
        }
        setSearch();
    }
    //endregion

    //region Store Data
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPeople(PersonService.PeopleListEvent ev) {
        // Only responses tagged with this class's ID are handled. At offset 0 the body replaces
        // the list; on later pages it is added to it. A null body falls back to filterOffline. The
        // spinner stops and the lock clears in every case.
        if(ev.source != CLASS_ID) { return; }
        if(ev.response.body() != null) {
            if(offset == 0) {
                searchAdapter.setPeopleList(ev.response.body());
            } else {
                searchAdapter.addPeopleList(ev.response.body());
            }
            searchAdapter.setSearchFilter(this.query, false);
        }
        else {
            filterOffline();
        }

        layoutSearch.setRefreshing(false);
        apiLock=false;
    }

    /**
     * Fallback when the server gives no list: it pages through the people cached when search
     * opened. It appends only if the cache holds more than offset * PAGE_SIZE rows, at most
     * PAGE_SIZE of them. With 20 cached, offset 0 adds rows 0..14 and offset 1 adds rows 15..19.
     * With 15 cached and offset 1, the check fails and a network-error snackbar is shown
     * instead. It appends even at offset 0, and the cache is null
     * if search was never opened or its query failed.
     */
    public void filterOffline() {

        List<Person> downloads;

        if(oldPeopleList != null) {
            if(oldPeopleList.size() > PAGE_SIZE * offset) {

                downloads = oldPeopleList.subList(offset * PAGE_SIZE, Math.min(oldPeopleList.size(), (offset+1) * PAGE_SIZE));

                searchAdapter.addPeopleList(downloads);

            }
            else {
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
            }
        }
        else {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        }

        searchAdapter.setSearchFilter(this.query, true);
    }
    //endregion

    //region Endless Scroll
    public void setupEndlessScrollForSearch(){
        if(listSearch==null) return;

        listSearch.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {

                // At offset 0, fewer than PAGE_SIZE rows means the first page was the last: with 9
                // people no more pages are requested.
                if(offset==0 && searchAdapter.countPeopleList() < PAGE_SIZE)
                    return;

                // Triggered only when new data needs to be appended to the list
                if(layoutSearch!=null && !apiLock){
                    // The pre-increment moves to the next page before the request is built. From
                    // offset 0 this sends offset 1, which skips 15 rows. The event type is picked
                    // as in setSearch.
                    if(forLodging || user.isAdmin())
                        EventBus.getDefault().post(new PersonService.LoadPeopleListEvent(user, event, query, PAGE_SIZE, PAGE_SIZE * ++offset, CLASS_ID));
                    else
                        EventBus.getDefault().post(new PersonService.LoadDownloadedPeopleListEvent(user, event, query, PAGE_SIZE, PAGE_SIZE * ++offset, CLASS_ID));

                    apiLock=true;
                    layoutSearch.setRefreshing(true);
                }
            }
        });
    }
    //endregion

    @Override
    public Tab.Type getType() {
        return Tab.Type.NETWORKING;
    }

    /**
     * The pages are built once in the constructor. Without tabs there is a single people list
     * built with instantiate(true, forLodging). With tabs, chats come first unless blocked, people
     * always follow, and favorites come last unless blocked, giving three, two or one pages.
     */
    public class NetworkingPagerAdapter extends FragmentPagerAdapter {
        private FragmentManager fm;
        private String[] titles;
        private Fragment[] fragments;

        public NetworkingPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fm = fm;

            if (hasTabs == false) {
                fragments = new Fragment[1];
                fragments[0] = NetworkingPeopleFragment.instantiate(true, forLodging);

                NetworkingPeopleFragment fragment = (NetworkingPeopleFragment) fragments[0];
                // Each people page gets the same person-selected listener, so its taps route like
                // the search list's.
                fragment.setOnPersonSelectedListener(onPersonSelectedListener);

                titles = new String[1];
                titles[0] = getString(R.string.PeopleList);
            }
            else {
                if (tool.isBlockChats() == false && tool.isBlockFavorites() == false) {
                    fragments = new Fragment[3];
                    fragments[0] = new NetworkingChatFragment();
                    fragments[1] = new NetworkingPeopleFragment();
                    fragments[2] = new NetworkingFavoriteFragment();

                    NetworkingPeopleFragment fragment = (NetworkingPeopleFragment) fragments[1];
                    fragment.setOnPersonSelectedListener(onPersonSelectedListener);

                    titles = new String[3];
                    titles[0] = getString(R.string.ChatList);
                    titles[1] = getString(R.string.PeopleList);
                    titles[2] = getString(R.string.FavoriteList);
                }
                else if (tool.isBlockChats() == false) {
                    fragments = new Fragment[2];
                    fragments[0] = new NetworkingChatFragment();
                    fragments[1] = new NetworkingPeopleFragment();

                    NetworkingPeopleFragment fragment = (NetworkingPeopleFragment) fragments[1];
                    fragment.setOnPersonSelectedListener(onPersonSelectedListener);

                    titles = new String[2];
                    titles[0] = getString(R.string.ChatList);
                    titles[1] = getString(R.string.PeopleList);
                }
                else if (tool.isBlockFavorites() == false) {
                    fragments = new Fragment[2];
                    fragments[0] = new NetworkingPeopleFragment();
                    fragments[1] = new NetworkingFavoriteFragment();

                    NetworkingPeopleFragment fragment = (NetworkingPeopleFragment) fragments[0];
                    fragment.setOnPersonSelectedListener(onPersonSelectedListener);

                    titles = new String[2];
                    titles[0] = getString(R.string.PeopleList);
                    titles[1] = getString(R.string.FavoriteList);
                }
                else {
                    fragments = new Fragment[1];
                    fragments[0] = new NetworkingPeopleFragment();

                    NetworkingPeopleFragment fragment = (NetworkingPeopleFragment) fragments[0];
                    fragment.setOnPersonSelectedListener(onPersonSelectedListener);

                    titles = new String[1];
                    titles[0] = getString(R.string.PeopleList);
                }
            }
        }

        /**
         * Looks up the child manager's fragment list by the pager position, so it refreshes the
         * shown page only when that list's order matches the pages. Any exception, such as an
         * index past the end or a failed cast, is swallowed and nothing refreshes.
         */
        public void refresh() {
            List<Fragment> fragments = fm.getFragments();
            try {
                int currentPage = pager.getCurrentItem();
                Fragment currentFragment = fragments.get(currentPage);

                if (currentFragment instanceof NetworkingChatFragment) {
                    NetworkingChatFragment chatFragment = (NetworkingChatFragment) currentFragment;
                    chatFragment.onRefresh();
                }
                else if (currentFragment instanceof NetworkingPeopleFragment) {
                    NetworkingPeopleFragment peopleFragment = (NetworkingPeopleFragment) currentFragment;
                    peopleFragment.onRefresh();
                }
                else {
                    NetworkingFavoriteFragment favoriteFragment = (NetworkingFavoriteFragment) currentFragment;
                    favoriteFragment.onRefresh();
                }
            }
            catch (Exception ex) {
            }
        }

        /**
         * Sends the tags to each fragment the child manager holds. Any fragment that is neither a
         * chat nor a people list goes through the favorites branch.
         */
        public void setTagFilter(List<Tag> tagList) {
            List<Fragment> fragments = fm.getFragments();

            for (Fragment innerFragment : fragments) {
                if (innerFragment instanceof NetworkingChatFragment) {
                    NetworkingChatFragment currentFragment = (NetworkingChatFragment) innerFragment;
                    currentFragment.setTagFilter(tagList);
                }
                else if (innerFragment instanceof NetworkingPeopleFragment) {
                    NetworkingPeopleFragment currentFragment = (NetworkingPeopleFragment) innerFragment;
                    currentFragment.setTagFilter(tagList);
                }
                else {
                    NetworkingFavoriteFragment currentFragment = (NetworkingFavoriteFragment) innerFragment;
                    currentFragment.setTagFilter(tagList);
                }
            }
        }

        @Override
        public int getCount() {
            // The titles and fragments arrays are filled together, so their lengths match.
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    @Override
    public void onTabReSelect() {

        if(pager!=null){
            int currentIndex = pager.getCurrentItem();
            if(adapter!=null) {
                // instantiateItem returns the fragment the manager already holds for this
                // position, or creates it, and finishUpdate commits any fragment transaction that
                // started.
                Fragment fragment = (Fragment) adapter.instantiateItem(pager, currentIndex);
                adapter.finishUpdate(pager);

                // A page that exposes its list is scrolled back to the top. Pages without a list,
                // or with a null one, are left alone.
                if(fragment instanceof NetworkingFragmentInterface){
                    final NetworkingFragmentInterface networkingFragmentInterface = (NetworkingFragmentInterface) fragment;
                    if(networkingFragmentInterface.getRecyclerView() != null)
                        networkingFragmentInterface.getRecyclerView().smoothScrollToPosition(0);

                }

            }
        }
    }

    public NetworkingPeopleFragment.OnPersonSelectedListener getOnPersonSelectedListener() {
        return onPersonSelectedListener;
    }

    public void setOnPersonSelectedListener(NetworkingPeopleFragment.OnPersonSelectedListener onPersonSelectedListener) {
        this.onPersonSelectedListener = onPersonSelectedListener;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

}
