package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SoftKeyboardHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.SignInService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Screen for choosing a new password from a recovery link. The token arrives through
 * TOKEN_ID_EXTRA, and the change is posted on the default EventBus.
 */
public class RecoveryPasswordFormFragment extends Fragment {

    public static final String TAG = RecoveryPasswordFormFragment.class.getCanonicalName();

    public static final String TOKEN_ID_EXTRA = "TOKEN_ID_EXTRA";

    private EditText editNewPassword;

    private Person user;

    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_new_password, container, false);

        editNewPassword = (EditText) view.findViewById(R.id.editNewPassword);
        Button buttonNext = (Button) view.findViewById(R.id.buttonNext);

        // Get token on parameters
        if (getArguments() != null && !getArguments().isEmpty()) {
            String tokenID = getArguments().getString(TOKEN_ID_EXTRA, "");
            // A missing or empty token leaves user null, and recovery() then posts no change
            // request.
            if (tokenID != null && !tokenID.isEmpty()) {
                // Keep the token on the user sent to the backend
                user = new Person();
                user.setTokenID(tokenID);
            }
        }

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recovery();
            }
        });

        // Focus on password field and show keyboard
        SoftKeyboardHelper.showKeyboardEditText(editNewPassword, getActivity());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so responses posted while this fragment is paused are not
        // delivered here.
        EventBusHelper.register(EventBus.getDefault(), this);

        if (((ToolbarActivity) getActivity()).getSupportActionBar() != null) {
            ((ToolbarActivity) getActivity()).getSupportActionBar()
                    .setTitle(R.string.recovery_password);
            ((ToolbarActivity) getActivity()).getSupportActionBar()
                    .setDisplayHomeAsUpEnabled(true);
            ((ToolbarActivity) getActivity()).getSupportActionBar()
                    .setHomeAsUpIndicator(R.drawable.m_ic_action_cancel);
        }
    }

    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    /**
     * Recovery password after user provided new.
     * Send new password to servers.
     */
    public void recovery() {

        // Passwords shorter than 5 characters are rejected with a field error. "abcde" (5
        // characters) passes and "abcd" (4) does not.
        boolean error = false;

        // Check password is not too short
        if (editNewPassword.getText().toString().length() < 5) {
            editNewPassword.setError(getString(R.string.errTextTooShort));
            error = true;
        }

        // Check if error occurred
        if (error || user == null) return;

        // Show progress dialog
        progressDialog = ProgressDialog.show(getActivity(),
                "", getActivity().getString(R.string.progress_please_wait), true);

        // Send new password to servers
        if (user != null)
            EventBus.getDefault().post(new SignInService.ChangePasswordEvent(editNewPassword.getText()
                    .toString(), user));
    }

    /**
     * Handle password change response from servers.
     * Finish the activity when the password was changed.
     *
     * @param event response from servers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangePasswordResponseEvent(SignInService.ChangePasswordResponseEvent event) {
        // Hide progress dialog
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        // Hide keyboard
        SoftKeyboardHelper.hideKeyboardEditText(editNewPassword, getActivity());

        // Check if error occurred
        if (event.jsonResponse == null) return;

        // Reached only with a non-null response; a null one just closes the dialog and keyboard
        // without a message. 409, 404 and any unlisted code all show the same network error text,
        // and only 403 has its own.
        switch (event.jsonResponse.code()) {
            case 200: // HTTP 200 - Password successfully changed, close screen
                ToastHelper.make(R.string.snackbar_text_password_updated, getActivity());
                // finish() closes the whole host activity, not only this fragment.
                getActivity().finish();
                break;
            case 409: // HTTP 409
                ToastHelper.make(R.string.snackbar_text_network_error, getActivity());
                break;
            case 403: // HTTP 403 - This link was already used
                ToastHelper.make(R.string.link_already_used, getActivity());
                break;
            case 404: // HTTP 404
                ToastHelper.make(R.string.snackbar_text_network_error, getActivity());
                break;
            default: // Other unknown exception
                ToastHelper.make(R.string.snackbar_text_network_error, getActivity());
                break;
        }
    }

    /**
     * Handle error while trying to changePassword an user.
     * Show a message to warn that occurs a network error.
     *
     * @param event error event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangePasswordErrorEvent(SignInService.ChangePasswordErrorEvent event) {
        // Hide progress dialog
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        // Hide keyboard
        SoftKeyboardHelper.hideKeyboardEditText(editNewPassword, getActivity());

        // Transport failures end here. Nothing in this class blocks tapping the button again to
        // retry.
        ToastHelper.make(R.string.toastNetworkError, getActivity());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home pops the child back stack, and the method still returns whatever super reports.
            getChildFragmentManager().popBackStack();
        }
        return super.onOptionsItemSelected(item);
    }

}
