/*
 * Shows the gamification tasks ("missions") of the current event for the signed-in user, fetching
 * them over the EventBus and falling back to the local database when the network reply fails.
 * onViewCreated posts a GamingService.LoadGamingTasks request and shows a progress dialog. A
 * successful reply is displayed at once and also saved to the database on a background thread. A
 * failed reply triggers a database query filtered by the current event's id, whose result comes
 * back as another bus event. Subscriber methods only receive events between onResume and onPause,
 * when the fragment is registered; the private message classes at the end carry data between these
 * steps.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.GamingActivity;
import com.dalmeria.inevent.GamingPodiumActivity;
import com.dalmeria.inevent.GamingTaskDetailActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.GamingTaskAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GamificationTask;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.service.GamingService;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GamingTasksFragment extends InEventFragment
        implements RecyclerRefreshLayout.OnRefreshListener, InEventTab {

    /** Logging identification */
    public static final String TAG = GamingTasksFragment.class.getName();

    /**
     * View references are assigned in onViewCreated, so the subscriber methods and refresh assume
     * the view already exists.
     */
    private RecyclerRefreshLayout pullToRefreshLayout;
    private RecyclerView recyclerView;
    private View layoutNoContent;
    private GamingTaskAdapter gamingTaskAdapter;
    private ProgressDialog progressDialogLoading;

    /**
     * Read once in onCreate from GlobalContents. The user must be non-null because onViewCreated
     * calls isAdmin on it; a null event is sent as-is with each request and skips the database
     * fallback.
     */
    private Event event;
    private Person user;

    public GamingTasksFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        this.event = globalContents.getCurrentEvent();
        this.user = globalContents.getAuthenticatedUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_gaming_tasks, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter starts without data; loadGamingTasksToList fills it later.
        gamingTaskAdapter = new GamingTaskAdapter(onItemClick(), getActivity());

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        pullToRefreshLayout =
                (RecyclerRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
        RecyclerRefreshView.setRefreshViewForRecyclerView(pullToRefreshLayout);
        pullToRefreshLayout.setOnRefreshListener(this);

        layoutNoContent = view.findViewById(R.id.layoutNoContent);

        ImageView imagePlaceholder = (ImageView) view.findViewById(R.id.imagePlaceholder);
        TextView placeHolderTextTitle = (TextView) view.findViewById(R.id.textTitle);
        TextView placeHolderTextMessage = (TextView) view.findViewById(R.id.textMessage);

        imagePlaceholder.setBackgroundResource(R.drawable.missoes_empty);
        placeHolderTextTitle.setText(R.string.challenges_list);
        // The placeholder hint differs for staff (admin) and regular users; the title and image
        // are the same for both.
        if (user.isAdmin()) {
            placeHolderTextMessage.setText(R.string.challenges_hint_staff);
        } else {
            placeHolderTextMessage.setText(R.string.challenges_hint_user);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(gamingTaskAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Inside GamingActivity the fragment's own toolbar becomes the action bar, with an up
        // arrow and no title. This relies on GamingActivity being a ToolbarActivity. Any other
        // host hides the appbar, and an EventActivity host gets its action bar title from the
        // "gamification" tab text, falling back to R.string.Missions.
        if (getActivity() instanceof GamingActivity) {
            // Prepare the toolbar
            ToolbarActivity activity = (ToolbarActivity) getActivity();
            activity.setSupportActionBar((Toolbar) view.findViewById(R.id.toolbar));

            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        } else {
            view.findViewById(R.id.appbar).setVisibility(View.GONE);

            if (getActivity() instanceof EventActivity) {
                ((EventActivity) getActivity()).getSupportActionBar()
                        .setTitle(GlobalContents.getTool(getActivity())
                                .getTabText("gamification", getString(R.string.Missions)));
            }
        }

        // The request is posted before the dialog is shown. The dialog is dismissed by whichever
        // reply handler runs first, or by onDestroyView.
        EventBus.getDefault().post(new GamingService.LoadGamingTasks(user, event));
        progressDialogLoading = new ProgressDialog(getContext());
        progressDialogLoading.setMessage(getString(R.string.progress_please_wait));
        progressDialogLoading.show();
    }

    /**
     * Each row click opens GamingTaskDetailActivity with the task's id in the "gamificationID"
     * extra. The holder is cast to GamingTaskAdapter.ViewHolder, so it only works with holders
     * from that adapter.
     */
    BaseRecyclerAdapter.OnClickListener onItemClick() {
        return new BaseRecyclerAdapter.OnClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder) {
                GamingTaskAdapter.ViewHolder vh = (GamingTaskAdapter.ViewHolder) viewHolder;
                int gamingTaskId = vh.data.gamificationTask.getGamificationID();
                Intent intent = new Intent(getActivity(), GamingTaskDetailActivity.class);
                intent.putExtra("gamificationID", gamingTaskId);

                startActivity(intent);
            }
        };
    }

    /**
     * Handles an InEventerNotEnrolled event by telling the user and stopping both the dialog and
     * the pull-to-refresh spinner. The list is left unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onExitEvent(InEvent.InEventerNotEnrolled event) {
        ToastHelper.make(getString(R.string.not_enrolled_at_this_event),
                getActivity());

        if (progressDialogLoading != null && progressDialogLoading.isShowing()) {
            progressDialogLoading.dismiss();
        }

        pullToRefreshLayout.setRefreshing(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGamingTasksLoaded(GamingService.GamingTasksLoaded response) {
        // Only an exact HTTP 200 with a non-null body counts as success. For example, a 204 or a
        // 500 falls through to the database fallback, just like a null response.
        if (response != null && response.response.code() == 200 && //HTTP 200 -> OKAY
                response.response.body() != null) {
            List<GamificationTask> data = response.response.body();
            // The save is posted and runs on a background thread while the list is filled right
            // away, so the display does not wait for the database write.
            EventBus.getDefault().post(new SaveGamingTasksToDB(data));

            loadGamingTasksToList(data);
        } else {
            // The request failed - load data from DB
            SnackbarHelper.error(getView(), R.string.toastNetworkError);
            EventBus.getDefault().post(new LoadGamingTasksFromDB());
        }

        // Both loading indicators are cleared on success and on failure, so a pull-to-refresh
        // never stays spinning after a reply.
        if (progressDialogLoading != null && progressDialogLoading.isShowing()) {
            progressDialogLoading.dismiss();
        }
        pullToRefreshLayout.setRefreshing(false);
    }

    /**
     * Takes the same fallback path as a non-200 reply: an error snackbar, then a database load.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGamingTasksLoadError(GamingService.LoadGamingTaskError reply) {
        // The request failed - load data from DB
        SnackbarHelper.error(getView(), R.string.toastNetworkError);
        EventBus.getDefault().post(new LoadGamingTasksFromDB());

        if (progressDialogLoading != null && progressDialogLoading.isShowing()) {
            progressDialogLoading.dismiss();
        }
        pullToRefreshLayout.setRefreshing(false);
    }

    /**
     * ASYNC mode runs this on an EventBus background thread. getActivity is checked because the
     * fragment may have detached by then.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSaveGamingTasksToDB(SaveGamingTasksToDB saveGamingTasksToDB) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            DatabaseHelper helper = ContentHelper.getDbHelper(activity);
            if (helper != null) {
                Dao<GamificationTask, Integer> dao;
                try {
                    if (saveGamingTasksToDB.gamificationTasks != null) {
                        dao = helper.getGamificationDao();

                        // createOrUpdate inserts tasks it does not find and updates the ones it
                        // does. The first SQLException stops the loop, so later tasks are left
                        // unsaved, and the exception is only printed.
                        for (int i = 0; i < saveGamingTasksToDB.gamificationTasks.size(); i++) {
                            dao.createOrUpdate(saveGamingTasksToDB.gamificationTasks.get(i));
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on the main thread and queries rows whose "eventID" column equals the current event's
     * id. With a null event or a SQLException nothing is posted, and the list keeps whatever it
     * showed before.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadGamingTasksFromDB(LoadGamingTasksFromDB loadGamingFeedsFromDB) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            DatabaseHelper helper = ContentHelper.getDbHelper(activity);
            if (helper != null) {
                try {
                    if (event != null) {
                        Dao<GamificationTask, Integer> gamifyDao = helper.getGamificationDao();
                        List<GamificationTask> gamificationTasks =
                                gamifyDao.queryBuilder().where().eq("eventID", event.getEventID()).query();

                        EventBus.getDefault().post(new GamingTasksLoadedFromDB(gamificationTasks));
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A null list is ignored here, because loadGamingTasksToList requires a non-null list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGamingTasksLoadedFromDB(GamingTasksLoadedFromDB loadedFromDB) {
        if (loadedFromDB.gamificationTasks != null) {
            loadGamingTasksToList(loadedFromDB.gamificationTasks);
        }
    }

    /**
     * Wraps each task in a GamingTaskAdapter.Data in the same order and replaces the adapter's
     * whole data set. Visibility is switched by count: 0 tasks hides the list and shows the
     * placeholder, while 3 tasks shows the list and hides the placeholder.
     */
    public void loadGamingTasksToList(List<GamificationTask> gamificationTasks) {
        List<GamingTaskAdapter.Data> data = new ArrayList<>();

        for (int i = 0; i < gamificationTasks.size(); i++) {
            GamificationTask gamificationTask = gamificationTasks.get(i);
            GamingTaskAdapter.Data d = new GamingTaskAdapter.Data(gamificationTask);

            data.add(d);
        }

        if (data.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            layoutNoContent.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            layoutNoContent.setVisibility(View.GONE);
        }

        gamingTaskAdapter.setDataList(data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is tied to the resumed state, so bus events posted while the fragment is
        // paused are not delivered to it.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Dismissing here keeps the dialog from outliving the view when the fragment is torn down
        // before any reply arrives.
        if (progressDialogLoading != null && progressDialogLoading.isShowing()) {
            progressDialogLoading.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears existing items only when at least one is visible, before adding this fragment's
        // menu that holds the ranking entry.
        if (menu.hasVisibleItems()) {
            menu.clear();
        }

        inflater.inflate(R.menu.gaming_tasks_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The ranking item opens GamingPodiumActivity. Any other item returns false, so other
        // handlers can process it.
        if (item.getItemId() == R.id.ranking) {
            startActivity(new Intent(getActivity(), GamingPodiumActivity.class));
            return true;
        }

        return false;
    }

    @Override
    public void onRefresh() {
        refresh(true);
    }

    /**
     * Posts the same request as the initial load. The spinner turned on here is turned off by the
     * reply handlers.
     */
    private void refresh(boolean showAnimation) {
        if (showAnimation) {
            pullToRefreshLayout.setRefreshing(true);
        }

        EventBus.getDefault().post(new GamingService.LoadGamingTasks(user, event));
    }

    /**
     * InEventFragment.onViewCreated uses this type to look up the tab's eventTabID for screen
     * tracking.
     */
    @Override
    public Tab.Type getType() {
        return Tab.Type.GAMIFICATION;
    }

    @Override
    public void onTabReSelect() {
        // Checked because a tab reselect can arrive before onViewCreated or after the view is
        // gone.
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * These private message types are matched by class on the bus. Posting them hands the save to
     * a background subscriber and routes query results back to the main thread.
     */
    private static class SaveGamingTasksToDB {
        final List<GamificationTask> gamificationTasks;

        SaveGamingTasksToDB(List<GamificationTask> gamificationTasks) {
            this.gamificationTasks = gamificationTasks;
        }
    }

    private static class LoadGamingTasksFromDB { }

    private static class GamingTasksLoadedFromDB {
        final List<GamificationTask> gamificationTasks;

        GamingTasksLoadedFromDB(List<GamificationTask> gamificationTasks) {
            this.gamificationTasks = gamificationTasks;
        }
    }

}
