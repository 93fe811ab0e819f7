/*
 * Collects a two-factor sign-in code and submits it on the default EventBus, while a 60-second
 * countdown controls when the code can be requested again by email. The event ID, person JSON,
 * username and password come from the arguments or the saved state, are written back in
 * onSaveInstanceState, and the person is parsed in onCreate. A missing or non-two-factor person
 * sends the screen back at once. Submitting and resending both post events whose replies reach the
 * same handler, onTwoFactor, which uses isFromResend to tell a resend reply from a code check.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.FragmentManagerHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.SignInService;
import com.google.gson.JsonParser;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SignInTwoFactorCodeFormFragment extends Fragment {

    public static final String TAG = SignInTwoFactorCodeFormFragment.class.getCanonicalName();

    /**
     * Set in onCreateView, so it is null until the view exists; onTwoFactor uses its
     * coordinatorLayout to host snackbars.
     */
    private ToolbarActivity mainActivity = null;

    private ConstraintLayout resendCodeContainer;
    private TextView chronometerResend;
    private TextView textViewTimer;

    /**
     * Stays 0 when no value is supplied, and is handed on unchanged to SignInInfo after a
     * successful sign-in.
     */
    private int eventID = 0;
    /**
     * Kept as a raw string rather than a Person so it can be put straight into the saved-state
     * Bundle; defaults to "{}".
     */
    private String personJson;

    private Person person;

    private ProgressDialog progressDialog;

    private String username;
    private String password;

    /**
     * Set by a resend tap and cleared by the next response; while it is true, a 200 reply does not
     * complete the sign-in.
     */
    private boolean isFromResend = false;

    /**
     * Blocks repeat taps on buttonNext; it is set on tap and cleared only when a response arrives
     * with a null jsonResponse.
     */
    private boolean disabled = false;

    /**
     * Holds the timer most recently started by setCountdown, so onDestroyView can cancel it before
     * its callbacks touch released views.
     */
    private CountDownTimer countDownTimer;


    public SignInTwoFactorCodeFormFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments take precedence: when any are set, the saved state is ignored, and it is read
        // only when there are no arguments.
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

        // Any parse failure, such as malformed text or JSON that is not an object, is caught and
        // leaves person null; the default "{}" parses, and then isTwoFactor decides.
        try {
            person = new Person(new JsonParser().parse(personJson).getAsJsonObject());
        } catch (Exception ignored) {
            // Invalid JSON leaves person null
        }

        // Leaves through popBackStackAndResume with index 0 when there is nothing to verify.
        if (person == null || !person.isTwoFactor()) {
            FragmentManagerHelper.popBackStackAndResume(getFragmentManager(), 0);
        }
    }

    /**
     * Saves the same four keys that onCreate reads, so its saved-state branch can rebuild the
     * fields.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("eventID", eventID);
        outState.putString("personJson", personJson);
        outState.putString("username", username);
        outState.putString("password", password);
    }

    /**
     * Expects a Bundle with the keys eventID, personJson, username and password, as built by
     * SignInTwoFactorSelectFormFragment on a 200 reply.
     */
    public static SignInTwoFactorCodeFormFragment newInstance(Bundle arguments) {
        SignInTwoFactorCodeFormFragment fragment = new SignInTwoFactorCodeFormFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_two_factor_code, container, false);
        mainActivity = (ToolbarActivity) getActivity();

        MaterialEditText editCode = (MaterialEditText) view.findViewById(R.id.editCode);
        Button buttonNext = (Button) view.findViewById(R.id.buttonNext);
        textViewTimer = (TextView) view.findViewById(R.id.textViewTimer);
        chronometerResend =  (TextView) view.findViewById(R.id.chronometerResend);
        resendCodeContainer = (ConstraintLayout) view.findViewById(R.id.resendCodeContainer);
        // The container starts out not clickable, and onFinish in setCountdown makes it clickable
        // again.
        resendCodeContainer.setClickable(false);
        setCountdown();
        resendCodeContainer.setOnClickListener(click -> {
            // A GONE chronometer means the countdown has finished, because onFinish hides it; a
            // resend always asks for the email channel and then restarts the countdown.
            if (chronometerResend.getVisibility() == View.GONE) {
                isFromResend = true;
                chronometerResend.setVisibility(View.VISIBLE);
                textViewTimer.setText(R.string.you_can_resend_code);
                EventBus.getDefault().post(new SignInService.SignInTwoFactorEvent(username, password, "email"));
                setCountdown();
            } else {
                Toast.makeText(getActivity(), R.string.you_need_to_wait_to_resend_code,
                                Toast.LENGTH_SHORT).show();
            }
        });

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is not cleared by a 200 or by the error handler; in those cases the
                // screen is either left or replaced.
                if (disabled) return;
                disabled = true;

                // Show progress dialog
                progressDialog = ProgressDialog.show(getActivity(),
                        "", getActivity().getString(R.string.signInProgress), true);

                // Try to sign in with user data and post
                EventBus.getDefault().post(new SignInService.SignInTwoFactorCodeEvent(username, password,
                        editCode.getText().toString()));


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

    @Override
    public void onDestroyView() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroyView();
    }

    /**
     * Handles replies both to code checks and to resend requests. Only a 200 reply that is not
     * from a resend signs in, passing a Person built from the body's self with the two-factor flag
     * true. Every other status shows a snackbar and returns with popBackStackAndResume(..., 0).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTwoFactor(SignInService.SignInResponseEvent event) {
        // Hide progress dialog
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        // Check if valid response
        if (event.jsonResponse == null) {
            // A null response re-enables submit and forgets the resend marker, so the next tap
            // starts clean.
            disabled = false;
            isFromResend = false;
            return;
        }

        // Treat the data
        switch (event.jsonResponse.code()) {
            case 200: // HTTP 200 - OK, authenticated
                if (!isFromResend) {
                    SignInFragment.successSignIn(getActivity(), this, new SignInFragment.SignInInfo(username,
                            password, new Person(event.jsonResponse.body().self), eventID, true));
                }
                isFromResend = false;
                break;
            case 409: // HTTP 409 - Empty fields
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastEmptyFields);
                FragmentManagerHelper.popBackStackAndResume(getFragmentManager(), 0);
                break;
            // 400 falls through to the 403 branch, so both show the wrong-code message.
            case 400: // user wrong code
            case 403: // HTTP 403 - Wrong code
                SnackbarHelper.make(mainActivity.coordinatorLayout, getString(R.string.toastWrongCodeProvided));
                FragmentManagerHelper.popBackStackAndResume(getFragmentManager(), 0);
                break;
            case 401: // HTTP 401 - Password incorrect
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.passwordIncorrect);
                FragmentManagerHelper.popBackStackAndResume(getFragmentManager(), 0);
                break;
            default: // Other unknown exception
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastNetworkError);
                FragmentManagerHelper.popBackStackAndResume(getFragmentManager(), 0);
                break;
        }
    }

    /**
     * Greys both labels, then starts a 60000 ms timer that ticks every 1000 ms. For example,
     * millisUntilFinished 59800 gives s = 59 and shows "00:59", and 7400 gives s = 7 and shows
     * "00:07".
     */
    public void setCountdown() {
        textViewTimer.setTextColor(getResources().getColor(R.color.reStrokePaleGray));
        chronometerResend.setTextColor(getResources().getColor(R.color.reStrokePaleGray));
        countDownTimer = new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {
                long s = millisUntilFinished / 1000;
                // Seconds above 9 already have two digits; lower values get a leading zero so the
                // text always reads as mm:ss.
                if (s > 9) {
                    chronometerResend.setText("00:" + s);
                } else {
                    chronometerResend.setText("00:0" + s);
                }
            }

            // Restores the resend state: the container becomes clickable, the chronometer is
            // hidden (the GONE state the resend listener checks for), and the label and colours
            // switch to the resend prompt.
            public void onFinish() {
                resendCodeContainer.setClickable(true);
                chronometerResend.setVisibility(View.GONE);
                textViewTimer.setTextColor(getResources().getColor(R.color.actionBarBackground));
                chronometerResend.setTextColor(getResources().getColor(R.color.actionBarBackground));
                textViewTimer.setText(R.string.resend_code);
                chronometerResend.setVisibility(View.GONE);
            }
        }.start();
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
        FragmentManagerHelper.popBackStackAndResume(getFragmentManager(), 0);
    }

    /**
     * The home item pops this fragment's child fragment manager; the value returned comes from the
     * superclass either way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getChildFragmentManager().popBackStack();
        }
        return super.onOptionsItemSelected(item);
    }

}
