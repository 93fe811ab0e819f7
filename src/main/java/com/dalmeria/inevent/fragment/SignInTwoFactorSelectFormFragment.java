/*
 * Lets a two-factor user choose whether the sign-in code is sent by email or by SMS, posting a
 * SignInTwoFactorEvent on the default EventBus with channel "email" or "telephone". The event ID,
 * person JSON, username and password are read in onCreate from the arguments or the saved state,
 * and are saved again in onSaveInstanceState. On a 200 reply it pushes a
 * SignInTwoFactorCodeFormFragment built from the same values into R.id.container. Any other
 * status, or a SignInErrorEvent, shows a message and calls the activity's onBackPressed.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.BundleHelper;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.FragmentManagerHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.SignInService;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SignInTwoFactorSelectFormFragment extends Fragment {

    public static final String TAG = SignInTwoFactorSelectFormFragment.class.getCanonicalName();

    /**
     * Assigned in onCreateView; its coordinatorLayout hosts the snackbars shown for non-200
     * replies.
     */
    private ToolbarActivity mainActivity = null;

    private int eventID = 0;
    private String personJson;

    private Person person;

    private ProgressDialog progressDialog;

    private String username;
    private String password;

    /**
     * Shared by both buttons, so only one code request can be pending; it is cleared by a null
     * response or a 200 reply.
     */
    private boolean disabled = false;

    public SignInTwoFactorSelectFormFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments win over the saved state; the saved state is read only when no arguments were
        // set.
        if (getArguments() != null) {
            eventID = getArguments().getInt("eventID", 0);
            personJson = getArguments().getString("personJson", "{}");
            username = getArguments().getString("username", "");
            password = getArguments().getString("password", "");
        } else if (savedInstanceState != null) {
            eventID = savedInstanceState.getInt("eventID", 0);
            personJson = savedInstanceState.getString("personJson", "{}");
            username = savedInstanceState.getString("username", "");
            password = savedInstanceState.getString("password", "");
        }

        // A parse failure of any kind is swallowed and leaves person null; the default "{}"
        // parses, and then isTwoFactor decides.
        try {
            person = new Person(new JsonParser().parse(personJson).getAsJsonObject());
        } catch (Exception ignored) {
            // Invalid JSON leaves person null
        }

        // A missing or non-two-factor person leaves through the activity's back press during
        // onCreate.
        if (person == null || !person.isTwoFactor()) getActivity().onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("eventID", eventID);
        outState.putString("personJson", personJson);
        outState.putString("username", username);
        outState.putString("password", password);
    }

    /**
     * Expects a Bundle with the keys eventID, personJson, username and password.
     */
    public static SignInTwoFactorSelectFormFragment newInstance(Bundle arguments) {
        SignInTwoFactorSelectFormFragment fragment = new SignInTwoFactorSelectFormFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_two_factor_select, container, false);
        mainActivity = (ToolbarActivity) getActivity();
        // With no person, the bare layout is returned with no labels or listeners set, because
        // onCreate has already requested going back.
        if (person == null) return view;

        Button buttonEmail = (Button) view.findViewById(R.id.buttonVerifyByEmail);
        Button buttonSms = (Button) view.findViewById(R.id.buttonVerifyBySms);

        // Each label is a format string filled with the address the code would go to.
        // getTelephone() is used directly with isEmpty, so it must not be null, and an empty
        // number hides the SMS option.
        buttonEmail.setText(String.format(getString(R.string.button_two_factor_verify_by_email), person.getEmail()));
        buttonSms.setText(String.format(getString(R.string.button_two_factor_verify_by_sms), person.getTelephone()));

        if (person.getTelephone().isEmpty()) {
            buttonSms.setVisibility(View.GONE);
        }

        buttonEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores taps while a request from either button is pending.
                if (disabled) return;
                disabled = true;

                // Show progress dialog
                progressDialog = ProgressDialog.show(getActivity(),
                        "", getActivity().getString(R.string.progress_please_wait), true);

                // Request the code by email
                EventBus.getDefault().post(new SignInService.SignInTwoFactorEvent(username, password, "email"));


            }
        });

        buttonSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same flag as the email button, so tapping one button also blocks the
                // other.
                if (disabled) return;
                disabled = true;

                // Show progress dialog
                progressDialog = ProgressDialog.show(getActivity(),
                        "", getActivity().getString(R.string.progress_please_wait), true);

                // Request the code by telephone
                EventBus.getDefault().post(new SignInService.SignInTwoFactorEvent(username, password, "telephone"));


            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    /**
     * A reply with a null jsonResponse only re-enables the buttons and keeps this screen. A 200
     * reply moves on to code entry, and every other status shows a snackbar and goes back.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTwoFactor(SignInService.SignInResponseEvent event) {
        // Hide progress dialog
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        // Check if valid response
        if (event.jsonResponse == null) {
            disabled = false;
            return;
        }

        // Treat the data
        switch (event.jsonResponse.code()) {
            case 200: // HTTP 200 - OK, code sent
                    // Re-enabled before the push, so the buttons work again if the user returns to
                    // this screen.
                    disabled = false;
                    // The next screen gets person.getJson() rather than the stored personJson
                    // string, along with the stored event ID and credentials.
                    SignInTwoFactorCodeFormFragment signInTwoFactorCodeFormFragment = SignInTwoFactorCodeFormFragment.newInstance(
                            BundleHelper.init()
                                    .put("eventID", eventID)
                                    .put("personJson", person.getJson())
                                    .put("username", username)
                                    .put("password", password)
                                    .create()
                    );
                    // Passes this fragment, the container, the new fragment and its TAG to
                    // pushStackAndPause.
                    FragmentManagerHelper.pushStackAndPause(this, getFragmentManager(),
                            R.id.container, signInTwoFactorCodeFormFragment,
                            SignInTwoFactorCodeFormFragment.TAG);
                break;

            // Each non-200 status differs only in its message; all of them leave through
            // onBackPressed.
            case 409: // HTTP 409 - Empty fields
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastEmptyFields);
                getActivity().onBackPressed();
                break;
            case 401: // HTTP 401 - Password incorrect
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.passwordIncorrect);
                getActivity().onBackPressed();
                break;
            default: // Other unknown exception
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastNetworkError);
                getActivity().onBackPressed();
                break;
        }
    }


    /**
     * Handle error while trying to sign in an user.
     * Show a message to warn that occurs a network error.
     * @param event error event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTwoFactorError(SignInService.SignInErrorEvent event) {
        // Hide progress dialog
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        // Show warn
        ToastHelper.make(R.string.toastNetworkError, getActivity());

        // Back to sign in form
        getActivity().onBackPressed();
    }

    /**
     * The home item pops the back stack of the manager this fragment belongs to, then defers to
     * the superclass for the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getFragmentManager().popBackStack();
        }
        return super.onOptionsItemSelected(item);
    }

}
