/*
 * Shows a paged, searchable list of people for the current event or lecture and lets the user
 * check each one in or out. Loads post request events on the EventBus, and the @Subscribe handlers
 * take the replies on the main thread: they append pages to the adapter and advance paging, or
 * fall back to enrollments stored in the local database. offset, counter, reachedEnd and query are
 * shared by the scroll listener, search callbacks, refresh and the response handlers, and flush
 * resets them before each fresh load. Bus registration happens in onResume and ends in onPause. A
 * confirmed toggle posts a check-in/out request, and the success event then updates that person's
 * present flag in the list.
 */
package com.dalmeria.inevent.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.PresenceAdapter;
import com.dalmeria.inevent.content.AbstractModel;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Enrollment;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.DelayedQueryTextListener;
import com.dalmeria.inevent.helper.EndlessRecyclerViewScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.PersonActivityLoader;
import com.dalmeria.inevent.helper.PresenceFor;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.service.CheckInOutService;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.DividerItemDecoration;
import com.google.gson.JsonElement;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;

public class PresenceFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Argument key for the serialized PresenceFor that decides whether targets and loads use the
     * current event or the current lecture.
     */
    public static final String PRESENCE_FOR = "presenceFor";
    public static final String PRESENCE_TITLE = "presenceTitle";
    /**
     * Page size sent with every load, and also the item count the scroll listener needs before it
     * asks for another page.
     */
    public static final int LIMIT = 100;

    private SwipeRefreshLayout mPullToRefreshLayout;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private PresenceAdapter adapter;

    private PersonActivityLoader personActivityLoader;

    private SearchView searchView;

    /**
     * Stays UNDEFINED unless the arguments supply a value; load sends anything other than EVENT
     * down the lecture path.
     */
    private PresenceFor presenceFor = PresenceFor.UNDEFINED;

    /**
     * Start position of the next page sent to the services; rebuilt from counter after each
     * non-empty response.
     */
    private int offset = 0;
    /**
     * Index of the next page to request. From a flush (0, 0) the first reply sets counter to 1,
     * offset to 100 and counter to 2; the second reply gives offset 200 and counter 3.
     */
    private int counter = 0;
    /**
     * Set when a reply comes back empty, which stops scroll-triggered loads until flush clears it.
     */
    private boolean reachedEnd = false;

    /**
     * Current search text sent with each load; empty means no filtering, as tested by
     * isFilteringList.
     */
    private String query = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called to add the search and refresh items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arg = getArguments();

        if (arg != null) {
            // With no arguments, or a null value under the key, presenceFor stays UNDEFINED.
            presenceFor = (PresenceFor) arg.getSerializable(PRESENCE_FOR);

            if (presenceFor == null)
                presenceFor = PresenceFor.UNDEFINED;
        }

        // finish activity if there is no where to get info
        if (presenceFor == PresenceFor.UNDEFINED && getActivity() != null) {
            // The view is still inflated and returned after finish is requested, so the remaining
            // setup runs either way.
            getActivity().finish();
        }

        View v = inflater.inflate(R.layout.fragment_presence, container, false);

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);

        // Has to run after the layout manager is attached, because the endless listener is built
        // from layoutManager and the adapter is created here.
        configureScrollListener();

        mPullToRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.pullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);
        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

        return v;
    }

    /**
     * Builds the adapter, whose toggle clicks go to togglePresence, and adds the divider, animator
     * and an endless scroll listener that requests the next page.
     */
    public void configureScrollListener() {
        adapter = new PresenceAdapter(GlobalContents.getGlobalContents(getActivity()), new PresenceAdapter.OnToggleClick() {
            @Override
            public void click(Person person, String meta) {
                togglePresence(person, meta);
            }
        });

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL, R.drawable.divider));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // If the loaded total is below LIMIT (say 37 of 100), the first page already held
                // everything, so no further page is requested.
                if (totalItemsCount >= LIMIT && !reachedEnd) {
                    mPullToRefreshLayout.setRefreshing(true);
                    load();
                }
            }
        });

    }

    /**
     * Asks the user to confirm, then posts one of four CheckInOutService events chosen by
     * presenceFor and by check-in versus check-out; the result returns through
     * onActivityPersonOperateSuccess.
     */
    public void togglePresence(final Person person, String meta) {
        if (getActivity() == null)
            return;

        final boolean checkin;

        // Only meta "1" means check-in; null or any other value means check-out.
        if (meta != null && meta.equals("1"))
            checkin = true;
        else
            checkin = false;

        String action = checkin ? "check-in" : "check-out";

        final GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        final Person authenticatedUser = globalContents.getAuthenticatedUser();

        StringBuilder message = new StringBuilder(
                getString(R.string.are_you_sure) + " " + action + " " +
                        person.getName() + "?");

        List<Person> extraPeople = person.getGuests();

        // If building the guest list throws, for example when getGuests returns null, the dialog
        // still shows with only the base question.
        try {
            // One guest gets the singular heading; two or more use the plural format string filled
            // with the count, with each name on its own line.
            if (extraPeople.size() == 1) {
                message.append("\n");
                message.append("\n");
                message.append(getString(R.string.presence_extra));
                message.append(":\n");
                message.append("- ");
                message.append(extraPeople.get(0).getName());
            } else if (extraPeople.size() > 1) {
                message.append("\n");
                message.append("\n");
                message.append(String.format(getString(R.string.presence_extras), extraPeople.size()));
                message.append(":\n");
                for (Person p : extraPeople) {
                    message.append("- ");
                    message.append(p.getName());
                    message.append("\n");
                }
            }
        } catch (Exception e) {}

        // setCancelable(false) means the dialog can only be closed with Cancel or OK.
        new AlertDialog.Builder(getActivity())
                .setMessage(message.toString())
                .setNegativeButton(R.string.buttonCancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .setPositiveButton(R.string.buttonOk,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The target is read when OK is pressed, so it reflects the
                                // current event or lecture at that moment rather than when the
                                // dialog opened.
                                Integer targetId = getTargetId();

                                if (targetId == null || authenticatedUser == null) {
                                    presenceError();
                                    return;
                                }

                                if (presenceFor == PresenceFor.LECTURE) {
                                    Lecture currentLecture = globalContents.getCurrentLecture();

                                    if (checkin) {
                                        // The timestamp is sent as whole seconds in a string, e.g.
                                        // 12345678 ms / 1000 gives "12345". The lecture's event id
                                        // is parsed with 0 as the default.
                                        EventBus.getDefault().post(
                                                new CheckInOutService.CheckInAtActivityEvent(authenticatedUser.getTokenID(),
                                                        AbstractModel.parseInt(currentLecture.getEventID(), 0), targetId,
                                                        person.getPersonID(), String.valueOf(new Date().getTime() / 1000L)));
                                    } else {
                                        EventBus.getDefault().post(
                                                new CheckInOutService.CheckOutAtActivityEvent(authenticatedUser.getTokenID(),
                                                        AbstractModel.parseInt(currentLecture.getEventID(), 0), targetId,
                                                        person.getPersonID(), String.valueOf(new Date().getTime() / 1000L)));
                                    }

                                } else {

                                    if (checkin) {
                                        EventBus.getDefault().post(
                                                new CheckInOutService.CheckInAtEventEvent(authenticatedUser.getTokenID(),
                                                        targetId, person.getPersonID(), String.valueOf(new Date().getTime() / 1000L)));
                                    } else {
                                        EventBus.getDefault().post(
                                                new CheckInOutService.CheckOutAtEventEvent(authenticatedUser.getTokenID(),
                                                        targetId, person.getPersonID(), String.valueOf(new Date().getTime() / 1000L)));
                                    }
                                }
                            }
                        }).setCancelable(false)
                .create().show();

    }

    /**
     * Resets paging to the first page and empties the adapter. flushQuery false keeps the search
     * text, so a search reloads filtered pages from the start.
     */
    private void flush(boolean flushQuery) {
        // reset offset
        offset = 0;
        reachedEnd = false;
        counter = 0;

        if (flushQuery) {
            // reset query
            query = "";
        }

        adapter.setDataList(new ArrayList<Person>());
    }

    @Override
    public void onRefresh() {
        mPullToRefreshLayout.setRefreshing(true);

        // An open search view is collapsed because flush(true) below discards its query.
        if (searchView != null && !searchView.isIconified()) {
            searchView.onActionViewCollapsed();
        }

        flush(true);

        load();
    }

    /**
     * Requests the page at offset for the current query: EVENT uses PersonService and every other
     * value uses LectureService with "all" and "". If the event or lecture, or the user, is
     * missing, it stops the spinner and sends nothing.
     */
    public void load() {
       if (presenceFor == PresenceFor.EVENT) {
            GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
            Event currentEvent = globalContents.getCurrentEvent();
            Person authenticatedUser = globalContents.getAuthenticatedUser();

            if (currentEvent == null || authenticatedUser == null) {
                mPullToRefreshLayout.setRefreshing(false);
                return;
            }

            EventBus.getDefault().post(
                    new PersonService.LoadAllPeopleListEvent(authenticatedUser,
                            currentEvent, query, LIMIT, offset, 0));

       } else {
            GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
            Lecture currentLecture = globalContents.getCurrentLecture();
            Person authenticatedUser = globalContents.getAuthenticatedUser();

            if (currentLecture == null || authenticatedUser == null) {
                mPullToRefreshLayout.setRefreshing(false);
                return;
            }

            EventBus.getDefault().post(
                    new LectureService.LoadActivityPersonFindEvent(authenticatedUser.getTokenID(),
                            currentLecture.getActivityID(), "all", "", query, LIMIT, offset));

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering before the load below ensures the fragment is subscribed when the reply is
        // posted.
        EventBusHelper.register(EventBus.getDefault(), this);

        // register loader
        personActivityLoader = new PersonActivityLoader(getActivity());
        personActivityLoader.registerBus();

        // Resets state, including the query, then starts a full reload; onRefresh flushes again
        // before loading.
        flush(true);
        onRefresh();
    }

    /**
     * Fallback after a network error: shows the enrollments stored for the current target. If a
     * search is active, it reapplies the adapter filter to the stored list.
     */
    private void loadFromBD() {
        Integer targetId = getTargetId();

        try {
            List<Person> personList =
                    Enrollment.loadEnrolledPersonFromBD(getActivity(), targetId, presenceFor);

            if (adapter != null) {
                adapter.setDataList(personList);

                if (isFilteringList()) {
                    // apply query or filter
                    applyFilter();
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume, so bus events posted while paused are not delivered to this fragment.
        EventBusHelper.unregister(EventBus.getDefault(), this);

        // unregister loader
        if (personActivityLoader != null)
            personActivityLoader.unregisterBus();
    }

    /**
     * MAIN thread mode lets these handlers touch views and the adapter directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotActivityPersonFindEvent(LectureService.GotActivityPersonFindEvent event) {
        handlePersonResponse(event.response);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadActivityPersonFindEventError(LectureService.LoadActivityPersonFindEventError event) {
        // Both load-error handlers stop the spinner, show stored data and then report the failure.
        this.mPullToRefreshLayout.setRefreshing(false);

        loadFromBD();

        // notify error
        SnackbarHelper.make(this.getView(), R.string.snackbar_text_network_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadDownloadedPeopleListEvent(PersonService.PeopleListEvent event) {
        handlePersonResponse(event.response);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonErrorEvent(PersonService.PersonErrorEvent event) {
        mPullToRefreshLayout.setRefreshing(false);

        loadFromBD();

        // notify error
        SnackbarHelper.make(this.getView(), R.string.snackbar_text_network_error);
    }

    /**
     * Only a 200 reply with a body is used. A non-empty page is appended and advances paging, an
     * empty page marks reachedEnd, and anything else only shows a snackbar without the database
     * fallback.
     */
    public void handlePersonResponse(Response<List<Person>> response) {
        if (response != null && response.body() != null && response.code() == 200) {
            List<Person> dataList = response.body();

            if (!dataList.isEmpty()) {
                Integer targetId = getTargetId();

                // The first page of an unfiltered load replaces the list and deletes stored
                // enrollments for this presenceFor and target.
                if (offset == 0 && !isFilteringList()) {
                    counter++;

                    adapter.setDataList(new ArrayList<Person>());

                    if (targetId != null) {
                        try {
                            // clear db to refresh data
                            Dao<Enrollment, Integer> enrollmentDao;
                            enrollmentDao = ContentHelper.getDbHelper(getActivity()).getEnrollmentDao();

                            DeleteBuilder<Enrollment, Integer> deleteBuilder;
                            deleteBuilder = enrollmentDao.deleteBuilder();
                            deleteBuilder.setWhere(deleteBuilder.where()
                                    .eq("presenceFor", presenceFor)
                                    .and()
                                    .eq("targetId", targetId));

                            deleteBuilder.delete();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (offset == 0 && isFilteringList()) {
                    counter++;

                    adapter.setDataList(new ArrayList<Person>());
                }

                if (adapter != null) {
                    adapter.justAddToDataList(dataList);
                }

                // advance paging
                offset = counter * LIMIT;
                counter++;

            } else {
                // Paging values stay unchanged, so a later scroll cannot request the same empty
                // range again until a flush.
                reachedEnd = true;
            }
        } else {
            // notify error
            SnackbarHelper.make(this.getView(), R.string.snackbar_text_network_error);
        }

        mPullToRefreshLayout.setRefreshing(false);
    }

    /**
     * A null or empty query means the list is unfiltered.
     */
    public boolean isFilteringList() {
        return query != null && !query.isEmpty();
    }

    /**
     * Filters the adapter's current list in place with query; the filter result depends on
     * PresenceAdapter.
     */
    public void applyFilter() {
        Filter filter = adapter.getFilter();

        if (filter != null)
            filter.filter(query);
    }

    /**
     * Returns the activity id for LECTURE or the event id for EVENT. It returns null for UNDEFINED
     * or when there is no current lecture or event, and callers treat null as nothing to load or
     * toggle.
     */
    public Integer getTargetId() {
        Integer targetId = null;
        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());

        if (presenceFor == PresenceFor.LECTURE) {
            Lecture currentLecture = globalContents.getCurrentLecture();
            if (currentLecture != null) {
                targetId = currentLecture.getActivityID();
            }
        } else if (presenceFor == PresenceFor.EVENT) {
            Event currentEvent = globalContents.getCurrentEvent();
            if (currentEvent != null) {
                targetId = currentEvent.getEventID();
            }
        }

        return targetId;
    }

    /**
     * A reply without self still updates the list when the person and value are known, but also
     * reports an error. A non-null present updates the list and returns quietly. A missing or null
     * present always ends in presenceError, whatever code holds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActivityPersonOperateSuccess(CheckInOutService.CheckInOutSuccessEvent event) {
        if (event.jsonResponse == null || event.jsonResponse.self == null) {
            if (event.personID != null && event.value != null &&
                    adapter != null && adapter.getDataList() != null) {

                handleOperateResponse(event.personID, event.value);
            }

            // notify error
            presenceError();

            return;
        }

        JsonElement jeCode = event.jsonResponse.self.get("code");
        JsonElement jePresent = event.jsonResponse.self.get("present");

        if (jePresent == null || jePresent.isJsonNull()) {
            if (jeCode == null || jeCode.isJsonNull() ||
                    jeCode.getAsString().equals("200")) {

                // notify error
                this.presenceError();
                return;
            }
        } else {
            if (event.personID != null && event.value != null &&
                    adapter != null && adapter.getDataList() != null) {

                handleOperateResponse(event.personID, event.value);
            }
            return;
        }

        // notify error
        this.presenceError();
    }

    public void presenceError() {
        // notify error
        SnackbarHelper.make(this.getView(), getString(R.string.set_presence_error));
    }

    /**
     * Sets present on every list entry whose id matches, so duplicates are all updated. "1" means
     * present and any other value means absent. Null entries are skipped, and the whole list is
     * redrawn.
     */
    public void handleOperateResponse(Integer personID, String value) {
        List<Person> currentList = adapter.getDataList();

        for (int i = 0; i < currentList.size(); i++) {
            Person p = currentList.get(i);

            if (p == null)
                continue;

            if (personID.equals(p.getPersonID())) {
                if (value.equals("1"))
                    p.setPresent(true);
                else
                    p.setPresent(false);
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated and the search view wired only when the menu is still empty;
        // otherwise searchView keeps its earlier value.
        if (menu.size() == 0) {
            inflater.inflate(R.menu.presence, menu);

            MenuItem searchItem = menu.findItem(R.id.item_search);

            searchView = (SearchView) searchItem.getActionView();

            // The delayed listener's callbacks work together: nonZeroTextQuery stores the text,
            // beginSearch empties the list, search reloads with the query kept, and clearSearch
            // reloads with it dropped.
            searchView.setOnQueryTextListener(new DelayedQueryTextListener(getActivity(),
                    new DelayedQueryTextListener.Callbacks() {
                        @Override
                        public void search() {
                            PresenceFragment.this.search();
                        }

                        @Override
                        public void beginSearch() {
                            if (adapter != null) {
                                // remove data for refreshing
                                adapter.setDataList(new ArrayList<Person>());
                            }
                        }

                        @Override
                        public void clearSearch() {
                            PresenceFragment.this.clearSearch();
                        }

                        @Override
                        public void nonZeroTextQuery(String q) {
                            query = q;
                        }
                    }));

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    PresenceFragment.this.clearSearch();
                    // Returning false leaves the SearchView's default close behaviour in place
                    // after the reload starts.
                    return false;
                }
            });

            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening the search view immediately reloads with whatever query is stored.
                    PresenceFragment.this.search();
                }
            });
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Keeps query and reloads from the first page, so results are the server's filtered pages.
     */
    public void search() {
        mPullToRefreshLayout.setRefreshing(true);

        flush(false);

        load();
    }

    /**
     * Drops query and reloads the full list from the first page.
     */
    public void clearSearch() {
        mPullToRefreshLayout.setRefreshing(true);

        flush(true);

        load();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId_ = item.getItemId();

        // Returns true without loading, because the search callbacks do the loading.
        if (itemId_ == R.id.item_search) {

            // User just opened search
            return true;
        } else if (itemId_ == R.id.action_refresh) {

            onRefresh();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
