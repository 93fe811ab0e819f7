/*
 * Shows one gamification task, lets the signed-in user submit it, and lists the people whose
 * completion of it is confirmed. The task id comes from the fragment arguments and the task from
 * the local ORMLite table; if the id or row is missing or the query fails, a toast is shown and
 * the views stay unbound. Once the task is loaded, parseGamingTaskAndUserType sets the button and
 * tags from the task's done and confirmed flags, and two requests are posted on the EventBus: the
 * person list on open and the bind on submit. Replies are handled on the main thread from
 * onViewCreated to onDestroyView, and a 200 bind reply marks the returned task done, redraws the
 * button and tags, and saves the task.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.inevent.GamingActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.SimplePictureTextAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GamificationTask;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.GamingService;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GamingTaskDetailFragment extends Fragment {
    public static final String TAG = GamingTaskDetailFragment.class.getName();
    /**
     * Argument key for the task's database id; an absent key reads as -1, which is treated as an
     * error.
     */
    public static final String GAMIFICATION_ID = "gamificationID";
    /**
     * Only checked for null in onGamingTaskBinded, where a null event skips the local save.
     */
    private Event event;
    /**
     * Sent with both the person-list and bind requests; parseGamingTaskAndUserType is given a
     * freshly read user instead.
     */
    private com.dalmeria.inevent.content.Person user;
    /**
     * Created only when Submit is clicked, so the handlers check it for null before dismissing.
     */
    private ProgressDialog progressDialogLoading;
    /**
     * Stays null when the arguments, the id or the database row are missing or the query fails;
     * onViewCreated then stops before binding the views below.
     */
    private GamificationTask currentGamificationTask;
    /**
     * These view fields are set only after a task loads; without a task they stay null.
     */
    private Button btnSubmit;
    private LinearLayout pointsTag;
    private LinearLayout statusTag;
    private RecyclerView recyclerView;
    private TextView personEmptyState;

    private MaterialProgressBar progressBar;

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
        return inflater.inflate(R.layout.fragment_gaming_task_detail, container, false);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered from here until onDestroyView, so a bind reply that arrives while paused is
        // still delivered.
        EventBusHelper.register(EventBus.getDefault(), this);
        // Each failure path below only shows a toast and leaves currentGamificationTask null.
        try{
            DatabaseHelper databaseHelper = ContentHelper.getDbHelper(getActivity());
            final Dao<GamificationTask,Integer> gamificationDao = databaseHelper.getGamificationDao();
            if(getArguments() != null){
                Integer gamifationTaskID = getArguments().getInt(GAMIFICATION_ID, -1);
                // This return also skips the toolbar setup, while the other failure paths still
                // install the toolbar before stopping.
                if(gamifationTaskID == -1) {
                    ToastHelper.make(R.string.toastNetworkError, getActivity());
                    return;
                }
                GamificationTask gamificationTask = gamificationDao.queryForId(gamifationTaskID);
                if(gamificationTask == null) {
                    ToastHelper.make(R.string.toastNetworkError, getActivity());
                }else{
                    currentGamificationTask = gamificationTask;
                }
            } else {
                ToastHelper.make(R.string.toastNetworkError, getActivity());
            }
        }catch (SQLException e){
            e.printStackTrace();
            ToastHelper.make(R.string.toastNetworkError, getActivity());
        }

        if (getActivity() instanceof ToolbarActivity) {
            ToolbarActivity toolbarActivity = (ToolbarActivity) getActivity();
            toolbarActivity.setSupportActionBar((Toolbar) view.findViewById(R.id.toolbar));
            if (toolbarActivity.getSupportActionBar() != null) {
                toolbarActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbarActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }
        // Without a task nothing is bound and no person-list request is sent.
        if(currentGamificationTask == null)
            return;

        btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
        pointsTag = (LinearLayout) view.findViewById(R.id.pointsTag);
        statusTag = (LinearLayout) view.findViewById(R.id.statusTag);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        personEmptyState = (TextView) view.findViewById(R.id.personEmptyState);
        progressBar = (MaterialProgressBar) view.findViewById(R.id.progressBar);
        TextView title = (TextView) view.findViewById(R.id.taskTitle);
        TextView description = (TextView) view.findViewById(R.id.taskDescription);
        title.setText(currentGamificationTask.getName());
        description.setText(currentGamificationTask.getDescription());

        // This local user shadows the field and only decides whether the status tag is shown.
        Person user = GlobalContents.getGlobalContents(getActivity()).getAuthenticatedUser();
        parseGamingTaskAndUserType(btnSubmit, pointsTag, statusTag,personEmptyState,user);
        progressBar.setVisibility(View.VISIBLE);
        // Only "confirmed" entries are requested; either reply handler hides the progress bar
        // shown above.
        EventBus.getDefault().post(new GamingService.LoadGamingTaskPersons(this.user,currentGamificationTask,"confirmed"));

    }

    /**
     * Runs on open and again after a successful bind. The button background is reset to the
     * default colour first, so each call starts from the same base and only the state branches
     * below change it.
     */
    public void parseGamingTaskAndUserType(Button btnSubmit, LinearLayout pointsTag, LinearLayout statusTag,TextView personEmptyState,Person user){
        btnSubmit.setBackgroundColor(getResources().getColor(R.color.textHeader));
        // Confirmed takes priority over done: a confirmed task shows Completed with no click
        // action, whatever its done flag.
        if(this.currentGamificationTask.isConfirmed()){
            btnSubmit.setText(R.string.completed);
            btnSubmit.setBackgroundColor(getResources().getColor(R.color.infoBoxGreen));
            btnSubmit.setOnClickListener(null);
        }else{
            // Done but not confirmed means the task was submitted and is waiting; the listener is
            // cleared so it cannot be submitted twice.
            if(this.currentGamificationTask.isDone()){
                btnSubmit.setText(R.string.waiting_approval);
                btnSubmit.setBackgroundColor(getResources().getColor(R.color.textDisabled));
                btnSubmit.setOnClickListener(null);
            }else{
                btnSubmit.setText(R.string.submit);
                // Only a task that is neither done nor confirmed gets a listener; each click opens
                // a new blocking dialog and posts a bind request for currentGamificationTask.
                btnSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressDialogLoading = new ProgressDialog(getContext());
                        progressDialogLoading.setMessage(getString(R.string.progress_please_wait));
                        progressDialogLoading.show();
                        EventBus.getDefault().post(new GamingService.BindGamingTask(GamingTaskDetailFragment.this.user, currentGamificationTask));
                    }
                });
            }
        }
        btnSubmit.setVisibility(View.VISIBLE);
        GamingActivity.createTag(pointsTag, R.string.md_star, String.valueOf(currentGamificationTask.getPoints()));
        // With no signed-in user the status tag is hidden and the empty-state text keeps its
        // layout default.
        if(user != null){
            personEmptyState.setText(R.string.no_one_had_completed_that_task_yet_be_first);
            // The status tag needs both flags to show Completed, unlike the button: a task that is
            // confirmed but not done shows Completed on the button but Pending here.
            if(this.currentGamificationTask.isDone() && this.currentGamificationTask.isConfirmed()){
                GamingActivity.createTag(statusTag, R.string.md_check, getString(R.string.completed));
            }else if(this.currentGamificationTask.isDone()){
                GamingActivity.createTag(statusTag, R.string.md_chevron_right, getString(R.string.sent));
            }else{
                GamingActivity.createTag(statusTag, R.string.md_refresh, getString(R.string.pending));
            }
        }else{
            statusTag.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGamingTaskBinded(GamingService.GamingTaskBinded e) {
        // Only the HTTP code is checked, so a 200 shows the success snackbar even when the
        // activity, database helper or event is missing and nothing is saved.
        if (e.response.code() == 200) {
            DatabaseHelper databaseHelper = null;
            FragmentActivity activity = getActivity();
            if (activity != null) {
                databaseHelper = ContentHelper.getDbHelper(activity);
                if (databaseHelper != null){
                    try {
                        if(event != null) {
                            Dao<GamificationTask, Integer> gamificationDao = databaseHelper.getGamificationDao();
                            // The task carried by the reply is stamped done with the current time
                            // in milliseconds, the button and tags are rebuilt, and only then is
                            // the row written; a SQLException from the write is printed and the
                            // redrawn screen stays as it is.
                            e.gamificationTask.setDone(true);
                            e.gamificationTask.setDateDone(System.currentTimeMillis());
                            Person user = GlobalContents.getGlobalContents(getActivity()).getAuthenticatedUser();
                            parseGamingTaskAndUserType(btnSubmit, pointsTag, statusTag,personEmptyState,user);
                            gamificationDao.createOrUpdate(e.gamificationTask);
                        }
                    }catch(SQLException sqlException){
                        sqlException.printStackTrace();
                    }
                }
            }
            SnackbarHelper.success(getView(), R.string.toastSyncronized);
        } else {
            SnackbarHelper.error(getView(), R.string.toastNetworkError);
        }
        // Dismissal runs for both codes; the dialog is null if no Submit click created it.
        if (progressDialogLoading != null && progressDialogLoading.isShowing())
            progressDialogLoading.dismiss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGamingTaskBindedError(GamingService.GamingTaskBindedError e) {
        // A failed bind leaves the task flags and the Submit listener unchanged, so the user can
        // submit again.
        SnackbarHelper.error(getView(), R.string.toastNetworkError);
        if (progressDialogLoading != null && progressDialogLoading.isShowing())
            progressDialogLoading.dismiss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadTaskPersonLoaded(GamingService.LoadTaskPersonLoaded e){
        //Finish progressbar and show the list of persons who completed the task
        if(e.personList.code() == 200){
            // A non-200 reply or a null body leaves the list and empty state as they were and only
            // hides the progress bar.
            if(e.personList.body() != null){
                //there are data
                if(!e.personList.body().isEmpty()){
                    recyclerView.setVisibility(View.VISIBLE);
                    personEmptyState.setVisibility(View.GONE);
                    List<SimplePictureTextAdapter.Data> personAdapterDataList = new ArrayList<>();
                    // Each person becomes a name and image entry, in response order.
                    for(int i=0; i < e.personList.body().size(); i++){
                        Person person = e.personList.body().get(i);
                        SimplePictureTextAdapter.Data adapterData = new SimplePictureTextAdapter.Data(person.getName(), person.getImage());
                        personAdapterDataList.add(adapterData);
                    }
                    // A new adapter and layout manager are attached on every non-empty reply
                    // instead of reusing the earlier ones.
                    SimplePictureTextAdapter simplePictureTextAdapter = new SimplePictureTextAdapter(getActivity(),true);
                    simplePictureTextAdapter.setItemBackgroundColor(R.color.textareaGray);
                    simplePictureTextAdapter.setDataList(personAdapterDataList);

                    recyclerView.setAdapter(simplePictureTextAdapter);
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                    recyclerView.setLayoutManager(linearLayoutManager);
                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                }
                else{
                    // An empty list shows the empty-state text that parseGamingTaskAndUserType
                    // set.
                    recyclerView.setVisibility(View.GONE);
                    personEmptyState.setVisibility(View.VISIBLE);
                }
            }
        }
        // progressBar is null when onViewCreated stopped before binding the views.
        if(progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadTaskPersonError(GamingService.LoadTaskPersonError e) {
        // A failed person-list request only hides the progress bar; the list area keeps its
        // initial state.
        if(progressBar != null)
            progressBar.setVisibility(View.GONE);
    }



    @Override
    public void onDestroyView() {
        // Pairs with the registration at the top of onViewCreated, which runs before any early
        // return there.
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroyView();
    }
}
