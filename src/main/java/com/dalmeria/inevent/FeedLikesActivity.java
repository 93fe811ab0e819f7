/*
 * Lists the people who liked one feed post and lets the user open each person's profile or a chat
 * with them. The feed id comes from the intent or saved state and the Feed row is loaded from the
 * local database; the activity finishes when either is missing. While resumed it is registered
 * with EventBus and posts FeedService.GetFeedEvent; FeedService answers with a FeedEvent whose
 * people-likes JSON string is parsed into the adapter's list, or with an error event that shows a
 * network snackbar. Pull-to-refresh and every resume repeat the request.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.adapter.FeedLikeAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.service.FeedService;
import com.dalmeria.view.DividerItemDecoration;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FeedLikesActivity extends ToolbarActivity implements RecyclerRefreshLayout.OnRefreshListener{

    private GlobalContents globalContents;
    private Tool tool;

    private Feed feed;
    private FeedLikeAdapter adapter;
    private RecyclerView listLikes;
    private RecyclerRefreshLayout pullToRefreshLayout;
    private Person user;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracking = Tracking.getInstance(this);
        setContentView(R.layout.activity_feed_likes);
        // With no saved state, a missing intent id ends the activity; when saved state exists, its
        // feedID replaces the intent value.
        int feedID = getIntent().getIntExtra("feedID", -1);
        if (feedID == -1 && savedInstanceState == null) {
            finish();
            return;
        }
        if (savedInstanceState != null) {
            feedID = savedInstanceState.getInt("feedID", -1);
            if (feedID == -1) {
                finish();
                return;
            }
        }
        try {
            // Matches on the "feedId" column; no row or a database error ends the activity before
            // any view setup.
            feed = ContentHelper.getDbHelper(this).getFeedDao().queryBuilder().where().eq("feedId", feedID).queryForFirst();
            if (feed == null) { finish(); return; }
        } catch (SQLException e) {
            finish();
            return;
        }
        globalContents = GlobalContents.getGlobalContents(this);
        tool = GlobalContents.getTool(this);
        user = globalContents.getAuthenticatedUser();
        pullToRefreshLayout = findViewById(R.id.pullToRefreshLayout);
        RecyclerRefreshView.setRefreshViewForRecyclerView(pullToRefreshLayout);
        listLikes = findViewById(R.id.listLikes);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        listLikes.setLayoutManager(layoutManager);
        listLikes.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL, R.drawable.divider));
        listLikes.setItemAnimator(new DefaultItemAnimator());
        pullToRefreshLayout.setOnRefreshListener(this);
        getSupportActionBar().setTitle(R.string.LectureLikes);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The screen hit is recorded only when both a signed-in user and a current event exist.
        if (user != null) if (globalContents.getCurrentEvent() != null)
            tracking.track(new Tracking.Data(globalContents.getCurrentEvent().getEventID(), "screen/feed/likes", user.getPersonID(), new Date().getTime()));
        // Must run after listLikes is found, because createAdapter attaches the adapter to it.
        createAdapter();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the id so a recreated activity reloads the same feed.
        outState.putInt("feedID", feed.getFeedID());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration spans onResume to onPause, so feed replies are delivered only while the
        // screen is visible; each resume reloads the list.
        EventBusHelper.register(EventBus.getDefault(), this);
        globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        if (listLikes == null) listLikes = findViewById(R.id.listLikes);
        refresh(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void feedLikesLoaded(final FeedService.FeedEvent eventLoaded) {
        // The refresh spinner stops on any reply, whether or not it carries a body.
        if (pullToRefreshLayout != null) pullToRefreshLayout.setRefreshing(false);

        if (eventLoaded.response.body() != null){
            try {
                JsonParser parser = new JsonParser();
                // getPeopleLikes holds a JSON array string; every element must be an object, and
                // any parse failure leaves the list empty instead of showing stale rows. A null
                // body shows the network snackbar.
                JsonArray array = parser.parse(eventLoaded.response.body().getPeopleLikes()).getAsJsonArray();
                List<JsonObject> people = new ArrayList<>();
                for (JsonElement likeObject : array) people.add(likeObject.getAsJsonObject());
                adapter.setDataList(people);
            } catch (Exception e) { adapter.setDataList(new ArrayList<JsonObject>()); }
        }
        else { SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error); }
    }

    public void createAdapter(){
        adapter = new FeedLikeAdapter(this);
        adapter.setAdapterClickListener(new FeedLikeAdapter.OnClickListener() {
            @Override
            public void onPersonClick(JsonObject person) {
                Intent personIntent = new Intent(FeedLikesActivity.this, PersonActivity.class);
                // Each like entry needs an integer "personID", which is passed to the opened
                // screen.
                personIntent.putExtra("personID", person.get("personID").getAsInt());
                startActivity(personIntent);
                GlobalContents.slideTransitionBegin(FeedLikesActivity.this);
                // Tracked only when the current event and the signed-in user are both set.
                if (user != null && globalContents.getCurrentEvent() != null)
                    tracking.track(new Tracking.Data(globalContents.getCurrentEvent().getEventID(), "action/person", user.getPersonID(), new Date().getTime()));

            }

            @Override
            public void onChatClick(JsonObject person) {
                Intent personIntent = new Intent(FeedLikesActivity.this, ChatActivity.class);
                personIntent.putExtra("personID", person.get("personID").getAsInt());
                startActivity(personIntent);
                GlobalContents.slideTransitionBegin(FeedLikesActivity.this);
                if (user != null && globalContents.getCurrentEvent() != null)
                    tracking.track(new Tracking.Data(globalContents.getCurrentEvent().getEventID(), "action/person/message", user.getPersonID(), new Date().getTime()));

            }
        });
        listLikes.setAdapter(adapter);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void feedLikesError(final FeedService.FeedErrorEvent errorLoaded){ SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);}

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBasicFeedNetworkError(final FeedService.BasicFeedNetworkError eventLoaded){SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);}

    @Override
    public void onRefresh() {refresh(true);}

    public void refresh(boolean isPull){
        // The spinner is shown only when requestFeedLoad will actually post, since both need a
        // user and a feed.
        if (isPull) pullToRefreshLayout.setRefreshing(user != null && feed != null);
        requestFeedLoad();
    }

    public void requestFeedLoad(){
        if (user == null || feed == null) return;
        EventBus.getDefault().post(new FeedService.GetFeedEvent(user, feed));
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // The slide transition is applied after the activity starts finishing.
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
