/*
 * Shows the current event's people ranking as a tappable list with pull-to-refresh, filled through
 * an EventBus round trip. onRefresh posts a load request carrying the user and event read in
 * onResume. The reply arrives in onLoadPeopleRankingList on the main thread, where the "ranking"
 * array of the first response item becomes the adapter's rows. The fragment is registered on the
 * bus only between onResume and onPause, so replies that come while it is paused are not delivered
 * here. Tapping a row opens that person's screen, and reselecting the tab scrolls back to the top.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.PeopleRankingAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.DividerItemDecoration;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PeopleRankingFragment extends InEventFragment implements SwipeRefreshLayout.OnRefreshListener, InEventTab {

    // Content
    private Person user;
    /**
     * Together with user, read from GlobalContents on every resume and sent with each load
     * request.
     */
    private Event event;

    private PeopleRankingAdapter adapter;

    // Views
    private RecyclerView recyclerView;
    /**
     * The app's own SwipeRefreshLayout subclass, which is given the list as its scroll view in
     * onViewCreated.
     */
    private com.dalmeria.inevent.helper.SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration must be in place before the reply is posted, or onLoadPeopleRankingList is
        // not called; onPause undoes it so the bus stops delivering to a paused fragment.
        EventBus.getDefault().register(this);

        final GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());

        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_people_ranking, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        // These four views only receive fixed string resources below; the ranking itself is shown
        // in recyclerView.
        TextView bigImageView = (TextView) view.findViewById(R.id.imageBig);
        TextView smallImageView = (TextView) view.findViewById(R.id.imageSmall);
        TextView titleView = (TextView) view.findViewById(R.id.textTitle);
        TextView messageView = (TextView) view.findViewById(R.id.textMessage);

        swipeRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);

        bigImageView.setText(R.string.md_insert_chart);
        smallImageView.setText(R.string.md_person);
        titleView.setText(R.string.text_no_content_speakers_title);
        messageView.setText(R.string.text_no_content_speakers_message);

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setScrollView(recyclerView);
        GlobalContents.setSwipeRefreshColors(swipeRefreshLayout);

        adapter = new PeopleRankingAdapter(getActivity());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1, R.drawable.divider));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        // The first load runs 250 ms later, not at once: onRefresh sends user and event, which
        // onResume assigns, and the reply is only received after onResume has registered the
        // fragment on the bus.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onRefresh();
            }
        }, 250);

        adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<PeopleRankingAdapter.ViewHolder>() {
            @Override
            public void onItemClick(View view, PeopleRankingAdapter.ViewHolder viewHolder) {
                // Each row's data wraps the raw JSON object of one ranking entry, and its
                // "personID" field picks the profile to open.
                final int personID = viewHolder.data.self.get("personID").getAsInt();

                // Avoid going to the same person
                if (GlobalContents.getGlobalContents(getActivity()).getAuthenticatedUser().getPersonID() == personID)
                    return;

                Intent intent = new Intent(getActivity(), PersonActivity.class);
                // PersonActivity receives the ID as an int extra under the key "personID".
                intent.putExtra("personID", personID);
                getActivity().startActivity(intent);
                GlobalContents.slideTransitionBegin(getActivity());
            }
        });

        ToolbarActivity mainActivity = (ToolbarActivity) getActivity();
        // Sets the toolbar title for the ranking tab; the cast above requires the host activity to
        // be a ToolbarActivity.
        EventActivity.screenTabTitle(GlobalContents.getTool(mainActivity), Tab.Type.RANKING, mainActivity);
    }

    @Override
    public void onRefresh() {
        // The spinner is shown for manual pulls and for the delayed first load alike, and
        // onLoadPeopleRankingList turns it off whatever the outcome.
        swipeRefreshLayout.setRefreshing(true);
        // The result comes back as a PersonService.PeopleRankingListEvent, handled by the
        // subscriber below.
        EventBus.getDefault().post(new PersonService.LoadPeopleRankingListEvent(user, event, "peopleRanking"));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPeopleRankingList(final PersonService.PeopleRankingListEvent event) {
        // A null body is treated as a network error and only shows a snackbar, leaving the
        // previous rows in place.
        if (event.response.body() != null) {

            // Only the first element of the response body is read; its "ranking" array holds one
            // JSON object per person, in the order the adapter shows them.
            JsonArray peopleJsonArray = event.response.body().get(0).self.getAsJsonArray("ranking");
            List<JsonResponse> peopleList = new ArrayList<>();

            for (int i = 0; i < peopleJsonArray.size(); i++) {
                peopleList.add(new JsonResponse(peopleJsonArray.get(i).getAsJsonObject()));
            }

            // Replaces the whole row list, so an empty "ranking" array gives an empty list.
            adapter.setDataList(peopleList);

        } else {
            SnackbarHelper.make(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_network_error);
        }

        // Covers a reply that arrives before onViewCreated has bound the layout.
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public Tab.Type getType() {
        // Lets the tab host identify this fragment as the ranking tab.
        return Tab.Type.RANKING;
    }

    @Override
    public void onTabReSelect() {
        if (recyclerView != null) {
            // Runs when the already selected tab is tapped again; the null check covers a tap
            // before the view exists.
            recyclerView.smoothScrollToPosition(0);
        }
    }
}
