/*
 * Runs the sign-in screen inside SignInActivity. Depending on the Tool flags, it shows either a
 * one-time join form that asks only for a name, or the full username and password form with
 * optional Facebook, LinkedIn and QR-code entry points. Requests go out as EventBus posts for
 * sign-in, person creation, event loading and account checks. The answers come back through the
 * @Subscribe methods, which receive events only between onResume and onPause. The progressDialog
 * field is shared: signIn and searchEventsForPasswordRecovery open it, and the matching response
 * or error handler closes it. Password and one-time logins end in successSignIn, while the
 * Facebook path repeats the same storing and restart steps inline.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.inevent.FcmInstanceIDListenerService;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScannerActivity;
import com.dalmeria.inevent.SignInActivity;
import com.dalmeria.inevent.SignInWithLinkedInActivity;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.BundleHelper;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.FragmentManagerHelper;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.SoftKeyboardHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SignInService;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.JsonObject;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Must be hosted by a SignInActivity, because onCreate, onViewCreated and onResume cast
 * getActivity() to it and would throw ClassCastException otherwise.
 */
public class SignInFragment
        extends Fragment {

    public static final String TAG = SignInFragment.class.getCanonicalName();

    private MaterialEditText editUsername;
    private MaterialEditText editPassword;
    private MaterialEditText editName;
    private Button buttonNext;
    private TextView textTerms;
    /**
     * Social login buttons. Each one is hidden when its Tool flag is off, and all of them are
     * hidden when noSN is set.
     */
    private View loginFacebook;
    private View loginLinkedIn;
    private View loginQrCode;
    /**
     * Host activity, read again in onCreate, onViewCreated and onResume. The Facebook click
     * handler stores its login flag and CallbackManager on it, and the snackbars use its
     * coordinatorLayout.
     */
    private SignInActivity mainActivity = null;
    /**
     * Progress dialog used only by the Facebook path and closed in onFacebookSignedInEvent. It is
     * separate from progressDialog below.
     */
    private ProgressDialog dialog = null;
    private Tool tool;
    /**
     * Event the user came from, 0 when none was passed. It is handed on to the scanner, the
     * sign-up and forgot-password forms, and MainActivity.
     */
    private int eventID = 0;
    /**
     * True only while a password-recovery event search is in flight, so onEventsLoaded ignores
     * event lists that other parts of the app requested.
     */
    private boolean loadingEvents = false;
    /**
     * Set when the Tool enables none of Facebook, LinkedIn or QR-code login. It keeps the social
     * area's separator hidden even when the keyboard listener shows the area again.
     */
    private boolean noSN = false;
    /**
     * Shared by the password sign-in, one-time creation and event-search flows. Each response or
     * error handler closes it only if it is still showing.
     */
    private ProgressDialog progressDialog;

    /**
     * Credentials last submitted. getUsername and getPassword fall back to these when the text
     * fields are empty, which matters in one-time login because its generated values are never
     * written into any field.
     */
    private String username;
    private String password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (SignInActivity) getActivity();
        tool = GlobalContents.getTool(getActivity());

        if (getArguments() != null) {
            eventID = getArguments().getInt("eventID", 0);
        } else if (savedInstanceState != null) {
            eventID = savedInstanceState.getInt("eventID", 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("eventID", eventID);
    }

    /**
     * Packs eventID under the same "eventID" key that onCreate reads.
     */
    private Bundle buildArguments() {
        final Bundle bundle = new Bundle();
        bundle.putInt("eventID", eventID);
        return bundle;
    }

    /**
     * Agreement URL, filled asynchronously by loadCompany. While it is null, the terms link opens
     * the site's privacy page instead.
     */
    private String agreement;
    /**
     * Reads the agreement only from a successful response. A missing key gives null from get(),
     * and the resulting exception is caught, so agreement keeps its previous value.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loadCompany(CompanyService.LoadToolResponse ev) {
        if(ev.response.isSuccessful()){
            try {
                JsonObject j = ev.response.body().self;

                String shortName = j.get("shortName").getAsString();
                agreement = j.get("agreement").getAsString();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        // Posts the company request before the view is built, so the agreement can arrive while
        // the user is still filling the form.
        EventBus.getDefault().post(new CompanyService.LoadCompanyEvent(Constants.COMPANY_ID, getActivity()));

        final View view;

        // One-time login inflates the join layout and gets no keyboard listener; onViewCreated
        // then wires only buttonNext for it.
        if (tool.isOneTimeLogin()) {
            view = inflater.inflate(R.layout.dialog_join, container, false);
        } else {
            view = inflater.inflate(R.layout.dialog_signin, container, false);

            // Collapses the social sign in area while the keyboard is shown
            mainActivity.setOnKeyboardDisplayListener(new ToolbarActivity.OnKeyboardDisplayListener() {
                @Override
                public void onShow() {
                    // The listener is held by the activity and can fire after the view is gone. In
                    // that case getView() is null and the callback returns early.
                    if (getView() == null) {
                        return;
                    }

                    final View signInSn = getView().findViewById(R.id.signInSn);
                    final View signInForm = getView().findViewById(R.id.signInForm);

                    signInSn.setVisibility(View.GONE);
                    getView().findViewById(R.id.socialSeparator).setVisibility(View.GONE);

                    LinearLayout.LayoutParams paramsSignInSn = (LinearLayout.LayoutParams) signInSn.getLayoutParams();

                    // Set only on a change: setLayoutParams asks for another layout pass, which
                    // calls this listener again.
                    if (paramsSignInSn != null && paramsSignInSn.weight != 0f) {
                        // Weight 0 on the social area and 1 on the form gives the form all of the
                        // LinearLayout's weighted space while the keyboard is up.
                        paramsSignInSn.weight = 0f;
                        signInSn.setLayoutParams(paramsSignInSn);
                    }

                    LinearLayout.LayoutParams paramsSignInForm = (LinearLayout.LayoutParams) signInForm.getLayoutParams();

                    if (paramsSignInForm != null && paramsSignInForm.weight != 1f) {
                        paramsSignInForm.weight = 1f;
                        signInForm.setLayoutParams(paramsSignInForm);
                    }
                }

                @Override
                public void onHide() {
                    if (getView() == null) {
                        return;
                    }

                    final View signInSn = getView().findViewById(R.id.signInSn);
                    final View signInForm = getView().findViewById(R.id.signInForm);

                    signInSn.setVisibility(View.VISIBLE);

                    // The separator comes back only when at least one social provider exists.
                    // Otherwise onViewCreated hid it and it stays hidden.
                    if (!noSN) {
                        getView().findViewById(R.id.socialSeparator).setVisibility(View.VISIBLE);
                    }

                    LinearLayout.LayoutParams paramsSignInSn = (LinearLayout.LayoutParams) signInSn.getLayoutParams();

                    // Restores the 0.35 / 0.65 split between the social area and the form.
                    // Comparing against the same float casts lets an unchanged weight be
                    // recognised, so no extra layout pass is requested.
                    if (paramsSignInSn != null && paramsSignInSn.weight != (float) 0.35) {
                        paramsSignInSn.weight = (float) 0.35;
                        signInSn.setLayoutParams(paramsSignInSn);
                    }

                    LinearLayout.LayoutParams paramsSignInForm = (LinearLayout.LayoutParams) signInForm.getLayoutParams();

                    if (paramsSignInForm != null && paramsSignInForm.weight != (float) 0.65) {
                        paramsSignInForm.weight = (float) 0.65;
                        signInForm.setLayoutParams(paramsSignInForm);
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fetches the host and Tool again so both match the activity the fragment is attached to
        // now.
        mainActivity = (SignInActivity) getActivity();
        tool = GlobalContents.getTool(getActivity());

        ImageView imageReal = (ImageView) view.findViewById(R.id.imageReal);

        loginFacebook = view.findViewById(R.id.buttonFacebook);
        loginLinkedIn = view.findViewById(R.id.buttonLinkedIn);
        loginQrCode = view.findViewById(R.id.buttonQrCode);

        editName = (MaterialEditText) view.findViewById(R.id.editName);
        editUsername = (MaterialEditText) view.findViewById(R.id.editUsername);
        editPassword = (MaterialEditText) view.findViewById(R.id.editPassword);

        buttonNext = (Button) view.findViewById(R.id.buttonNext);

        if (!tool.isOneTimeLogin()) {
            // With no social provider enabled, noSN is set and both the social area and its
            // separator are hidden. handleTypesOfSignIn then leaves the individual buttons
            // untouched.
            if (!tool.isFacebookLogin() &&
                    !tool.isLinkedInLogin() &&
                    !tool.isQrCodeLogin()) {
                noSN = true;
                view.findViewById(R.id.socialSeparator).setVisibility(View.GONE);
                view.findViewById(R.id.signInSn).setVisibility(View.GONE);
            }

            handleTypesOfSignIn(tool, noSN);

            ((TextView) view.findViewById(R.id.textDisclaimer)).setText(getString(R.string.signInDisclaimer));

            // Hides each disabled provider's button whatever the value of noSN.
            if (!tool.isFacebookLogin()) loginFacebook.setVisibility(View.GONE);
            if (!tool.isLinkedInLogin()) loginLinkedIn.setVisibility(View.GONE);
            if (!tool.isQrCodeLogin()) loginQrCode.setVisibility(View.GONE);

            // Click handlers are attached only for enabled providers, and none are attached when
            // noSN is set.
            if (!noSN) {
                if (tool.isQrCodeLogin()) {
                    loginQrCode.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Starts the scanner in LOGIN mode with the eventID. It then finishes
                            // this activity, so leaving the scanner does not return to this
                            // screen.
                            Intent i = new Intent(getActivity(), ScannerActivity.class);
                            i.putExtra("eventID", eventID);
                            i.putExtra("type", QrCodeScannerHelper.TYPE.LOGIN);
                            getActivity().startActivity(i);
                            getActivity().finish();
                        }
                    });
                }

                if (tool.isFacebookLogin()) {
                    loginFacebook.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Marks the host as being in a Facebook login and stores a new
                            // CallbackManager on it. The callback below is registered against that
                            // manager again on every click.
                            mainActivity.facebookLogin = true;
                            FacebookSdk.sdkInitialize(mainActivity.getApplicationContext());
                            mainActivity.fbCallbackManager = CallbackManager.Factory.create();
                            LoginManager.getInstance().registerCallback(mainActivity.fbCallbackManager, new FacebookCallback<LoginResult>() {
                                @Override
                                public void onSuccess(LoginResult loginResult) {
                                    // Start dialog progress
                                    dialog = ProgressDialog.show(mainActivity, "", getString(R.string.signInProgress), true);
                                    // Sends the Facebook access token string to the backend. The
                                    // reply arrives in onFacebookSignedInEvent, which closes the
                                    // dialog opened just above.
                                    EventBus.getDefault().post(new SignInService.FacebookDoSignInEvent(loginResult.getAccessToken().getToken()));
                                }

                                @Override
                                public void onCancel() {
                                    // User cancelled the permissions request. Nothing to do here.
                                }

                                @Override
                                public void onError(FacebookException e) {
                                    // Every SDK error is reported to the user as a permissions
                                    // problem.
                                    ToastHelper.make(R.string.toastAcceptPermissions, mainActivity);
                                }
                            });
                            // Forces the login into a web view rather than the Facebook app, then
                            // asks for the public_profile and email read permissions.
                            LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);
                            LoginManager.getInstance().logInWithReadPermissions(mainActivity,
                                    Arrays.asList("public_profile", "email"));
                        }
                    });
                }

                if (tool.isLinkedInLogin() && !noSN) {
                    loginLinkedIn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // LinkedIn sign-in runs in its own activity, started for a result with
                            // request code 7 through the host. The result therefore goes to
                            // SignInActivity, not to this fragment. The fade-in replaces the
                            // default transition.
                            final Intent intent = new Intent(mainActivity, SignInWithLinkedInActivity.class);
                            mainActivity.startActivityForResult(intent, 7);
                            mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.none);
                        }
                    });
                }
            }

            textTerms = (TextView) view.findViewById(R.id.textTerms);
            // The terms view is optional, and its listener is attached only when the view exists.
            if (textTerms != null) {
                textTerms.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Acts when the finger lifts and consumes only that event. Other touch
                        // actions return false and fall through to the view's own handling.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (getActivity() != null) {
                                // Opens agreement once loadCompany has set it, otherwise the
                                // privacy page under NetworkHelper.baseWebsite().
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(agreement == null ?
                                                NetworkHelper.baseWebsite() + "en/privacy.php" :
                                                agreement));
                                startActivity(browserIntent);
                            }

                            return true;
                        } else {
                            return false;
                        }
                    }
                });
            }

            final Placeholder placeholder = GlobalContents.getPlaceholder(getActivity());

            // Server-provided labels replace the layout's hint only when they are not blank. For
            // example, a placeholder of "  " trims to length 0 and leaves the default hint.
            if (placeholder.getAppPassword() != null && placeholder.getAppPassword().trim().length() > 0) {
                editPassword.setHint(placeholder.getAppPassword());
                editPassword.setFloatingLabelText(placeholder.getAppPassword());
            }

            if (placeholder.getAppUsername() != null && placeholder.getAppUsername().trim().length() > 0) {
                editUsername.setHint(placeholder.getAppUsername());
                editUsername.setFloatingLabelText(placeholder.getAppUsername());
            }

            final LinearLayout buttonForgotPassword = (LinearLayout) view.findViewById(R.id.buttonForgotPassword);

            // Sign-up is offered only when registration is enabled, and it opens
            // SignUpFormFragment with the current eventID.
            if (!GlobalContents.getTool(getActivity()).isRegistration()) {
                view.findViewById(R.id.buttonSignUp).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.buttonSignUp).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSignUpForm(mainActivity, SignInFragment.this, eventID);
                    }
                });
            }

            if (buttonForgotPassword != null) {
                // Handles touches the same way as the terms link. A tap starts the event search
                // that decides which event's password is recovered.
                buttonForgotPassword.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            searchEventsForPasswordRecovery();
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
            }
        }

        // Wired in both layouts, because signIn itself branches on the one-time flag.
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFacebookSignedInEvent(SignInService.FacebookSignedInEvent facebookSignedInEvent) {
        dialog.dismiss();

        if (facebookSignedInEvent.jsonResponse.body() != null) {
            final ContentHelper contentHelper = ContentHelper.getContentHelper(mainActivity);
            final Person person = new Person(facebookSignedInEvent.jsonResponse.body().self.getAsJsonObject());
            final Event currentEvent = GlobalContents.getGlobalContents(mainActivity).getCurrentEvent();

            if (currentEvent != null) {
                person.refresh(currentEvent, mainActivity);
            }

            // Binds this device's FCM registration id to the person's token.
            EventBus.getDefault().post(new PersonService.BindDeviceEvent(
                    person.getTokenID(), "0", FcmInstanceIDListenerService.getRegistrationId(getActivity())));

            contentHelper.insertAuthenticatedUser(person, mainActivity);
            Event.deleteAllEvents(mainActivity);

            final Intent intent = new Intent(mainActivity, MainActivity.class);
            intent.putExtra("eventID", eventID);
            // CLEAR_TOP removes activities stacked above an existing MainActivity, and finish()
            // removes the sign-in activity, so Back does not return to sign-in.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainActivity.startActivity(intent);
            mainActivity.finish();
        } else {
            EventBus.getDefault().post(new SignInService.FacebookSignInErrorEvent());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFacebookSignInErrorEvent(SignInService.FacebookSignInErrorEvent facebookSignedInEvent) {
        ToastHelper.make(R.string.toastNetworkError, mainActivity);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity = (SignInActivity) getActivity();
        tool = GlobalContents.getTool(getActivity());

        // Sets the toolbar title and the close button
        if (((ToolbarActivity) getActivity()).getSupportActionBar() != null) {
            ((ToolbarActivity) getActivity()).setToolbarTitle(getString(R.string.SignIn));
            ((ToolbarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((ToolbarActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.m_ic_action_cancel);
        }

        // Registered after the host and Tool are refreshed, so handlers running from this point on
        // see the current activity.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    /**
     * Sets each social button's visibility from its Tool flag. With noSN set it does nothing,
     * because the whole social area is already hidden.
     */
    private void handleTypesOfSignIn(final Tool tool, final boolean noSN) {
        if (!noSN) {
            if (tool.isFacebookLogin()) loginFacebook.setVisibility(View.VISIBLE);
            else loginFacebook.setVisibility(View.GONE);
            if (tool.isLinkedInLogin()) loginLinkedIn.setVisibility(View.VISIBLE);
            else loginLinkedIn.setVisibility(View.GONE);
            if (tool.isQrCodeLogin()) loginQrCode.setVisibility(View.VISIBLE);
            else loginQrCode.setVisibility(View.GONE);
        }
    }

    /**
     * Checks input locally before anything is sent. In normal mode the username needs at least 5
     * characters and the password at least 3; in one-time mode the name needs at least 3. Every
     * failing field is marked in the same pass, so a 4-character username with a 2-character
     * password shows both errors.
     */
    public void signIn() {
        boolean error = false;

        if (!tool.isOneTimeLogin()) {
            if (editUsername.getText().toString().length() < 5) {
                editUsername.setError(getString(R.string.errUsernameInvalid));
                error = true;
            }

            if (editPassword.getText().toString().length() < 3) {
                editPassword.setError(getString(R.string.errTextTooShort));
                error = true;
            }
        } else {
            if (editName.getText().toString().length() < 3) {
                editName.setError(getString(R.string.errTextTooShort));
                error = true;
            }
        }

        if (error) {
            return;
        }

        // Closed by onSignInResponseEvent or onSignInErrorEvent for a normal login, and by
        // onPersonCreated or onPersonError for one-time login.
        progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.signInProgress), true);

        if (!tool.isOneTimeLogin()) {
            // Stored so getUsername and getPassword can fall back to them later.
            username = editUsername.getText().toString();
            password = editPassword.getText().toString();

            EventBus.getDefault().post(new SignInService.SignInEvent(username, password));
        } else {
            // One-time login creates the credentials itself. The username is "u_" plus the current
            // epoch milliseconds. The password is "p_" plus a random number below 2^130 written in
            // base 32, which is at most 26 digits because each digit carries 5 bits. The typed
            // name is the only user input.
            Date now = new Date();
            username = "u_" + now.getTime();
            password = "p_" + new BigInteger(130, new SecureRandom()).toString(32);

            EventBus.getDefault().post(new PersonService.PersonCreateEvent(editName.getText().toString(), username, password));
        }
    }

    /**
     * Reuses a SignUpFormFragment already registered under its tag, keeping that fragment's
     * existing arguments. Only a newly built one gets eventID under EVENT_ID_EXTRA. Either way it
     * is pushed into R.id.container over the calling fragment.
     */
    public static void openSignUpForm(ToolbarActivity activity, Fragment fragment, int eventID) {
        final FragmentManager fm = activity.getSupportFragmentManager();
        Fragment signUp = fm.findFragmentByTag(SignUpFormFragment.TAG);

        if (signUp == null) {
            signUp = new SignUpFormFragment();
            final Bundle b = new Bundle();
            b.putInt("EVENT_ID_EXTRA", eventID);
            signUp.setArguments(b);
        }

        FragmentManagerHelper.pushStackAndPause(fragment, fm, R.id.container, signUp, SignUpFormFragment.TAG);
    }

    /**
     * For callers without an event; it passes eventID 0, which is also this fragment's default.
     */
    public static void openForgotPasswordForm(Activity activity, Fragment fragment, String userName) {
        openForgotPasswordForm(activity, fragment, userName, 0);
    }

    /**
     * Always builds a new form, passing the user name (possibly empty) as EMAIL_EXTRA and the
     * event id as EVENT_ID_EXTRA. It uses the calling fragment's own FragmentManager, whereas
     * openSignUpForm uses the activity's support manager.
     */
    public static void openForgotPasswordForm(Activity activity, Fragment fragment, String userName, int eventID) {
        ForgotPasswordFormFragment forgotPassword = new ForgotPasswordFormFragment();

        Bundle b = new Bundle();
        b.putString("EMAIL_EXTRA", userName);
        b.putInt("EVENT_ID_EXTRA", eventID);
        forgotPassword.setArguments(b);

        FragmentManagerHelper.pushStackAndPause(fragment, fragment.getFragmentManager(), R.id.container, forgotPassword, ForgotPasswordFormFragment.TAG);
    }

    /**
     * Pushes a code-entry form that carries only the username, using the FragmentManager the
     * caller supplies.
     */
    public static void openSecureCodeForm(final Activity activity, final Fragment fragment,
                                          final String username, final FragmentManager supportFragmentManager) {
        SignInWithCodeFormFragment fr = new SignInWithCodeFormFragment();

        Bundle b = new Bundle();
        b.putString("username", username);
        fr.setArguments(b);

        FragmentManagerHelper.pushStackAndPause(fragment, supportFragmentManager,
                R.id.container, fr, SignInWithCodeFormFragment.TAG);
    }

    public static void openTwoFactorSelectForm(final Activity activity, final Fragment fragment,
                                               final SignInInfo signInInfo) {
        // Gives the two-factor screen everything needed to finish the login later: the event id,
        // the person as JSON, and the plain username and password.
        SignInTwoFactorSelectFormFragment fr = SignInTwoFactorSelectFormFragment.newInstance(
                BundleHelper.init()
                .put("eventID", signInInfo.eventID)
                .put("personJson", signInInfo.person.getJson())
                .put("username", signInInfo.username)
                .put("password", signInInfo.password)
                .create());

        FragmentManagerHelper.pushStackAndPause(fragment, fragment.getFragmentManager(),
                R.id.container, fr, SignInTwoFactorSelectFormFragment.TAG);
    }

    /**
     * Starts password recovery by loading events with every filter null. loadingEvents marks the
     * request as this fragment's own, so onEventsLoaded and onEventsError react to it.
     */
    private void searchEventsForPasswordRecovery() {
        loadingEvents = true;
        progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.progress_please_wait), true);
        EventBus.getDefault().post(new EventService.LoadEventsEvent(null, null, null, null, null, null));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventsLoaded(final EventService.EventListEvent ev) {
        if (!loadingEvents) {
            return;
        }

        // Cleared before anything else, so a second delivery of the same list is ignored.
        loadingEvents = false;

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        final List<Event> events = ev.response.body();

        if (events.size() == 0) {
            openForgotPasswordForm(mainActivity, this, "");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Select an event:");

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_singlechoice);
        for (Event e: events) {
            arrayAdapter.add(e.getName());
        }

        builder.setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the row index. It matches the events list because the adapter was
                // filled in the same order.
                openForgotPasswordForm(mainActivity, SignInFragment.this, "", events.get(which).getEventID());
            }
        });

        builder.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventsError(final EventService.EventErrorEvent ev) {
        if (loadingEvents) {
            loadingEvents = false;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        openForgotPasswordForm(mainActivity, this, "");
    }

    /**
     * Carries a successful login to successSignIn and the two-factor screen. A fromTwoFactor value
     * of true makes successSignIn skip the two-factor form; the four-argument constructor sets it
     * to false.
     */
    public static class SignInInfo {
        public String username;
        public String password;
        public Person person;
        public int eventID;
        public boolean fromTwoFactor;

        public SignInInfo(String username, String password, Person person, int eventID) {
            this.username = username;
            this.password = password;
            this.person = person;
            this.eventID = eventID;
            fromTwoFactor = false;
        }

        public SignInInfo(String username, String password, Person person, int eventID, boolean fromTwoFactor) {
            this.username = username;
            this.password = password;
            this.person = person;
            this.eventID = eventID;
            this.fromTwoFactor = fromTwoFactor;
        }
    }

    public static void successSignIn(final Activity activity, final Fragment fragment, final SignInInfo info) {
        // A two-factor person whose info has fromTwoFactor false is sent to the method-selection
        // form, and nothing is stored yet.
        if (info.person.isTwoFactor() && !info.fromTwoFactor) {
            openTwoFactorSelectForm(activity, fragment, info);
            return;
        }

        // Otherwise it refreshes the person for the current event if one exists, binds the device,
        // stores the user, deletes cached events and restarts MainActivity with info.eventID. It
        // uses the activity and fragment passed in, not this fragment's fields.
        final ContentHelper contentHelper = ContentHelper.getContentHelper(activity);
        final Event currentEvent = GlobalContents.getGlobalContents(activity).getCurrentEvent();

        if (currentEvent != null) {
            info.person.refresh(currentEvent, activity);
        }

        EventBus.getDefault().post(new PersonService.BindDeviceEvent(
                info.person.getTokenID(), "0", FcmInstanceIDListenerService.getRegistrationId(activity)));

        contentHelper.insertAuthenticatedUser(info.person, activity);
        Event.deleteAllEvents(activity);

        final Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("eventID", info.eventID);
        activity.startActivity(intent);
        activity.finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInResponseEvent(final SignInService.SignInResponseEvent signInResponseEvent) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        SoftKeyboardHelper.hideKeyboardEditText(editUsername, getActivity());

        if (signInResponseEvent.jsonResponse == null) {
            return;
        }

        // 200 with a body signs in. 401 marks the password field and offers a recovery action. 409
        // and 400 show fixed messages. Any other status, for example 500, shows the network-error
        // snackbar.
        switch (signInResponseEvent.jsonResponse.code()) {
            case 200:
                if (signInResponseEvent.jsonResponse.body() == null) {
                    return;
                }
                final JsonObject user = signInResponseEvent.jsonResponse.body().self;
                successSignIn(getActivity(), this,
                        new SignInInfo(getUsername(), getPassword(), new Person(user), eventID));
                break;

            case 401:
                editPassword.setError(getString(R.string.passwordIncorrect));
                SnackbarHelper.make(getView(), R.string.passwordIncorrect, R.string.toastRecoveryPassword,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Posts an account check for the username carried by the response
                                // event.
                                EventBus.getDefault().post(new PersonService.VerifyAccountEvent(signInResponseEvent.username));
                            }
                        });
                break;

            case 409:
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastEmptyFields);
                break;

            case 400:
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.text_forgot_password);
                break;

            default:
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastNetworkError);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInErrorEvent(final SignInService.SignInErrorEvent signInErrorEvent) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        SoftKeyboardHelper.hideKeyboardEditText(editUsername, getActivity());
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonCreated(final PersonService.PersonCreatedEvent ev) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        SoftKeyboardHelper.hideKeyboardEditText(editName, getActivity());

        if (!ev.response.isSuccessful() || ev.response.body() == null) {
            switch (ev.response.code()) {
                case 406:
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastUsernameAlreadyExists);
                    break;

                case 409:
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastEmptyFields);
                    break;
            }

            return;
        }

        // Keeps the typed name under the key "signUp.name" before the login completes.
        ContentHelper.setKey(getActivity(), "signUp.name", editName.getText().toString());

        // In one-time mode the username and password fields are left empty, so getUsername and
        // getPassword return the generated values stored by signIn.
        successSignIn(getActivity(), this,
                new SignInInfo(getUsername(), getPassword(), ev.response.body(), eventID));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonError(final PersonService.PersonErrorEvent ev) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        SoftKeyboardHelper.hideKeyboardEditText(editName, getActivity());
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountFoundEvent(PersonService.AccountFoundEvent accountFoundEvent) {
        openForgotPasswordForm(mainActivity, this, accountFoundEvent.username);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountNotFoundEvent(PersonService.AccountNotFoundEvent accountNotFoundEvent) {
        openForgotPasswordForm(mainActivity, this, accountNotFoundEvent.username);
    }

    /**
     * Returns the field's text when the field exists and is not empty, otherwise the last
     * submitted username. The result is null if neither was ever set.
     */
    public String getUsername() {
        return editUsername != null && !editUsername.getText().toString().isEmpty() ?
                editUsername.getText().toString() : username;
    }

    /**
     * Uses the same rule as getUsername: non-empty field text first, otherwise the stored
     * password.
     */
    public String getPassword() {
        return editPassword != null && !editPassword.getText().toString().isEmpty() ?
                editPassword.getText().toString() : password;
    }
}
