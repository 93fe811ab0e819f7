/*
 * Shows the current event's gamification leaderboard as a pull-to-refresh list. The current event
 * and signed-in user are read once in onCreate. A leaderboard request is posted on the shared
 * EventBus when the view is built and again on each pull, and the success or error reply is
 * handled on the main thread. Replies reach the fragment only while it is registered, between
 * onResume and onStop. A successful reply hands a new list to the adapter and toggles the
 * empty-state panel, and every reply clears both the progress dialog and the refresh spinner.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.GamingPodiumAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.GamingService;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GamingPodiumFragment extends Fragment implements RecyclerRefreshLayout.OnRefreshListener{
    public static final String TAG = "GamingPodiumFragment";
    /**
     * Assigned in onViewCreated; both reply handlers call setRefreshing(false) on it without a
     * null check.
     */
    private RecyclerRefreshLayout pullToRefreshLayout;
    /**
     * Empty-state panel, shown when a successful reply yields no usable entries and hidden
     * otherwise; a failed reply leaves it as it was.
     */
    private View layoutNoContent;
    /**
     * event and user are captured once in onCreate and sent unchanged with every leaderboard
     * request, refreshes included.
     */
    private Event event;
    private com.dalmeria.inevent.content.Person user;
    /**
     * Blocking dialog shown only for the first load in onViewCreated; pull-to-refresh uses the
     * spinner instead. Handlers dismiss it only if it is still showing, so a second reply does no
     * harm.
     */
    private ProgressDialog progressDialogLoading;
    private GamingPodiumAdapter gamingPodiumAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        this.event = globalContents.getCurrentEvent();
        this.user = globalContents.getAuthenticatedUser();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gaming_podium, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        gamingPodiumAdapter = new GamingPodiumAdapter(getActivity());
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        this.pullToRefreshLayout = (RecyclerRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
        RecyclerRefreshView.setRefreshViewForRecyclerView(pullToRefreshLayout);
        this.pullToRefreshLayout.setOnRefreshListener(this);
        // Set LinearLayout as the layout manager for your list
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        layoutNoContent = view.findViewById(R.id.layoutNoContent);
        ImageView imgPlaceholder = (ImageView) view.findViewById(R.id.imagePlaceholder);
        TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
        TextView textMessage = (TextView) view.findViewById(R.id.textMessage);
        // The shared empty-state layout is relabelled here with the ranking image and texts, so
        // later code only has to toggle its visibility.
        imgPlaceholder.setBackgroundResource(R.drawable.ranking_empty);
        textTitle.setText(R.string.Ranking);
        textMessage.setText(R.string.text_empty_raking_gamification);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(gamingPodiumAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        if(getActivity() instanceof ToolbarActivity){
            ToolbarActivity toolbarActivity = (ToolbarActivity) getActivity();
            toolbarActivity.setSupportActionBar((Toolbar) view.findViewById(R.id.toolbar));
            if(toolbarActivity.getSupportActionBar() != null){
                toolbarActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbarActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }
        // Requests the gamification leaderboard
        EventBus.getDefault().post(new GamingService.LoadGamificationLeaderboard(user,event));
        // The dialog appears after the request is posted, and both reply handlers dismiss it
        // whether the request succeeds or fails.
        progressDialogLoading = new ProgressDialog(getContext());
        progressDialogLoading.setMessage(getString(R.string.progress_please_wait));
        progressDialogLoading.show();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGamificationLeaderboardLoaded(GamingService.GamificationLeaderboardLoaded e) {
        // Success needs a non-null event, HTTP 200 and a body; anything else, including a 200 with
        // no body, shows the network-error snackbar.
        if (e != null && e.response.code() == 200 && e.response.body() != null) {
            List<JsonResponse> jsonResponsePodiumList = e.response.body();
            List<GamingPodiumAdapter.Data> gamingPodiumData = new ArrayList<>();
            // Entries whose self is null are skipped, but the index i passed to Data is the
            // position in the full response, so positions can have gaps: for [A, B with null self,
            // C] the adapter receives A at 0 and C at 2.
            for(int i = 0; i < jsonResponsePodiumList.size(); i++){
                if(jsonResponsePodiumList.get(i).self != null){
                    JsonObject jsonObjectSelf = jsonResponsePodiumList.get(i).self.getAsJsonObject();
                    // A missing name, image or headline becomes an empty string, but missing
                    // points become null rather than 0, so Data can carry a null Long.
                    String name = jsonObjectSelf.has("name") ? jsonObjectSelf.get("name").getAsString() : "";
                    Long points = jsonObjectSelf.has("points") ? jsonObjectSelf.get("points").getAsLong(): null;
                    String image = jsonObjectSelf.has("image") ? jsonObjectSelf.get("image").getAsString() : "";
                    String headline = jsonObjectSelf.has("headline") ? jsonObjectSelf.get("headline").getAsString() : "";
                    gamingPodiumData.add(new GamingPodiumAdapter.Data(name, headline, points, i, image));
                }
            }
            if(gamingPodiumData.size() == 0){
                layoutNoContent.setVisibility(View.VISIBLE);
            }else{
                layoutNoContent.setVisibility(View.GONE);
            }
            // The list is handed over on every successful reply, even when it is empty.
            gamingPodiumAdapter.setDataList(gamingPodiumData);
        } else {
            SnackbarHelper.error(getView(), R.string.toastNetworkError);
        }
        // Cleanup runs on both branches, so neither the dialog nor the spinner stays on screen
        // after a failed reply.
        if (progressDialogLoading != null && progressDialogLoading.isShowing())
            progressDialogLoading.dismiss();
        pullToRefreshLayout.setRefreshing(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadGamificationLeaderboardError(GamingService.LoadGamificationLeaderboardError e) {
        // A transport-level failure gets the same snackbar and cleanup as a non-200 reply.
        SnackbarHelper.error(getView(), R.string.toastNetworkError);
        if (progressDialogLoading != null && progressDialogLoading.isShowing())
            progressDialogLoading.dismiss();
        pullToRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts from onResume to onStop, so a reply posted while the fragment is
        // paused is still handled, but one posted after onStop is not delivered here. The first
        // request is posted in onViewCreated, before this registration.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onStop() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onStop();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh always shows the spinner and re-posts the same request as the first
        // load.
        refresh(true);
    }

    /**
     * With showLoading false, only the request is posted and the spinner is left as it is.
     */
    private void refresh(boolean showLoading) {

        if(showLoading){
            pullToRefreshLayout.setRefreshing(true);
        }
        EventBus.getDefault().post(new GamingService.LoadGamificationLeaderboard(user,event));
    }
}
