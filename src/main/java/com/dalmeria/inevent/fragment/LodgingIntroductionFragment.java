/*
 * Lodging tab with one button that opens LodgingActivity and whose label reads "see" or "start",
 * depending on whether the user already has a lodging. The local database is checked first for any
 * lodging marked enrolled. Only when none is found is the server asked, by posting
 * LodgingEventPerson on the default EventBus, with a non-cancelable progress dialog shown until
 * onEnrollmentVerify handles the reply. The fragment stays registered on the bus from
 * onViewCreated to onDestroyView. onDestroyView also dismisses and drops the dialog, so a later
 * setLoading builds a fresh one.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.LodgingActivity;
import com.dalmeria.inevent.LodgingIntroductionActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lodging;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.service.LodgingService;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LodgingIntroductionFragment extends InEventFragment implements InEventTab {
    private TextView button;
    /**
     * Null until the first setLoading call and reset to null in onDestroyView.
     */
    private ProgressDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lodging_introduction, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        button = (TextView) view.findViewById(R.id.buttonStartLodging);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent startIntent = new Intent(getActivity(), LodgingActivity.class);

                startActivity(startIntent);

                // When the host is the introduction activity, that activity closes after launching
                // LodgingActivity; other hosts, such as a tab container, stay open.
                if (getActivity() instanceof LodgingIntroductionActivity) {
                    getActivity().finish();
                }
            }
        });

        EventActivity.screenTabTitle(GlobalContents.getTool(getActivity()), Tab.Type.LODGING, (ToolbarActivity) getActivity());

        // Registration happens before the online check posts its request, so the reply can reach
        // onEnrollmentVerify.
        EventBusHelper.register(EventBus.getDefault(), this);

        // Runs the verification of the enrollment on this event.
        if(!verifyEnrollmentOffline()) verifyEnrollmentOnline();
    }

    @Override
    public void onDestroyView() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        progressDialog = null;
        super.onDestroyView();
    }

    /**
     * Any stored lodging with enrolled set to true switches the label to "see" and returns true,
     * which skips the network call. An SQLException is logged and treated as "not found", so the
     * online check still runs.
     */
    private boolean verifyEnrollmentOffline(){
        try {
            List<Lodging> lodgings = ContentHelper.getDbHelper(getActivity()).getLodgingDao().queryForEq("enrolled", true);

            if(lodgings != null && lodgings.size() > 0){
                button.setText(R.string.lodging_introduction_action_see);
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        button.setText(R.string.lodging_introduction_action_start);
        return false;
    }

    private void verifyEnrollmentOnline(){
        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        Person user = globalContents.getAuthenticatedUser();
        Event currentEvent = globalContents.getCurrentEvent();

        // The request is scoped to the current event and the authenticated person.
        EventBus.getDefault().post(new LodgingService.LodgingEventPerson(user.getTokenID(), currentEvent.getEventID(), user.getPersonID()));

        setLoading(true);
    }

    @Subscribe(threadMode =  ThreadMode.MAIN)
    public void onEnrollmentVerify(LodgingService.LodgingPersonResultEvent event){
        if(event.response.isSuccessful()){
            if (event.response.code() == 200 && event.response.body() != null && event.response.body().self != null) {
                button.setText(R.string.lodging_introduction_action_see);
            } else {
                button.setText(R.string.lodging_introduction_action_start);
            }
        } else {
            if(event.response.code() == 403) ToastHelper.make(getString(R.string.not_enrolled_at_this_event), getActivity());

            button.setText(R.string.lodging_introduction_action_start);
        }
        setLoading(false);
    }

    /**
     * The dialog is created once and can be dismissed neither by touching outside nor by the back
     * key. The isShowing checks make repeated show or dismiss calls harmless.
     */
    public void setLoading(boolean loading){
        if(progressDialog == null){
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.progress_please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }
        if(loading) {
            if(!progressDialog.isShowing()) progressDialog.show();
        }
        else {
            if(progressDialog.isShowing()) progressDialog.dismiss();
        }
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.LODGING;
    }

    @Override
    public void onTabReSelect() {}
}
