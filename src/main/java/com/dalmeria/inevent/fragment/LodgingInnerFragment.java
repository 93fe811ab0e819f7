/*
 * Shows one lodging with its list of people and lets the user enroll, confirm an invitation or
 * leave it. The lodging ID comes from the host activity's intent. Unless the "reload" extra is
 * set, a stored copy is first read from the local database and shown, and then a fresh copy is
 * requested by posting a LodgingEvent on the default EventBus. Results arrive as EventBus events
 * on the main thread while the fragment is resumed. Each loaded result is saved to the database
 * and redraws the view. Bind, invite-confirm and dismiss requests carry this class name as their
 * source, and their result handlers drop events with any other source.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.LodgingInnerAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lodging;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.LodgingService;
import com.dalmeria.view.DividerItemDecoration;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LodgingInnerFragment extends Fragment {

    private GlobalContents globalContents;
    /**
     * Authenticated user captured once in onCreate; its token authorises the reload request.
     */
    private Person user;

    /**
     * Null until read from the database or the network; populateView, populateAdapter and the bind
     * and invite handlers dereference it without a check.
     */
    private Lodging lodging;

    private LodgingInnerAdapter lodgingInnerAdapter;
    /**
     * Shared by setLoading, which reuses it, and by buildProgressDialog, which replaces it with a
     * new dialog on every call, so dismissProgressDialog reaches only the latest one.
     */
    private ProgressDialog progressDialog;
    private TextView buttonAction;

    /**
     * When true, the stored copy is skipped and the screen stays empty until the network result
     * arrives.
     */
    private boolean reload = false;
    /**
     * When true, the action button confirms an invitation instead of binding, and a full lodging
     * still shows the button.
     */
    private boolean invited = false;
    /**
     * Set in onCreateOptionsMenu and null until the menu is built, so every use checks for null
     * first.
     */
    private Menu menu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalContents = GlobalContents.getGlobalContents(getActivity());
        user = globalContents.getAuthenticatedUser();
        setHasOptionsMenu(true);

        // Both flags are read from the host activity's intent and default to false when absent.
        reload = getActivity().getIntent().getBooleanExtra("reload", false);
        invited = getActivity().getIntent().getBooleanExtra("invited", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lodging_inner, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL, R.drawable.divider));
        if(reload) {
            this.reloadLodging();
        } else {
            // May finish the host and leave lodging null, hence the null check before populating.
            loadLodgingFromState(savedInstanceState);
            if (lodging != null) populateView();
            // The network request is made even when a stored copy was just shown, so the screen is
            // refreshed with server data.
            this.reloadLodging();
        }
    }

    /**
     * Rebuilds the adapter and all wiring on each call; it runs once per loaded result, so every
     * reload replaces the adapter.
     */
    private void populateView() {
        View rootView = getView();
        // getView() is null before onCreateView and after onDestroyView, for example when a result
        // arrives after the view is gone.
        if (rootView == null) return;

        ((ToolbarActivity) getActivity()).getSupportActionBar().setTitle(lodging.getName());

        lodgingInnerAdapter = new LodgingInnerAdapter();

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        LinearLayoutManager llm = new LinearLayoutManager(recyclerView.getContext());

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(lodgingInnerAdapter);

        lodgingInnerAdapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<LodgingInnerAdapter.ViewHolder>() {
            @Override
            public void onItemClick(View view, LodgingInnerAdapter.ViewHolder viewHolder) {
                Intent intent;
                // Tapping your own row opens ProfileActivity with no extras; any other person
                // opens PersonActivity with that person's ID.
                if (viewHolder.person.getPersonID() == globalContents.getAuthenticatedUser().getPersonID()) {
                    intent = new Intent(getActivity(), ProfileActivity.class);
                } else {
                    intent = new Intent(getActivity(), PersonActivity.class);
                    intent.putExtra("personID", viewHolder.person.getPersonID());
                }
                getActivity().startActivity(intent);
                GlobalContents.slideTransitionBegin(getActivity());
            }
        });

        populateAdapter();

        buttonAction = (TextView) rootView.findViewById(R.id.buttonAction);
        // The dismiss item is hidden first and shown again only for an enrolled lodging, so a
        // stale visible state from an earlier load is cleared.
        if(menu != null) menu.findItem(R.id.action_dismiss).setVisible(false);
        // Example: capacity 10 with 10 subscriptions hides the button for a plain visit, but with
        // invited=true the last branch runs and the button stays visible.
        if (lodging.isEnrolled()){
            buttonAction.setVisibility(View.GONE);
            if(menu != null) menu.findItem(R.id.action_dismiss).setVisible(true);
        } else if (lodging.getCapacity() <= lodging.getSubscriptions() && !invited){
            //Todo: Change the design to show that the lodging is full. Do it with a error state.
            buttonAction.setVisibility(View.GONE);
        } else {
            buttonAction.setVisibility(View.VISIBLE);
        }

        buttonAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button serves both flows; the invited flag fixed in onCreate picks
                // which request is posted.
                if (!invited) {
                    handleBind();
                } else {
                    handleInviteConfirm();
                }
            }
        });
    }

    /**
     * Parses lodging.getPeople() as a JSON array string. Each element becomes a Person plus a
     * confirmed flag that is true only when its "confirmed" field equals 1 (for example
     * {"confirmed":0} gives false). An empty array yields an empty list.
     */
    public void populateAdapter() {
        List<LodgingInnerAdapter.Data> peopleList = new ArrayList<>();
        JsonArray usersArray = new JsonParser().parse(lodging.getPeople()).getAsJsonArray();
        for(int i =0;i<usersArray.size();i++){
            Person person = new Person(usersArray.get(i).getAsJsonObject());
            peopleList.add(new LodgingInnerAdapter.Data(person, usersArray.get(i).getAsJsonObject().get("confirmed").getAsInt() == 1));
        }
        lodgingInnerAdapter.setDataList(peopleList);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events are only delivered between onResume and onPause, so a result posted while the
        // fragment is paused does not reach these handlers.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    /**
     * Reads the ID only from the intent, not the saved state. A missing ID (-1) closes the host
     * instead of posting a request.
     */
    private void reloadLodging(){
        int lodgingID = getActivity().getIntent().getIntExtra("lodgingID", -1);
        if(lodgingID == -1) {
            getActivity().finish(); return;
        }
        EventBus.getDefault().post(new LodgingService.LodgingEvent(user.getTokenID(), lodgingID));
        setLoading(true);
    }

    @Subscribe(threadMode =  ThreadMode.MAIN)
    public void loadedLodging(LodgingService.LodgingResultEvent event){
        setLoading(false);
        if(event.response.body() == null || !event.response.isSuccessful()){
            SnackbarHelper.make(getView(), R.string.snackbar_text_network_error);
            getActivity().finish(); return;
        }
        lodging = new Lodging(event.response.body().self);
        lodging.saveToBD(getActivity());
        populateView();
    }

    @Subscribe(threadMode =  ThreadMode.MAIN)
    public void loadLodgingError(LodgingService.LodgingErrorEvent event){
        setLoading(false);
        SnackbarHelper.make(getView(), R.string.snackbar_text_network_error);
        getActivity().finish(); return;
    }

    /**
     * Builds and immediately shows a new indeterminate dialog that touches outside it cannot
     * cancel.
     */
    private void buildProgressDialog(){
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void dismissProgressDialog(){
        if(progressDialog != null) progressDialog.dismiss();
    }

    private void handleBind(){
        buildProgressDialog();
        // The class name is sent as the source tag; the result handler compares against it to
        // ignore results meant for other screens.
        EventBus.getDefault().post(new LodgingService.LodgingBindEvent(globalContents.getAuthenticatedUser().getTokenID(), lodging.getLodgingID(), this.getClass().getName()));
    }

    private void handleInviteConfirm(){
        buildProgressDialog();
        EventBus.getDefault().post(new LodgingService.LodgingInviteConfirmEvent(globalContents.getAuthenticatedUser().getTokenID(), lodging.getLodgingID(), this.getClass().getName()));
    }

    private void handleDismiss(){
        buildProgressDialog();
        EventBus.getDefault().post(new LodgingService.LodgingDismissEvent(globalContents.getAuthenticatedUser().getTokenID(), lodging.getLodgingID(), this.getClass().getName()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLodgingBindSuccess(LodgingService.LodgingBindSuccessEvent event){
        if (!event.source.equals(getClass().getName())) return;

        if (event.response.isSuccessful()) {
            SnackbarHelper.success(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_success_generic);
            // RESULT_OK tells the activity that started the host that the enrollment changed.
            getActivity().setResult(Activity.RESULT_OK);
            reloadLodging();
            // The user is added to the current list right away; the reload started just above
            // later replaces the adapter with server data.
            lodgingInnerAdapter.addAuthenticatedUser(globalContents.getAuthenticatedUser());
            buttonAction.setVisibility(View.GONE);
            if(menu != null) menu.findItem(R.id.action_dismiss).setVisible(true);

        } else if (event.response.code() == 406) {
            SnackbarHelper.error(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_already_enrolled_lodging);
        } else if (event.response.code() == 409){
            SnackbarHelper.error(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_lodging_full);
        } else {
            SnackbarHelper.make(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_network_error);
        }
        dismissProgressDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLodgingInviteConfirmSuccess(LodgingService.LodgingInviteConfirmSuccessEvent event){
        if (!event.source.equals(getClass().getName())) return;

        if (event.response.isSuccessful()) {
            SnackbarHelper.success(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_success_generic);
            reloadLodging();
            buttonAction.setVisibility(View.GONE);
            if(menu != null) menu.findItem(R.id.action_dismiss).setVisible(true);

        } else if (event.response.code() == 406) {
            SnackbarHelper.error(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_already_enrolled_lodging);
        } else if (event.response.code() == 409){
            SnackbarHelper.error(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_lodging_full);
        } else {
            SnackbarHelper.make(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_network_error);
        }
        dismissProgressDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLodgingDismissSuccess(LodgingService.LodgingDismissSuccessEvent event){
        if (!event.source.equals(getClass().getName())) return;
        if (event.response.isSuccessful()) {
            SnackbarHelper.success(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_success_generic);
            if(lodging != null){
                // The stored copy is marked not enrolled before the reload. This means
                // LodgingIntroductionFragment's database query for enrolled lodgings no longer
                // counts it.
                lodging.setEnrolled(false);
                lodging.saveToBD(getActivity());
            }
            reloadLodging();
            buttonAction.setVisibility(View.VISIBLE);
            if(menu != null) menu.findItem(R.id.action_dismiss).setVisible(false);
        } else {
            SnackbarHelper.make(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_network_error);
        }
        dismissProgressDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadLodgingError(LodgingService.LodgingErrorEvent event){
        dismissProgressDialog();
        SnackbarHelper.make(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_network_error);
    }

    /**
     * Loads the lodging from the database, using the ID from the saved
     * state or, failing that, from the intent. Finishes the host if none is found.
     */
    private void loadLodgingFromState(Bundle savedInstanceState) {
        // -1 marks "no ID" at every step below.
        int lodgingID = -1;
        if (savedInstanceState != null) {
            lodgingID = savedInstanceState.getInt("lodgingID", -1);
        }
        // A saved-state ID takes priority, and the intent is consulted only when none was saved.
        if (lodgingID == -1 && getActivity().getIntent() != null) {
            lodgingID = getActivity().getIntent().getIntExtra("lodgingID", -1);
        }

        if (lodgingID == -1) {
            getActivity().finish(); return;
        }

        // A failed query also finishes the host, but execution continues to the null check below.
        try {
            lodging = ContentHelper.getDbHelper(getActivity()).getLodgingDao().queryForId(lodgingID);
        } catch (Exception ignored) {
            getActivity().finish();
        }

        if (lodging == null) {
            getActivity().finish(); return;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_lodging_inner, menu);
        this.menu = menu;
        if(lodging!=null && !lodging.isEnrolled()) {
            this.menu.findItem(R.id.action_dismiss).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the dismiss item is handled here; every other item goes to the superclass.
        if (item.getItemId() == R.id.action_dismiss) {
            handleDismiss();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates the dialog lazily once and then reuses it, showing or dismissing it without checking
     * whether it is already in that state.
     */
    public void setLoading(boolean loading){
        if(progressDialog == null){
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.progress_please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        if(loading) progressDialog.show();
        else progressDialog.dismiss();
    }
}
