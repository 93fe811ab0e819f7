/*
 * Shows the event's favorite people in a pull-to-refresh list and lets the user open a profile or
 * unmark a favorite. Each onResume starts a local database read, while onRefresh asks
 * PersonService over EventBus for the downloaded people and keeps only the favorites. The two
 * sources both write personList, and refreshCount settles which one wins. EventBus listening is
 * active only between onResume and onPause, so server replies that arrive while paused are lost.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.NetworkingFavoriteAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonEvent;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.NetworkingFragmentInterface;
import com.dalmeria.inevent.service.PersonService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetworkingFavoriteFragment extends Fragment implements RecyclerRefreshLayout.OnRefreshListener, NetworkingFragmentInterface {

    /**
     * Tag echoed back in PersonService replies; onPeopleList ignores replies carrying any other
     * source.
     */
    public static final int CLASS_ID = 3;

    private ToolbarActivity mainActivity;

    private DatabaseHelper dh;
    private Dao<Person, Integer> personDao;
    private Dao<PersonEvent, Integer> personEventDao;

    private Person user;
    private Event event;

    private List<Person> personList;
    /**
     * Counts completed server refreshes; the database task compares it to its starting value to
     * detect a newer list.
     */
    private int refreshCount;
    private View layoutNoFavorite;
    private NetworkingFavoriteAdapter adapter;
    private RecyclerView peopleRecyclerView;
    private RecyclerRefreshLayout mPullToRefreshLayout;

    private GlobalContents globalContents;

    public void setTagFilter(List<Tag> tagFilter) {
        if (adapter != null) {
            adapter.setTagFilter(tagFilter, mainActivity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalContents = GlobalContents.getGlobalContents(getActivity());
        dh = ContentHelper.getDbHelper(getActivity());
        this.event = globalContents.getCurrentEvent();
        this.user = globalContents.getAuthenticatedUser();
        mainActivity = (ToolbarActivity) getActivity();

        // The DAOs are fetched once here, before onResume's query uses them; on failure they stay
        // null and the query fails.
        try {
            personEventDao = dh.getPersonEventDao();
            personDao = dh.getPersonDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

        // Reads favorites on a background thread. onPostExecute stores the result on the main
        // thread, and shows it only if the view, and so the adapter, exists.
        new AsyncTask<String, String, String>() {
            // Captures the count when the task starts. Example: starting at 2, a server reply
            // during the query raises it to 3, so the older database result is dropped and the
            // server list stays.
            private final int startedAt = refreshCount;
            private List<Person> result;
            @Override
            protected String doInBackground(String... params) {
                try {
                    QueryBuilder<Person, Integer> qb = personDao.queryBuilder();
                    // Only people that are both favorite and downloaded, sorted by name A to Z.
                    qb.where()
                            .eq("favorite", true)
                            .and()
                            .eq("downloaded", true);

                    qb.orderBy("name", true);

                    PreparedQuery<Person> preparedQuery = qb.prepare();
                    result = personDao.query(preparedQuery);

                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (result != null && startedAt == refreshCount) personList = result;
                if (adapter != null) {
                    adapter.setDataList(personList);
                    if (personList == null || personList.size() <= 0) {
                        layoutNoFavorite.setVisibility(View.VISIBLE);
                    } else {
                        layoutNoFavorite.setVisibility(View.GONE);
                    }
                }
            }
        }.execute();

        // Shows any list held from before right away, without waiting for the background query.
        if (personList != null && personList.size() > 0 && adapter != null) {
            adapter.setDataList(personList);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the register in onResume; a second register without this would make EventBus
        // throw.
        EventBus.getDefault().unregister(this);
        if (mPullToRefreshLayout != null)
            mPullToRefreshLayout.setRefreshing(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_networking_people, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layoutNoFavorite = view.findViewById(R.id.layoutNoFavorite);

        peopleRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        mPullToRefreshLayout = (RecyclerRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
        RecyclerRefreshView.setRefreshViewForRecyclerView(mPullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);

        adapter = new NetworkingFavoriteAdapter(mainActivity);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(peopleRecyclerView.getContext());
        peopleRecyclerView.setItemAnimator(new DefaultItemAnimator());
        peopleRecyclerView.setLayoutManager(mLayoutManager);
        peopleRecyclerView.setAdapter(adapter);

        view.findViewById(R.id.buttonAddFavorite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NetworkingFragment) getParentFragment()).pager.setCurrentItem(1);
            }
        });

        // A null list means nothing has loaded yet and is treated as empty; a non-null list
        // survives view rebuilds and is shown at once.
        if (personList == null) {
            layoutNoFavorite.setVisibility(View.VISIBLE);
        } else {
            adapter.setDataList(personList);
            if (personList.size() > 0) {
                layoutNoFavorite.setVisibility(View.GONE);
            } else {
                layoutNoFavorite.setVisibility(View.VISIBLE);
            }
        }

        adapter.setOnClickListener(new NetworkingFavoriteAdapter.OnClickListener<NetworkingFavoriteAdapter.ViewHolder>() {
            @Override
            public void onItemClick(View view, NetworkingFavoriteAdapter.ViewHolder viewHolder) {
                Person clickedPerson = viewHolder.data;
                // Tapping one's own entry opens ProfileActivity instead of PersonActivity and
                // leaves the current person unchanged.
                int selfPersonID = globalContents.getAuthenticatedUser().getPersonID();

                if (clickedPerson.getPersonID() != selfPersonID) {
                    globalContents.setCurrentPerson(clickedPerson);
                    Intent personIntent = new Intent(mainActivity, PersonActivity.class);
                    personIntent.putExtra("personID", clickedPerson.getPersonID());
                    mainActivity.startActivity(personIntent);
                    GlobalContents.slideTransitionBegin(mainActivity);
                } else {
                    Intent personIntent = new Intent(mainActivity, ProfileActivity.class);
                    mainActivity.startActivity(personIntent);
                    GlobalContents.slideTransitionBegin(mainActivity);
                }
            }

            @Override
            public void onStarClick(View view, NetworkingFavoriteAdapter.ViewHolder viewHolder) {
                Person person = viewHolder.data;
                // Unfavoriting saves locally, then removes the person from both the adapter and
                // personList so the two stay in step.
                person.setFavorite(false, user, event);
                person.saveToBD(getActivity());
                adapter.removeFromDataList(person);
                personList.remove(person);
                if (personList.size() == 0) layoutNoFavorite.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onRefresh() {
        // The three null arguments are passed as they stand; the reply comes back tagged with
        // CLASS_ID.
        EventBus.getDefault().post(new PersonService.LoadDownloadedPeopleListEvent(user, event, null, null, null, CLASS_ID));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPeopleList(PersonService.PeopleListEvent peopleListEvent) {
        if (peopleListEvent.source != CLASS_ID) return;

        if (peopleListEvent.response.body() == null) {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        } else {
            // Bumped before personList is replaced so any database task still running will not
            // overwrite this newer list.
            refreshCount++;
            personList = new ArrayList<>();
            // The reply holds all downloaded people; only favorites are kept for display.
            for (Person person : peopleListEvent.response.body())
                if (person.isFavorite()) personList.add(person);

            if (personList.size() > 0) {
                layoutNoFavorite.setVisibility(View.GONE);
            } else {
                layoutNoFavorite.setVisibility(View.VISIBLE);
            }

            adapter.setDataList(personList);
        }
        mPullToRefreshLayout.setRefreshing(false);

        // The whole reply, not just the favorites, is passed on for saving, along with the
        // application context, after the spinner stops.
        EventBus.getDefault().post(new PersonService.PeopleListSaveEvent(peopleListEvent.response.body(), user, event, getActivity().getApplicationContext()));
    }

    @Override
    public RecyclerView getRecyclerView() {
        return peopleRecyclerView;
    }
}
