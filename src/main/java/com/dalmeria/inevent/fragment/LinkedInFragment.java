package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.dalmeria.inevent.FcmInstanceIDListenerService;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.service.LinkedInService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SignInService;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * LinkedInFragment
 * Fragment to manage LinkedIn
 * Users are redirected here to authenticate with LinkedIn or to be linked
 * If the parameter is set to link to LinkedIn, then finishes it here and opens ProfileActivity.
 * Otherwise signs the user in and opens MainActivity.
 */
public class LinkedInFragment extends Fragment {
    
    // Parameters provided to perform specific tasks
    public final static String LinkLinkedInFlag = "LinkedInFragment.LinkLinkedInFlag";
    
    // Attributes
    private WebView browser = null;
    private View rootView = null;
    private Activity mainActivity = null;
    private boolean linkLinkedIn = false;
    private ProgressDialog progressDialog = null;
    /**
     * State sent with the pending authorization request; the redirect is accepted only if it
     * carries the same value, and it is reset to null once used.
     */
    private String oauthState = null;
    /**
     * Step of the request chain currently waiting for a reply, released when the fragment is destroyed.
     */
    private Object pendingRequest = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onDestroy() {
        if (pendingRequest != null) {
            EventBusHelper.unregister(EventBus.getDefault(), pendingRequest);
        }
        pendingRequest = null;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
    
    /**
     * Each new view starts a fresh authorization, so a new state value is generated every time the
     * view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // Inflate fragment
        this.mainActivity = getActivity();
        Bundle args = getArguments();
        if (args != null)
        {
            // Without arguments, or without the flag, the flow signs the user in rather than
            // linking an existing account.
            this.linkLinkedIn = args.getBoolean(LinkedInFragment.LinkLinkedInFlag, false);
        }
        this.rootView = inflater.inflate(R.layout.activity_linkedin, container, false);
        
        // Handle actions
        // Prepare web view
        this.browser = (WebView) rootView.findViewById(R.id.webview);
        this.browser.setVerticalScrollBarEnabled(true);
        this.browser.setHorizontalScrollBarEnabled(true);
        this.browser.requestFocusFromTouch();
        this.browser.getSettings().setJavaScriptEnabled(true);
        this.browser.getSettings().setUseWideViewPort(true);
        this.browser.getSettings().setLoadWithOverviewMode(true);
        this.browser.getSettings().setBuiltInZoomControls(true);
        this.browser.getSettings().setDatabaseEnabled(true);
        this.browser.getSettings().setDomStorageEnabled(true);
        // Close button
        FrameLayout close = (FrameLayout) rootView.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finish
                mainActivity.finish();
                // Called right after finish so the closing activity fades out instead of using the
                // default transition.
                mainActivity.overridePendingTransition(R.anim.none, R.anim.fade_out);
            }
        });
        this.loadURL();
        
        // Return the root view
        return rootView;
    }
    
    /**
     * Builds the state from 130 random bits in base 32, which gives at most 26 characters, and
     * opens the authorization page with it.
     */
    private void loadURL() {
        
        // Load the URL
        oauthState = new BigInteger(130, new SecureRandom()).toString(32);
        // The redirect URI here must match the prefix checked in shouldOverrideUrlLoading, or the
        // code is never caught.
        browser.loadUrl("https://www.linkedin.com/uas/oauth2/authorization?response_type=code&client_id=YOUR_LINKEDIN_CLIENT_ID&redirect_uri="+ NetworkHelper.baseWebsite() +"&state=" + oauthState + "&scope=r_liteprofile%20r_emailaddress");
        // Only navigations that leave the page, such as the final redirect, reach this client.
        browser.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    String url) {
                // Catch the redirect carrying the authorization code
                if (url.contains(NetworkHelper.baseWebsite() + "?code=")) {
                    
                    // Get the code
                    String pattern = "code=([^&]*)";
                    // Group 0 includes the "code=" prefix, which is stripped below; for
                    // "...?code=abc&state=xyz" the code is "abc".
                    Pattern r = Pattern.compile(pattern);
                    Matcher m = r.matcher(url);
                    // The state is read from the query or the fragment start and must equal the
                    // value generated in loadURL; a missing or different state goes to the error
                    // branch.
                    Matcher stateMatcher = Pattern.compile("[?&]state=([^&#]*)").matcher(url);
                    // groupCount is always 1 for this pattern, so the code match and the state
                    // check decide the branch.
                    if (m.find() && m.groupCount() > 0
                            && stateMatcher.find() && oauthState != null
                            && oauthState.equals(stateMatcher.group(1))) {
                        
                        // Get the code string
                        String code = m.group(0).replace("code=", "");
                        
                        // Return the code
                        oauthState = null;
                        // The state was cleared just before, so a second redirect with the same
                        // state is rejected.
                        new LinkedInFragment.GatherLinkedInToken(code);
                        
                        // Hide the page
                        browser.setVisibility(View.GONE);
                    }
                    else
                    {
                        // Some error occurred
                        ToastHelper.make(R.string.toastNetworkError, getActivity());
                        getActivity().finish();
                    }
                    
                    // Returning false lets the WebView load the redirect itself; on success the
                    // view is already hidden.
                    return false; // then it is not handled by default action
                }
                // URLs other than the redirect are loaded normally.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }
    
    /**
     * Get an access token stored at LinkedIn, based on the provided code
     */
    public class GatherLinkedInToken {
        
        // Constructor
        public GatherLinkedInToken(String code) {
            
            // Show progress to user
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.progress_please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            
            // Start fetching
            EventBusHelper.register(EventBus.getDefault(), this);
            // Registered before posting so that a reply on the main thread cannot arrive while
            // nothing is subscribed.
            pendingRequest = this;
            EventBus.getDefault().post(new LinkedInService.OnLinkedInAuthorizeEvent(code));
        }
    
        /**
         * LinkedInAuthorized
         * Receive the token and request the LinkedIn data
         *
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void linkedInAuthorized(LinkedInService.LinkedInAuthorizedEvent event) {
        
            // Stop receiving events
            EventBusHelper.unregister(EventBus.getDefault(), this);
            
            // Analyse response
            if (event.response.isSuccessful() && event.response.body() != null) {
                
                // Get the access token
                String accessToken = event.response.body().getAsJsonObject().get("access_token").getAsString();
    
                // Get LinkedIn info
                new LinkedInFragment.GatherLinkedInInfo(accessToken);
            }
            else
            {
                // Some error occurred
                progressDialog.dismiss();
                // Only the token step creates the progress dialog; every later step dismisses it
                // on its own error path.
                ToastHelper.make(R.string.toastNetworkError, getActivity());
                // Any failure in the chain closes the hosting activity, so the user has to start
                // the flow again.
                getActivity().finish();
            }
        }
    
        /**
         * LinkedInAuthorizeError error event
         * Receive the error
         *
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void linkedInAuthorizeError(LinkedInService.LinkedInAuthorizeErrorEvent event) {
        
            // Stop receiving events
            EventBusHelper.unregister(EventBus.getDefault(), this);
        
            // Some error occurred
            progressDialog.dismiss();
            // Each step unregisters on its first reply, success or error, so one instance handles
            // exactly one response.
            ToastHelper.make(R.string.toastNetworkError, getActivity());
            getActivity().finish();
        }
    }
    
    /**
     * Get the info of the user on LinkedIn based on the token provided
     */
    public class GatherLinkedInInfo {
    
        /**
         * Kept so the linking step can forward the same token the info request used.
         */
        private String accessToken;
    
        // Constructor
        public GatherLinkedInInfo(String accessToken) {
        
            // Start
            this.accessToken = accessToken;
            EventBusHelper.register(EventBus.getDefault(), this);
            // The token is sent as an HTTP Bearer authorization value, e.g. "Bearer abc" for token
            // "abc".
            pendingRequest = this;
            EventBus.getDefault().post(new LinkedInService.OnLinkedInInfoEvent("Bearer " + accessToken));
        }
    
    
        /**
         * LinkedInAuthorize Event
         * Receive the data of the user. Links its LinkedIn to the corresponding user or signs in with it
         *
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onLinkedInAuthorize(LinkedInService.LinkedInInfoEvent event) {
        
            // Handle response
            EventBusHelper.unregister(EventBus.getDefault(), this);
            // On success the dialog stays visible; the next step dismisses it when it gets its
            // reply.
            if (event.response.isSuccessful() && event.response.body() != null) {
                
                // Analyse parameters
                if (linkLinkedIn) {
                    
                    // Proceed to simply link LinkedIn to the corresponding user
                    new LinkLinkedIn(this.accessToken);
                }
                else
                {
                    // Get and persist authenticated LinkedIn users
                    JsonObject response = event.response.body().getAsJsonObject();
                    // The email comes from the event, not from the profile body; the body must
                    // contain id, localizedFirstName and localizedLastName.
                    new SignInWithLinkedIn(event.email, response);
                }
                
            } else {
                
                // Some error occurred
                progressDialog.dismiss();
                ToastHelper.make(R.string.toastNetworkError, getActivity());
                getActivity().finish();
            }
        }
    
        /**
         * LinkedInAuthorizeError Event
         * Receive the error
         *
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onLinkedInAuthorizeError(LinkedInService.LinkedInInfoErrorEvent event) {
        
            // Handle response
            EventBusHelper.unregister(EventBus.getDefault(), this);
        
            // Some error occurred
            progressDialog.dismiss();
            ToastHelper.make(R.string.toastNetworkError, getActivity());
            getActivity().finish();
        }
    }
    
    /**
     * Login with LinkedIn
     * Process the signin with LinkedIn
     */
    public class SignInWithLinkedIn {
        
        // Constructor
        public SignInWithLinkedIn(String email, JsonObject response) {
            
            // Start
            EventBusHelper.register(EventBus.getDefault(), this);
            pendingRequest = this;
            EventBus.getDefault().post(new SignInService.LinkedInDoSignInEvent(response.get("id").getAsString(),
                    "-",
                    response.get("localizedFirstName").getAsString(),
                    response.get("localizedLastName").getAsString(),
                    "-",
                    email,
                    "",
                    "https://www.linkedin.com/in/" + response.get("id").getAsString()));
        }
    
        /**
         * LinkedInSignedIn
         * Receive the data of the user and store it to the database
         *
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void signedInWithLinkedIn(SignInService.LinkedInSignedInEvent event) {
            
            // Stop receiving events
            EventBusHelper.unregister(EventBus.getDefault(), this);
            
            // Hide progress
            progressDialog.dismiss();
            // Handle error situations
            if (event.jsonResponse.isSuccessful() && event.jsonResponse.body() != null)
            {
                // Current person to reference
                ContentHelper helper = ContentHelper
                        .getContentHelper(getActivity());
                Person person = event.jsonResponse.body();
                
                // Store data in the local database
                helper.insertAuthenticatedUser(person, getActivity());
                
                // Refresh events in the local database
                Event currentEvent = GlobalContents.getGlobalContents(mainActivity)
                        .getCurrentEvent();
                // The current event is read and refreshed before every stored event is deleted
                // below.
                if (currentEvent != null)
                {
                    person.refresh(currentEvent, mainActivity);
                }
                
                // Remove all events in database when changing data of an account
                Event.deleteAllEvents(mainActivity);
                
                // Associate the device to the user
                EventBus.getDefault().post(new PersonService.BindDeviceEvent(person.getTokenID(), "0", FcmInstanceIDListenerService.getRegistrationId(getActivity())));
    
                // Open the main screen
                Intent intent = new Intent(mainActivity, MainActivity.class);
                // Clears the stack above MainActivity so the sign-in screens are not left behind.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mainActivity.startActivity(intent);
                mainActivity.finish();
            }
            else
            {
                // Some error occurred
                getActivity().finish();
                // The toast is shown after finish is requested; finish takes effect later, so
                // getActivity still returns the activity here.
                ToastHelper.make(R.string.toastNetworkError, getActivity());
            }
        }
    
        /**
         * LinkedInSignedIn error
         * Receive the error
         *
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void signInWithLinkedInError(SignInService.LinkedInSignInErrorEvent event) {
            
            // Stop receiving events
            EventBusHelper.unregister(EventBus.getDefault(), this);
            progressDialog.dismiss();
            
            // Some error occurred
            getActivity().finish();
            ToastHelper.make(R.string.toastNetworkError, getActivity());
        }
    }
    
    /**
     * Link LinkedIn
     * Send the token to the server so LinkedIn can be linked to the corresponding user
     */
    public class LinkLinkedIn {
        
        // Parameters
        private GlobalContents globalContents = null; // Global data
        private Person user = null; // Current person to reference
        public int fieldCount = 0;
        public int counter = 0;
        
        // Constructor
        public LinkLinkedIn(String accessToken) {
            
            // Start
            EventBusHelper.register(EventBus.getDefault(), this);
            // An authenticated user must already exist when linking; its token identifies the
            // account to update.
            globalContents = GlobalContents.getGlobalContents(getActivity());
            user = globalContents.getAuthenticatedUser();
            
            // Upload data to the server
            pendingRequest = this;
            EventBus.getDefault().post(new PersonService.UpdateLinkedInEvent(user.getTokenID(), accessToken));
        }
        
        /**
         * PersonUpdated event
         * Receive the user data for him to continue
         *
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void linkedInUpdated(PersonService.LinkedInUpdatedEvent event) {
            
            // Stop receiving events
            EventBusHelper.unregister(EventBus.getDefault(), this);
            progressDialog.dismiss();
            
            // Handle response
            if (event.response.isSuccessful() && event.response.body() != null)
            {
                // Store data in the local database
                Person person = event.response.body();
                // The token is set before saving so that the stored record and the global user
                // keep the current session.
                person.setTokenID(user.getTokenID()); // Keep the current token
                person.saveToBD(getActivity());
    
                Log.d("PersonLinkedIn",person.getLinkedIn());
                
                // Update global contents
                globalContents.setAuthenticatedUser(person);
                
                // Notify the user
                ToastHelper.make(R.string.toastAccountLinked, getActivity());
                
                // Open the profile and finish activity
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                // Opens the profile on top of a cleared stack, then closes the linking screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(intent);
                getActivity().finish();
            }
            else
            {
                // Error occurred
                if (event.response.code() == 406)
                {
                    // A 406 reply is shown as the account already being linked; any other failure
                    // code gets the generic network error.
                    ToastHelper.make(R.string.toastLinkedInAlreadyLinked, getActivity());
                }
                else
                {
                    ToastHelper.make(R.string.toastNetworkError, getActivity());
                }
                getActivity().finish();
            }
        }
        
        /**
         * PersonUpdated error event
         * Receive the error
         *
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void linkedInUpdateError(PersonService.PersonErrorEvent event) {
            
            // Stop receiving events
            EventBusHelper.unregister(EventBus.getDefault(), this);
            progressDialog.dismiss();
            
            // Error occurred
            ToastHelper.make(R.string.toastNetworkError, getActivity());
            getActivity().finish();
        }
    }
    
}
