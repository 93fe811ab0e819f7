/*
 * Shows the people of the current event from the local database in a check-in list, and lets staff
 * tap a person to mark them present. The list is reloaded on every onResume by an AsyncTask. It
 * fills the event's people from the database in the background and hands them to the adapter on
 * the main thread. The click handler reads globalContents, which onResume assigns before any tap
 * can arrive.
 */
package com.dalmeria.inevent;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.dalmeria.inevent.adapter.CheckInAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.view.DividerItemDecoration;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CheckInListActivity extends ToolbarActivity {

    private RecyclerView recyclerView;
    private CheckInAdapter checkInAdapter;
    private GlobalContents globalContents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_check_in);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);


        checkInAdapter = new CheckInAdapter(this);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1, R.drawable.divider));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(checkInAdapter);
        checkInAdapter.setOnClickListener(new CheckInAdapter.OnClickListener() {
            @Override
            public void onCheckInClick(View view, CheckInAdapter.ViewHolder viewHolder, final int pos) {
                // People already present are ignored. Otherwise the row shows the confirmed state
                // immediately, and the person is marked present for the authenticated user and the
                // current event.
                final Person person = checkInAdapter.getItem(pos);
                if (person.isPresent())
                    return;
                viewHolder.bullet.setBackgroundResource(R.drawable.button_checkin_filled);
                viewHolder.bullet.setText(R.string.md_check);
                viewHolder.status.setText(R.string.text_status_check_in_confirmed);
                person.setPresent(globalContents.getAuthenticatedUser(), globalContents.getCurrentEvent(), true, getApplicationContext());
                // We delay remove item from list
                Handler handler = new Handler(Looper.getMainLooper());
                // Removal waits 1500 ms so the confirmed row is seen before it leaves the list.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkInAdapter.removeFromDataList(person);
                    }
                }, 1500);
            }

            @Override
            public void onItemClick(View view, CheckInAdapter.ViewHolder viewHolder, int pos) {
            }
        });

        getSupportActionBar().setTitle(R.string.checkIn);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Assigned here rather than in onCreate; both the background load and the click handler
        // read it.
        globalContents = GlobalContents.getGlobalContents(this);

        // Runs on every resume, so the list is rebuilt from the database each time the screen
        // returns to the foreground.
        new AsyncTask<String, String, String>() {
            // Written in doInBackground and read in onPostExecute, which AsyncTask runs on the
            // main thread after the background step ends.
            private List<Person> dataList;
            private boolean loadFailed;

            @Override
            protected String doInBackground(String... params) {
                DatabaseHelper dbHelper = ContentHelper.getDbHelper(getApplicationContext());
                Event event = globalContents.getCurrentEvent();
                try {
                    // On SQLException, the stack trace is printed, the user is told and the
                    // adapter's list is left as it is.
                    event.populatePeople(dbHelper);
                } catch (SQLException e) {
                    e.printStackTrace();
                    loadFailed = true;
                }
                // This is read even after a failure, but onPostExecute returns before using it
                // when loadFailed is set.
                dataList = event.getPeople();



                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (loadFailed) {
                    ToastHelper.make(R.string.toastSomethingWentWrong, CheckInListActivity.this);
                    return;
                }
                // The adapter's whole list is replaced with the loaded people rather than merged
                // with what it held.
                if (checkInAdapter != null)
                    checkInAdapter.setDataList(dataList);
            }
        }.execute();


    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }
}
