/*
 * Sign-up form for name, username or e-mail, password and a terms checkbox that posts a
 * SignUpEvent on the default EventBus and handles the reply on the main thread while registered
 * between onResume and onPause. onCreateView sets the username field's input type and hints from
 * the GlobalContents tool and placeholder, and requests company data whose reply, through
 * loadCompany, supplies the agreement link opened from the terms text. signUp validates the
 * fields, shows a progress dialog and posts the request. A 200 reply stores the user and the typed
 * name, binds the device and opens MainActivity. Any other status opens the secure code form for
 * the username carried by the reply.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalmeria.inevent.FcmInstanceIDListenerService;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SignInActivity;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.SoftKeyboardHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SignInService;
import com.google.gson.JsonObject;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/** SignUpFormFragment implements a form through which you can sign up.
 *  The form takes your name, e-mail and password in order to create an
 *  account on the backend.
 */
public class SignUpFormFragment extends Fragment {

    public static final String TAG = SignUpFormFragment.class.getCanonicalName();

    public static final String EVENT_ID_EXTRA = "EVENT_ID_EXTRA";
    public static final String EMAIL_EXTRA = "EMAIL_EXTRA";

    private ToolbarActivity mainActivity = null;

    private MaterialEditText editName;
    private MaterialEditText editUsername;
    private MaterialEditText editPassword;
    private CheckBox checkTerms;
    private Button buttonNext;

    private ProgressDialog progressDialog;

