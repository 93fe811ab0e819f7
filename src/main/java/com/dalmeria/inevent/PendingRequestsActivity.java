/*
 * Shows how many queued requests each module has sent and still has pending, with a toolbar action
 * that forces an upload. Each onResume posts a LoadReportEvent. Its subscriber runs on a
 * background thread, groups the pendingRequest table by module and sent state, merges the rows
 * into one Report per module, and posts a ReportsLoadedEvent. That event is handled on the main
 * thread, which fills the RecyclerView with a new PendingRequestAdapter. Both events go through
 * the default EventBus, and this activity is registered only between onResume and onPause.
 */
package com.dalmeria.inevent;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.adapter.PendingRequestAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.offlinesync.UploadIntentHelper;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PendingRequestsActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_requests);

        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registration must come before the post below, or this instance would not receive its own
        // LoadReportEvent.
        EventBusHelper.register(EventBus.getDefault(), this);

        EventBus.getDefault().post(new LoadReportEvent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.pending_requests, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        switch (id) {
            case R.id.sync:
                // The toast appears as soon as the upload is requested; the report list is not
                // refreshed until the next onResume.
                ToastHelper.make(this.getString(R.string.pending_requests_initializing), this);

                AlarmManager alarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
                UploadIntentHelper uploadIntentHelper = new UploadIntentHelper(alarm, this.getApplicationContext());
                // UploadIntentHelper gets the alarm service and the application context, so it
                // does not hold on to this activity.
                uploadIntentHelper.forceUpload();

                return true;
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        // Unregistering before super stops a ReportsLoadedEvent that arrives after pause from
        // touching this activity's views.
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    /**
     * ASYNC runs the database query on a bus worker thread, keeping it off the main thread; an
     * SQLException is thrown to EventBus and no ReportsLoadedEvent is posted.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadReportEvent(LoadReportEvent event) throws SQLException {
        // Returns one row per module and sent state, with that group's row count in the third
        // column.
        String query = "select module, sended, count(0) from pendingRequest group by module, sended";

        GenericRawResults<Report> raw = ContentHelper.getDbHelper(this.getApplicationContext()).getPendingRequestDao()
                .queryRaw(query, new RawRowMapper<Report>() {
            @Override
            public Report mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
                String module = resultColumns[0];
                // Only the text "1" counts as sent; any other value, including null, is treated as
                // pending.
                boolean sended = "1".equals(resultColumns[1]);

                Long count = null;

                try {
                    // If the count is not a number, it stays null and the report shows no figure
                    // for that state.
                    count = Long.parseLong(resultColumns[2]);
                } catch (NumberFormatException e) {
                }

                // Each row fills only one of the two totals; the other stays null until rows are
                // merged below.
                return sended ? new Report(module, count, null) : new Report(module, null, count);
            }
        });

        List<Report> reports = raw.getResults();

        Map<String, Report> map = new HashMap<>();

        if (reports != null) {
            for (Report report : reports) {
                // Example: rows (checkin, 0, 3) and (checkin, 1, 5) first store Report(checkin,
                // null, 3); the second row's sync total then fills the empty slot, giving
                // Report(checkin, 5, 3).
                Report aggregator = map.get(report.module);

                if (aggregator != null) {
                    if (aggregator.totalPending == null && report.totalPending != null) {
                        aggregator.totalPending = report.totalPending;
                    } else if (aggregator.totalSync == null && report.totalSync != null) {
                        aggregator.totalSync = report.totalSync;
                    }

                    continue;
                }

                map.put(report.module, report);
            }
        }

        // Map order is not defined, so modules may appear in any order in the list.
        EventBus.getDefault().post(new ReportsLoadedEvent(new ArrayList<>(map.values())));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReportsLoadedEvent(ReportsLoadedEvent event) {
        List<Report> reports = event.reports;

        // A new adapter is built on every load, which replaces the whole list.
        PendingRequestAdapter adapter = new PendingRequestAdapter();
        adapter.setDataList(reports);

        RecyclerView recycler = (RecyclerView) this.findViewById(R.id.recyclerView);

        // The null check skips binding if the layout has no recyclerView view.
        if (recycler != null) {
            recycler.setAdapter(adapter);
            recycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            recycler.setItemAnimator(new DefaultItemAnimator());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(PendingRequestsActivity.this);
    }

    /**
     * Empty marker event that triggers the background report query.
     */
    private static class LoadReportEvent {

    }

    /**
     * Carries the merged reports from the worker thread to the main-thread handler.
     */
    private static class ReportsLoadedEvent {
        private final List<Report> reports;

        public ReportsLoadedEvent(List<Report> reports) {
            this.reports = reports;
        }
    }

    /**
     * Row model for one module; either total is null when the query returned no rows for that
     * state.
     */
    public static class Report {

        private String module;

        private Long totalSync;
        private Long totalPending;

        public Report(String module, Long totalSync, Long totalPending) {
            this.module = module;
            this.totalSync = totalSync;
            this.totalPending = totalPending;
        }

        public String getModule() {
            return module;
        }

        public void setModule(String module) {
            this.module = module;
        }

        public Long getTotalSync() {
            return totalSync;
        }

        public void setTotalSync(Long totalSync) {
            this.totalSync = totalSync;
        }

        public Long getTotalPending() {
            return totalPending;
        }

        public void setTotalPending(Long totalPending) {
            this.totalPending = totalPending;
        }
    }
}
