/*
 * Collects a secure code for the username given in the fragment arguments or saved state, posts a
 * sign-in request on the default EventBus, and handles the response or error event on the main
 * thread. The fragment registers through EventBusHelper in onResume and unregisters in onPause, so
 * the handlers run only while it is resumed. On a 200 reply it builds a Person from the returned
 * JSON, posts a device-binding event, stores the user, clears stored events, then starts
 * MainActivity with the eventID and finishes the host activity. Any other status, or an error
 * event, shows a toast and pops the back stack. The progress dialog opened by signIn is the state
 * shared with both handlers, which dismiss it first.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalmeria.inevent.FcmInstanceIDListenerService;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SoftKeyboardHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SignInService;
import com.google.gson.JsonObject;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/** 
 * SignInWithCodeFormFragment asks for the secure code
 * and signs in with it.
 */
public class SignInWithCodeFormFragment extends Fragment {

    public static final String TAG = SignInWithCodeFormFragment.class.getCanonicalName();

    public static final String EXTRA_USERNAME = "username";
    private MaterialEditText editSecureCode;
    private Button buttonNext;

    private ProgressDialog progressDialog;

    private int eventID = 0;
    private String username;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Arguments take precedence: saved state is read only when no arguments were set, so
            // arguments lacking a username leave it null even if saved state had one.
            eventID = getArguments().getInt("eventID", 0);
            username = getArguments().getString(EXTRA_USERNAME, null);
        } else if (savedInstanceState != null) {
            eventID = savedInstanceState.getInt("eventID", 0);
            username = savedInstanceState.getString(EXTRA_USERNAME, null);
        }
        // A missing username finishes the host activity, but the rest of the fragment setup still
        // runs after this call.
        if (username == null){
            getActivity().finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Save the event ID.
        outState.putInt("eventID", eventID);
        // These keys match the ones read in onCreate, so the values come back when the fragment is
        // recreated without arguments.
        outState.putString(EXTRA_USERNAME, username);
    }

    /** Returns the arguments to reconstruct the fragment. */
    private Bundle buildArguments(){

        // Uses the same keys that onCreate reads, so a new instance given this bundle gets the
        // same eventID and username.
        Bundle args = new Bundle();
        args.putInt("eventID", eventID);
        args.putString(EXTRA_USERNAME, username);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Load the layout.
        View v = inflater.inflate(R.layout.dialog_signin_with_code, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Requests the company data for Constants.COMPANY_ID each time the view is created.
        CompanyService.LoadCompanyEvent loadCompanyEvent = new CompanyService.LoadCompanyEvent(Constants.COMPANY_ID, getActivity());
        EventBus.getDefault().post(loadCompanyEvent);

        // Get the needed views.
        editSecureCode = (MaterialEditText) view.findViewById(R.id.editSecureCode);
        buttonNext = (Button) view.findViewById(R.id.buttonNext);

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    @Override
    public void onResume() {
        // Register the EventBus.
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
        // Casts the host to ToolbarActivity, so another host type throws here; the cancel icon
        // shown as home is handled in onOptionsItemSelected.
        if (((ToolbarActivity) getActivity()).getSupportActionBar() != null) {

            ((ToolbarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((ToolbarActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.m_ic_action_cancel);
        }
    }

    @Override
    public void onPause() {
        // Unregister the EventBus.
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    public void signIn(){

        // Check the errors.
        boolean hasError = false;
        // A code shorter than 3 characters, e.g. "12", sets a field error and returns before any
        // dialog or request.
        if (editSecureCode.getText().toString().length() < 3){
            editSecureCode.setError(getString(R.string.errTextTooShort));
            hasError = true;
        }
        if (hasError){
            return;
        }

        // Everything is fine, with no errors. Now we must show a progress dialog.
        progressDialog = ProgressDialog.show(getActivity(), "",
                getActivity().getString(R.string.signInProgress), true);


        // The code is sent exactly as typed, without trimming; the outcome comes back as
        // SignInResponseEvent or SignInErrorEvent.
        SignInService.SignInWithCodeEvent event = new SignInService.SignInWithCodeEvent(username, editSecureCode.getText().toString());
        EventBus.getDefault().post(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInResponseEvent(final SignInService.SignInResponseEvent signInResponseEvent){

        // Dismiss the progress dialog.
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }

        SoftKeyboardHelper.hideKeyboardEditText(editSecureCode, getActivity());

        // With no response the dialog is already dismissed and nothing else happens, leaving the
        // form on screen.
        if (signInResponseEvent.jsonResponse == null){
            // No response received.
        }
        else if (signInResponseEvent.jsonResponse.code() == 200){

            // A 200 reply with no body returns before any user is stored.
            if (signInResponseEvent.jsonResponse.body() == null) return;
            JsonObject jsonUser =
                    signInResponseEvent.jsonResponse.body().self;

            ContentHelper helper = ContentHelper.getContentHelper(getActivity());
            Person person = new Person(jsonUser);
            Event currentEvent = GlobalContents.getGlobalContents(getActivity()).getCurrentEvent();
            // The person is refreshed against the current event only when one is set.
            if (currentEvent != null) person.refresh(currentEvent, getActivity());
            // Binds the device using the person's token, the fixed value "0" and the FCM
            // registration id.
            EventBus.getDefault().post(new PersonService.BindDeviceEvent(
                    person.getTokenID(),
                    "0",
                    FcmInstanceIDListenerService.getRegistrationId(getActivity())
            ));

            helper.insertAuthenticatedUser(person, getActivity());

            // Stored events are cleared after the authenticated user is saved and before
            // MainActivity starts.
            Event.deleteAllEvents(getActivity());

            Intent mainIntent = new Intent(getActivity(), MainActivity.class);
            // CLEAR_TOP with NEW_TASK removes activities above an existing MainActivity, and
            // finishing this activity removes the sign-in screen too.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mainIntent.putExtra("eventID", eventID);
            getActivity().startActivity(mainIntent);

            // Finish the activity, we are done here.
            getActivity().finish();

        } else {

            // getFragmentManager pops the back stack this fragment was added to.
            ToastHelper.make(getString(R.string.toastWrongCodeGiven), getActivity());
            // We go back to the previous fragment.
            getFragmentManager().popBackStack();

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInErrorEvent(SignInService.SignInErrorEvent signInErrorEvent){

        // Dismiss the progress dialog.
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }

        // Every error event shows the same wrong-code toast as a non-200 response.
        ToastHelper.make(getString(R.string.toastWrongCodeGiven), getActivity());
        // We go back to the previous fragment.
        getFragmentManager().popBackStack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home pops the fragment's back stack, and the item is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            getFragmentManager().popBackStack();
        }
        return super.onOptionsItemSelected(item);
    }
}