    private int eventID = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Arguments take precedence; saved state is read only when no arguments were set.
            eventID = getArguments().getInt(EVENT_ID_EXTRA, 0);
        } else if (savedInstanceState != null) {
            eventID = savedInstanceState.getInt(EVENT_ID_EXTRA, 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putInt(EVENT_ID_EXTRA, eventID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        // Load the layout.
        View v = inflater.inflate(R.layout.dialog_signup, container, false);

        // The reply reaches loadCompany only while this fragment is registered, which starts in
        // onResume; until a successful reply arrives, agreement stays null and the terms link
        // falls back to the privacy page.
        CompanyService.LoadCompanyEvent loadToolEvent = new CompanyService.LoadCompanyEvent(Constants.COMPANY_ID, getActivity());
        EventBus.getDefault().post(loadToolEvent);

        // Get the needed views.
        editName = (MaterialEditText) v.findViewById(R.id.editName);
        editUsername = (MaterialEditText) v.findViewById(R.id.editUsername);
        editPassword = (MaterialEditText) v.findViewById(R.id.editPassword);
        checkTerms = (CheckBox) v.findViewById(R.id.checkTerms);
        buttonNext = (Button) v.findViewById(R.id.buttonNext);

        Placeholder placeholder = GlobalContents.getPlaceholder(this.getActivity());

        // Prefills the username field with EMAIL_EXTRA only when that value is present and
        // non-empty.
        if (getArguments() != null && !getArguments().isEmpty()) {
            String email = getArguments().getString(EMAIL_EXTRA, "");
            if (email != null && !email.isEmpty()) editUsername.setText(email);
        }

        // input mask
        if (!GlobalContents.getTool(getActivity()).isUsername()) {
            editUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            editUsername.setHint(getActivity().getString(R.string.hintUsername_email));
            editUsername.invalidate();
        }
        else{
            editUsername.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // Each placeholder text replaces both the hint and the floating label only when it is
        // non-blank, so a placeholder username overrides the e-mail hint set above.
        if (placeholder.getAppPassword() != null && placeholder.getAppPassword().trim().length() > 0) {
            editPassword.setHint(placeholder.getAppPassword());
            editPassword.setFloatingLabelText(placeholder.getAppPassword());
        }

        if (placeholder.getAppUsername() != null && placeholder.getAppUsername().trim().length() > 0) {
            editUsername.setHint(placeholder.getAppUsername());
            editUsername.setFloatingLabelText(placeholder.getAppUsername());
        }

        if (placeholder.getAppName() != null && placeholder.getAppName().trim().length() > 0) {
            editName.setHint(placeholder.getAppName());
            editName.setFloatingLabelText(placeholder.getAppName());
        }

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });

        // The keyboard opens on the name field as the form appears.
        SoftKeyboardHelper.showKeyboardEditText(editName, getActivity());

        TextView textTerms = (TextView) v.findViewById(R.id.textTerms);
        if (textTerms != null) {
            textTerms.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The link opens only on ACTION_UP and the touch is consumed; other actions
                    // return false and pass through.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (getActivity() != null) {
                            Intent internetIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse((agreement == null) ? NetworkHelper.baseWebsite() + "en/privacy.php" : agreement));
                            startActivity(internetIntent);
                        }
                        return true;
                    }
                    return false;
                }
            });
        }

        return v;
    }

    /**
     * Reads the company JSON; any exception, such as a missing field or null body, is printed and
     * leaves agreement unchanged. A missing "shortName" throws before "agreement" is read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loadCompany(CompanyService.LoadToolResponse tResponse) {

        if (tResponse.response.isSuccessful()) {
            try {
                JsonObject jsonTool = tResponse.response.body().self;
                jsonTool.get("shortName").getAsString();
                agreement = jsonTool.get("agreement").getAsString();


            } catch (Exception e) { e.printStackTrace(); }

        }
    }
    /**
     * Agreement URL from the company reply; null until a successful reply sets it.
     */
    private String agreement;

    @Override
    public void onResume() {
        // Register the EventBus.
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
        // Casts the host to SignInActivity to set the title, so a host of another type throws
        // here.
        if (((ToolbarActivity) getActivity()).getSupportActionBar() != null) {

            ((SignInActivity) getActivity()).setToolbarTitle(getString(R.string.buttonSignUp));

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

    private void signUp(){

        // The terms check comes first; when it is unchecked, no field errors are shown.
        if (!checkTerms.isChecked()){
            ToastHelper.make(getString(R.string.please_accept_terms), getActivity());
            return;
        }

        // Check the errors.
        boolean hasError = false;
        // The two length checks overlap: "ab" matches both and the second message replaces the
        // first, while "abcd" shows only errUsernameInvalid. Name and password are not checked.
        if (editUsername.getText().toString().length() < 5){
            editUsername.setError(getString(R.string.errUsernameInvalid));
            hasError = true;
        }
        if (editUsername.getText().toString().length() < 3){
            editUsername.setError(getString(R.string.errTextTooShort));
            hasError = true;
        }

        if (!GlobalContents.getTool(getActivity()).isUsername()) {
            String email = editUsername.getText().toString();
            if (!PATTERN.matcher(email).matches()) {
                ToastHelper.make("Please, use a valid email address!", getActivity());
                hasError = true;
            }
        }

        if (hasError){
            return;
        }

        // Everything is fine, with no errors. Now we must show a progress dialog.
        progressDialog = ProgressDialog.show(getActivity(), "",
                getActivity().getString(R.string.signUpProgress), true);


        // All three values are sent as typed, without trimming; the outcome arrives as
        // SignUpResponseEvent or SignUpErrorEvent.
        SignInService.SignUpEvent event = new SignInService.SignUpEvent(
                editName.getText().toString(),
                editUsername.getText().toString(),
                editPassword.getText().toString()
        );
        EventBus.getDefault().post(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignUpResponseEvent(final SignInService.SignUpResponseEvent signUpResponseEvent) {

        // Dismiss the progress dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        SoftKeyboardHelper.hideKeyboardEditText(editName, getActivity());

        // With no response the dialog is already dismissed and the form stays as it is.
        if (signUpResponseEvent.jsonResponse == null) {
            // No response received.
        } else if (signUpResponseEvent.jsonResponse.code() == 200) {

            // A 200 reply with no body returns before anything is stored.
            if (signUpResponseEvent.jsonResponse.body() == null) return;
            JsonObject jsonUser =
                    signUpResponseEvent.jsonResponse.body().self;


            ContentHelper helper = ContentHelper.getContentHelper(getActivity());
            Person person = new Person(jsonUser);
            Event currentEvent = GlobalContents.getGlobalContents(getActivity()).getCurrentEvent();
            if (currentEvent != null) person.refresh(currentEvent, getActivity());

            // Saves the typed name under "signUp.name" before the user is inserted.
            ContentHelper.setKey(getActivity(), "signUp.name", editName.getText().toString());

            EventBus.getDefault().post(new PersonService.BindDeviceEvent(
                    person.getTokenID(),
                    "0",
                    FcmInstanceIDListenerService.getRegistrationId(getActivity())
            ));

            // Insert the user in the database.
            helper.insertAuthenticatedUser(person, getActivity());

            // Stored events are cleared after the user is saved and before MainActivity starts.
            Event.deleteAllEvents(getActivity());

            Intent mainIntent = new Intent(getActivity(), MainActivity.class);
            mainIntent.putExtra("eventID", eventID);
            // CLEAR_TOP with NEW_TASK removes activities above an existing MainActivity, and
            // finish then closes this activity.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            getActivity().startActivity(mainIntent);


            // Finish the activity, we are done here.
            getActivity().finish();
        } else {

            // Otherwise ask for the security code.
            SignInFragment.openSecureCodeForm(mainActivity, this, signUpResponseEvent.username, getFragmentManager());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignUpErrorEvent(final SignInService.SignUpErrorEvent signUpErrorEvent){

        // Dismiss the progress dialog.
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }

        SoftKeyboardHelper.hideKeyboardEditText(editName, getActivity());

        // Any error event shows the network error toast and keeps the form filled so the user can
        // retry.
        ToastHelper.make(R.string.toastNetworkError, getActivity());
    }

    /**
     * matches() needs the whole text to fit: something, an @, something, a dot, something; each
     * part may be empty, so "@." passes.
     */
    private final static String EMAIL_REGEX = ".*@.*\\..*";
    private final static Pattern PATTERN = Pattern.compile(EMAIL_REGEX);

}
