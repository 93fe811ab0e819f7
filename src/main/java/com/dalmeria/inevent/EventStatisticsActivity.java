/*
 * Shows event and activity statistics as name/count rows in a pull-to-refresh list. Loading is
 * asynchronous over EventBus: onRefresh posts a StatsEvent with the user's token and the current
 * event ID, and the answer arrives on the main thread as LoadedStatsEvent or
 * LoadedStatsErrorEvent. The subscription lasts only from onResume to onPause. Each resume
 * rebuilds the adapter and starts a fresh load.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.adapter.EventStatisticsAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.CheckInOutService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventStatisticsActivity extends ToolbarActivity
        implements RecyclerRefreshLayout.OnRefreshListener {

    /**
     * Both are re-read from GlobalContents on every resume and supply the token and event ID for
     * each request.
     */
    private Person user;
    private Event event;

    private RecyclerView recyclerView;
    private RecyclerRefreshLayout pullToRefreshLayout;
    private EventStatisticsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_statistics);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        pullToRefreshLayout = (RecyclerRefreshLayout) findViewById(R.id.pullToRefreshLayout);
        RecyclerRefreshView.setRefreshViewForRecyclerView(pullToRefreshLayout);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        pullToRefreshLayout.setOnRefreshListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.EventStatistics);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();

        // A new empty adapter on every resume drops the rows shown before, until the reload
        // answers.
        adapter = new EventStatisticsAdapter();
        recyclerView.setAdapter(adapter);

        // The first load is posted to run 150 ms after resume rather than inline.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onRefresh();
            }
        }, 150);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override
    public void onRefresh() {
        pullToRefreshLayout.setRefreshing(true);
        // The request is only posted, not awaited; the spinner keeps running until one of the two
        // subscribers below stops it.
        EventBus.getDefault().post(new CheckInOutService.StatsEvent(user.getTokenID(), event.getEventID()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshed(CheckInOutService.LoadedStatsEvent event) {
        pullToRefreshLayout.setRefreshing(false);

        ArrayList<EventStatisticsAdapter.Data> dataList = new ArrayList<>();
        if (event.jsonResponse != null) {
            JsonObject data = event.jsonResponse.self;
            JsonArray eventData = data.getAsJsonArray("event");
            JsonArray activityData = data.getAsJsonArray("activity");
            mountInfoArray(dataList, eventData);
            mountInfoArray(dataList, activityData);
            adapter.setDataList(dataList);
        } else {
            SnackbarHelper.make(recyclerView, R.string.snackbar_text_network_error);
        }
    }

    /**
     * Appends to dataList; a null or empty array adds nothing. Each element must be an object with
     * "name" and "count", and count is kept as a string.
     */
    private void mountInfoArray(List<EventStatisticsAdapter.Data> dataList, JsonArray dataArray) {
        if (!(dataArray == null || dataArray.size() <= 0)) {
            for (int i = 0; i < dataArray.size(); i++) {
                JsonObject object = dataArray.get(i).getAsJsonObject();
                dataList.add(new EventStatisticsAdapter.Data(
                        object.get("name").getAsString(),
                        object.get("count").getAsString()
                ));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshedError(CheckInOutService.LoadedStatsErrorEvent event) {
        pullToRefreshLayout.setRefreshing(false);
        SnackbarHelper.make(recyclerView, R.string.snackbar_text_network_error);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
