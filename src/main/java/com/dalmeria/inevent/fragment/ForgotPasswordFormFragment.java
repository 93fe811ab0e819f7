/*
 * Asks for the account email and requests a password reset for it. The view is filled from
 * optional arguments (a prefilled email and an event ID, where 0 means none) and labelled from the
 * app username placeholder. With an event ID it also fetches that event's placeholders to relabel
 * the field. forgot() validates the input and posts a ForgotPasswordEvent on the default EventBus.
 * The reply comes back through the @Subscribe handlers, which close the progress dialog, hide the
 * keyboard and report the result; a 200 reply shows an alert whose dismissal pops the back stack.
 */
package com.dalmeria.inevent.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.FragmentManagerHelper;
import com.dalmeria.inevent.helper.SoftKeyboardHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.SignInService;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ForgotPasswordFormFragment extends Fragment {

    public static final String TAG = "com.dalmeria.inevent.fragment.ForgotPasswordFormFragment";

    /**
     * Argument keys read in onCreateView.
     */
    public static final String EVENT_ID_EXTRA = "EVENT_ID_EXTRA";
    public static final String EMAIL_EXTRA    = "EMAIL_EXTRA";

    /**
     * Shared by the placeholder load and the reset request. Each handler dismisses it only while
     * it is showing.
     */
    private ProgressDialog progressDialog;
    private Button          buttonNext;

    private MaterialEditText editEmail;
    /**
     * A value of 0 means no event: the placeholder load is skipped and the reset request sends
     * null.
     */
    private int eventID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_forgot_password, container, false);
        // Subscribed from view creation until onDestroyView, so replies posted while paused are
        // still received here.
        EventBusHelper.register(EventBus.getDefault(), this);
        editEmail = (MaterialEditText) view.findViewById(R.id.editEmail);
        Placeholder placeholder = GlobalContents.getPlaceholder(getActivity());
        // A null or blank app username keeps the layout's own hint.
        if (placeholder.getAppUsername() != null && placeholder.getAppUsername().trim().length() > 0) {
            editEmail.setHint(placeholder.getAppUsername());
            editEmail.setFloatingLabelText(placeholder.getAppUsername());
        }
        buttonNext = (Button) view.findViewById(R.id.buttonNext);

        if (getArguments() != null && !getArguments().isEmpty()) {
            // Missing keys give an empty email, which leaves the field untouched, and an eventID
            // of 0.
            String email = getArguments().getString(EMAIL_EXTRA, "");
            eventID      = getArguments().getInt(EVENT_ID_EXTRA, 0);

            if (email != null && !email.isEmpty()) {
                editEmail.setText(email);
            }
        }

        if (eventID != 0){
            // The event's placeholders can override the hint set above once they arrive.
            loadPlaceholder();
        }

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                forgot();
            }
        });

        SoftKeyboardHelper.showKeyboardEditText(editEmail, getActivity());

        return view;
    }

    private void loadPlaceholder() {
            progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.progress_please_wait), true);
            EventBus.getDefault().post(new EventService.FindPlaceholdersEvent(getActivity(), null, eventID));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaceholdersLoaded(EventService.PlaceholdersLoadedEvent placeholdersLoadedEvent) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // A null body just closes the dialog. Each entry of type "formUsername" replaces the hint
        // and floating label with its value, so the last such entry wins.
        List<JsonResponse> responseList = placeholdersLoadedEvent.response.body();
        if (responseList != null) {

            for (final JsonResponse jsonResponse : responseList) {
                if (jsonResponse.self.has("type") && jsonResponse.self.get("type").getAsString().equals("formUsername")) {
                    editEmail.setHint(jsonResponse.self.get("value").getAsString());
                    editEmail.setFloatingLabelText(jsonResponse.self.get("value").getAsString());
                }
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar is changed only if the action bar exists, and the up arrow gets a cancel
        // icon.
        if (((ToolbarActivity)getActivity()).getSupportActionBar() != null) {
            ((ToolbarActivity)getActivity()).setToolbarTitle("" + getString(R.string.dialog_change_password_title));
            ((ToolbarActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((ToolbarActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.m_ic_action_cancel);
        }
    }

    @Override
    public void onDestroyView() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroyView();
    }

    public void forgot(){
        int errorCount = 0;

        if(editEmail.getText().toString().length() < 5){
            editEmail.setError(getString(R.string.errUsernameInvalid));
            errorCount++;
        }

        if(errorCount != 0)
            return;

        progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.progress_please_wait), true);
        // Sends the typed text and the event ID as a string. For example, eventID 42 becomes "42",
        // while 0 becomes null.
        EventBus.getDefault().post(new SignInService.ForgotPasswordEvent(
                editEmail.getText().toString(),
                eventID == 0 ? null : String.valueOf(eventID)
                )
        );
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onForgotPasswordResponseEvent(SignInService.ForgotPasswordResponseEvent forgotPasswordResponseEvent){
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        SoftKeyboardHelper.hideKeyboardEditText(editEmail, getActivity());

        // With no response object, the handler stops after closing the dialog and keyboard, and
        // shows nothing.
        if(forgotPasswordResponseEvent.jsonResponse == null)
            return;
        switch (forgotPasswordResponseEvent.jsonResponse.code()){
            case 200:{
                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.toastForgotPasswordOk)
                    .setPositiveButton(R.string.buttonOk, null)
                    .create();

                // Leaving this screen waits until the user closes the alert.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override public void onDismiss(DialogInterface dialog) {
                        FragmentManagerHelper.popBackStackAndResume(getFragmentManager(), 0);
                    }
                });

                alertDialog.show();
                break;
            }
            case 404:{
                ToastHelper.make(R.string.toastEmailNotFound, getActivity());
                break;
            }
            // Status 409 is reported with the empty-fields message, and any other status uses the
            // network error text.
            case 409:{
                ToastHelper.make(R.string.toastEmptyFields, getActivity());
                break;
            }
            default:{
                ToastHelper.make(R.string.toastNetworkError, getActivity());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onForgotPasswordErrorEvent(SignInService.ForgotPasswordErrorEvent forgotPasswordErrorEvent) {
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        SoftKeyboardHelper.hideKeyboardEditText(editEmail, getActivity());

        // The request failed without a reply.
        ToastHelper.make(R.string.toastNetworkError, getActivity());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home: {
                // Pops the child fragment manager's stack, then falls through to super, whose
                // result is returned even for the up arrow.
                getChildFragmentManager().popBackStack();
            }
        }

        return super.onOptionsItemSelected(item);
    }

}
