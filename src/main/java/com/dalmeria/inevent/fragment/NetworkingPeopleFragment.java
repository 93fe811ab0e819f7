/*
 * Shows the current event's people in a paged list, first from the local database and then from
 * service replies that arrive over the default EventBus. onResume registers for bus events and
 * loads up to 25 cached people in the background. onViewCreated builds the adapter and may
 * schedule a refresh. onRefresh and the endless-scroll listener post load requests tagged with
 * CLASS_ID, and onPeopleList, onPersonErrorEvent or notEnrolledToEvent answer them. The page
 * counter offset and the flag apiLock are shared by all these paths: apiLock stays set from a
 * request until a reply clears it, so only one page request is pending at a time.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.LodgingActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.NetworkingPeopleAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.EndlessRecyclerViewScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.NetworkingFragmentInterface;
import com.dalmeria.inevent.service.PersonService;
import com.google.gson.JsonArray;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetworkingPeopleFragment extends Fragment implements  RecyclerRefreshLayout.OnRefreshListener, NetworkingFragmentInterface {
  /**
   * Sent with every request so that onPeopleList can drop lists posted for other sources.
   */
  public final static int CLASS_ID = 2;
  private final static int PAGE_SIZE = 25;

  private DatabaseHelper dh;
  private Person user;
  private Event event;
  private OnPersonSelectedListener onPersonSelectedListener;
  private NetworkingPeopleAdapter adapter;
  private LinearLayoutManager layoutManager;
  private GlobalContents globalContents;

  private List<Person> personList = null;
  private String query = null;
  /**
   * Counts pages, not items: requests send offset * PAGE_SIZE, so page 2 starts at item 50.
   */
  private int offset = 0;

  /**
   * Set when a request is posted and cleared by each of the three reply handlers.
   */
  private boolean apiLock = false;
  private boolean simplified = false;
  private boolean forLodging = false;
  private ToolbarActivity mainActivity;

  private RecyclerView peopleRecyclerView;
  private RecyclerRefreshLayout mPullToRefreshLayout;

  /**
   * Does nothing until onViewCreated has made the adapter. The query becomes a JSON array of the
   * first word of each tag name, so tags "Data Science" and "Design" give ["Data","Design"]. A
   * null or empty filter clears the query. Either way the list reloads from page 0.
   */
  public void setTagFilter(List<Tag> tagFilter) {
    if (adapter != null) {
      adapter.setTagFilter(tagFilter, mainActivity);

      if (tagFilter != null && tagFilter.size() != 0) {
        JsonArray newQuery = new JsonArray();
        for (Tag t : tagFilter) {
          // split drops trailing empty strings, so a name made only of spaces yields an empty
          // array and is skipped.
          String[] str = t.getName().split(" ");
          if (str.length > 0)
            newQuery.add(str[0]);
        }

        query = newQuery.toString();

        onRefresh();
      } else {
        query = null;
        onRefresh();
      }
    }
  }

  /**
   * The flags go into the arguments so they survive recreation of the fragment; onCreate reads
   * them back.
   */
  public static NetworkingPeopleFragment instantiate(boolean simplified, boolean forLodging) {
    Bundle bundle = new Bundle();
    bundle.putBoolean("simplified", simplified);
    bundle.putBoolean("forLodging", forLodging);

    NetworkingPeopleFragment fragment = new NetworkingPeopleFragment();

    fragment.setArguments(bundle);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    globalContents = GlobalContents.getGlobalContents(getActivity());
    dh = ContentHelper.getDbHelper(getActivity());
    event = globalContents.getCurrentEvent();
    user = globalContents.getAuthenticatedUser();
    // The host must be a ToolbarActivity, or this cast throws.
    mainActivity = (ToolbarActivity) getActivity();

    if (getArguments() != null) {
      simplified = getArguments().getBoolean("simplified", false);
      forLodging = getArguments().getBoolean("forLodging");
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Registering here and unregistering in onPause means bus replies reach this fragment only
    // while it is resumed.
    EventBusHelper.register(EventBus.getDefault(), this);

    // The cache is read only when nothing is loaded yet; otherwise only the scroll listener is
    // attached again.
    if (personList == null || personList.size() == 0) {
      new AsyncTask<String, String, String>() {
        @Override
        protected String doInBackground(String... params) {
          try {
            // Runs off the main thread. A SQL failure is only printed, and whatever getPeople then
            // returns is used.
            event.populatePeople(dh, true);
          } catch (SQLException e) {
            e.printStackTrace();
          }

          personList = event.getPeople();

          if (personList == null)
            personList = new ArrayList<Person>();

          // Keeps the first page only, so the paging arithmetic starts from a full page: 60 cached
          // people show as 25.
          if (personList.size() > PAGE_SIZE) {
            personList = personList.subList(0, PAGE_SIZE);
          }

          return null;
        }

        protected void onPostExecute(String s) {
          super.onPostExecute(s);

          // The adapter is null if the view does not exist yet; onViewCreated then hands
          // personList to the adapter itself.
          if (adapter != null) {
            adapter.setDataList(personList);

            setupEndlessScroll();
          }
        }
      }.execute();
    } else if (adapter != null) {
      setupEndlessScroll();
    }
  }

  @Override
  public void onPause() {
    EventBusHelper.unregister(EventBus.getDefault(), this);

    if (mPullToRefreshLayout != null) {
      mPullToRefreshLayout.setRefreshing(false);
    }

    if (adapter != null) {
      adapter.clear();
      adapter.notifyDataSetChanged();
    }

    super.onPause();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_networking_people, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    peopleRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
    mPullToRefreshLayout = (RecyclerRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);

    RecyclerRefreshView.setRefreshViewForRecyclerView(mPullToRefreshLayout);

    mPullToRefreshLayout.setOnRefreshListener(this);

    adapter = new NetworkingPeopleAdapter(mainActivity, simplified);
    layoutManager = new LinearLayoutManager(peopleRecyclerView.getContext());

    peopleRecyclerView.setItemAnimator(new DefaultItemAnimator());
    peopleRecyclerView.setLayoutManager(layoutManager);
    peopleRecyclerView.setAdapter(adapter);

    if (personList != null)
      adapter.setDataList(personList);

    // A refresh is scheduled when there is less than a full page, or in lodging mode, and
    // UpdateManager says "networking/people" is due, or in lodging mode. Lodging mode therefore
    // always refreshes, while a full page of 25 skips the refresh.
    if (
      (personList == null || personList.size() < PAGE_SIZE || forLodging) && (
        UpdateManager.shouldUpdate("networking/people", mainActivity)
          || forLodging
      )
      ) {
      Handler handler = new Handler();

      // Runs onRefresh 250 ms after the view is created.
      handler.postDelayed(new Runnable() {
        public void run() {
          onRefresh();
        }
      }, 250);
    }

    adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<NetworkingPeopleAdapter.ViewHolder>() {
      @Override
      public void onItemClick(View v, NetworkingPeopleAdapter.ViewHolder holder) {
        // The order matters: a set listener takes every click; the user's own row is ignored;
        // lodging mode inside a LodgingActivity opens room selection; anything else opens the
        // person screen.
        final Person data = holder.data;

        if (onPersonSelectedListener != null) {
          onPersonSelectedListener.onPersonSelected(data);
          return;
        }

        int userId = globalContents.getAuthenticatedUser().getPersonID();

        if (data.getPersonID() == userId)
          return;

        if (!forLodging || !(mainActivity instanceof LodgingActivity)) {
          // The person is stored globally before the screen starts, and the ID is also passed as
          // an extra.
          globalContents.setCurrentPerson(data);
          Intent i = new Intent(mainActivity, PersonActivity.class);

          i.putExtra("personID", data.getPersonID());

          mainActivity.startActivity(i);
          GlobalContents.slideTransitionBegin(mainActivity);
        } else
          ((LodgingActivity) mainActivity).loadSelectionRoomForPerson(data);
      }
    });
  }

  @Override
  public void onRefresh() {
    // With a request pending, the spinner a pull has just shown is hidden and the new request is
    // dropped.
    if (apiLock) {
      mPullToRefreshLayout.setRefreshing(false);
      return;
    }

    mPullToRefreshLayout.setRefreshing(true);

    // Resetting to page 0 makes the reply replace the list instead of appending to it.
    offset = 0;
    apiLock = true;

    EventBus.getDefault().post(
      new PersonService.LoadDownloadedPeopleListEvent(user, event, query, PAGE_SIZE, offset * PAGE_SIZE, CLASS_ID)
    );
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void notEnrolledToEvent(InEvent.InEventerNotEnrolled e) {
    ToastHelper.make(getString(R.string.not_enrolled_at_this_event), getActivity());

    mPullToRefreshLayout.setRefreshing(false);

    apiLock = false;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onPeopleList(PersonService.PeopleListEvent event) {
    if (event.source != CLASS_ID)
      return;

    // A null body is handled like a network failure and falls back to the cache.
    if (event.response.body() == null) {
      continueLoadWithoutConnection();
    } else {
      // personList now holds only this page, not the whole list on screen.
      personList = event.response.body();

      if (offset == 0)
        adapter.setDataList(personList);
      else {
        // Appends and announces only the new rows: with 25 shown and 25 received, positions 25 to
        // 49 are inserted.
        int currentItemCount = adapter.getItemCount();

        adapter.appendToDataList(personList);
        adapter.notifyItemRangeInserted(currentItemCount, personList.size());
      }

      // Hands the received page to another subscriber with a PeopleListSaveEvent.
      EventBus.getDefault().post(
        new PersonService.PeopleListSaveEvent(event.response.body(), user, NetworkingPeopleFragment.this.event, getActivity().getApplicationContext())
      );
    }

    mPullToRefreshLayout.setRefreshing(false);
    apiLock = false;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onPersonErrorEvent(PersonService.PersonErrorEvent event) {
    // Both failure handlers clear the spinner and the lock, so scrolling or pulling can retry.
    continueLoadWithoutConnection();
    mPullToRefreshLayout.setRefreshing(false);
    apiLock = false;
  }

  /**
   * On page 0 the list on screen is kept and only a snackbar is shown. On later pages the matching
   * slice of the cache is appended. Page 2 takes items 50..74, or fewer when the cache ends sooner,
   * and only when the cache holds more than 50 people.
   */
  public void continueLoadWithoutConnection() {
    if (offset == 0) {
      SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
    } else {
      // Reads the full cached list again, since personList may hold only the last page.
      personList = event.getPeople();

      if (personList != null && personList.size() > offset * PAGE_SIZE) {
        personList = personList.subList(offset * PAGE_SIZE, Math.min(personList.size(), (offset + 1) * PAGE_SIZE));

        int currentItemCount = adapter.getItemCount();

        adapter.appendToDataList(personList);
        adapter.notifyItemRangeInserted(currentItemCount, personList.size());
      } else {
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
      }
    }
  }

  // Requests the next page of people when the list is scrolled to its end
  public void setupEndlessScroll() {
    if (peopleRecyclerView == null)
      return;

    // Clearing first stops repeated onResume calls from stacking listeners that would each request
    // pages.
    peopleRecyclerView.clearOnScrollListeners();

    peopleRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
      @Override
      public void onLoadMore(int page, int totalItemsCount) {
        // A total that is a multiple of 25 means the last page was full. At 50 items, ++offset
        // turns 1 into 2 and requests from item 50. At 43 items the end is assumed and nothing is
        // sent.
        if (!apiLock && totalItemsCount % PAGE_SIZE == 0 && mPullToRefreshLayout != null) {
          EventBus.getDefault().post(
            new PersonService.LoadDownloadedPeopleListEvent(user, event, query, PAGE_SIZE, ++offset * PAGE_SIZE, CLASS_ID)
          );

          apiLock = true;
          mPullToRefreshLayout.setRefreshing(true);
        }
      }
    });
  }

  @Override
  public RecyclerView getRecyclerView() {
    return peopleRecyclerView;
  }

  /**
   * When a listener is set, row clicks go to it instead of opening screens.
   */
  public interface OnPersonSelectedListener {
    void onPersonSelected(Person p);

  }

  public OnPersonSelectedListener getOnPersonSelectedListener() {
    return onPersonSelectedListener;
  }

  public void setOnPersonSelectedListener(OnPersonSelectedListener onPersonSelectedListener) {
    this.onPersonSelectedListener = onPersonSelectedListener;
  }
}
