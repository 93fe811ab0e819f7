/*
 * Handles an incoming view link by splitting its URI on "/" and reading a ref, a token and an
 * event ID from fixed positions chosen by the scheme, then looking up the person for that token on
 * the server. A "sign" ref stores the person and opens MainActivity with recovery extras. Any
 * other ref is taken as the event ID, so the event is then fetched and stored and a company load
 * is posted on EventBus. The company reply reaches loadCompany only while the activity is between
 * onResume and onPause; it saves company data and opens EventActivity. A failed person lookup is
 * retried once against the other API region, and the old region is put back if that retry also
 * fails.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.CompanyService;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class DeepLinkingActivity extends Activity {

    private GlobalContents globalContents;
    /**
     * Read from the link, or replaced by the ref for non-"sign" links; both Person.get and
     * Event.get send it.
     */
    private String eventID;
    private ProgressDialog progressDialog;
    /**
     * Starts empty and stays empty when the scheme matches neither branch; it is sent with both
     * lookups and saved on the person.
     */
    private String tokenID = "";

    /**
     * An activity field, so it is shared by every FindPerson instance and limits the region retry
     * to one per activity.
     */
    private boolean didTestOtherRegion = false;
    /**
     * Region in use before the retry switched it; null until a retry happens, which is why the
     * network-failure path checks it.
     */
    private String previousRegion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();

        Uri data = intent.getData();
        if (action.equals(Intent.ACTION_VIEW) && (data != null)) {
            String ref = "";
            String[] arrData = data.toString().split("/");
            if (arrData[0].equals("android-app:")) {
                ref = safeArrayAccess(arrData, 5);
                tokenID = safeArrayAccess(arrData, 6);
                eventID = safeArrayAccess(arrData, 7);
            } else if (arrData[0].equals("x-deeplinking:")) {
                ref = safeArrayAccess(arrData, 3);
                tokenID = safeArrayAccess(arrData, 4);
                eventID = safeArrayAccess(arrData, 5);
            }

            Log.d("DEEPLINKING", "ref '" + ref + "' ");

            // For "sign" the event ID read from the link is kept; otherwise the ref slot itself is
            // used as the event ID.
            if (ref.trim().equals("sign")) {
                Log.d("DEEPLINKING", "RECOVERY");
                // Only tokens without this substring are URL-decoded; if decoding throws, the
                // token is used undecoded.
                if (!tokenID.contains("$2a$08")) {
                    try {
                        tokenID = URLDecoder.decode(tokenID, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // Signed in or not, the link's token is checked with the server before it is used.
                globalContents = GlobalContents.getGlobalContents(this);
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.progress_please_wait));
                progressDialog.show();
                // The constructor sends the request at once; the outcome arrives in
                // FindPerson.requestResults.
                new FindPerson(true);

            } else {
                eventID = ref;
                Log.d("DEEPLINKING", "EVENT " + eventID);
                globalContents = GlobalContents.getGlobalContents(this);
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.progress_please_wait));
                progressDialog.show();
                new FindPerson(false);
            }
        } else {
            ToastHelper.make(R.string.toastSomethingWentWrong, this);
            finish();
        }
    }

    /**
     * Returns "" instead of throwing when the index is past the end, so a short link yields empty
     * fields, e.g. a four-segment link gives an empty token and event ID.
     */
    private String safeArrayAccess(String[] array, int index) {
        try {
            return array[index];
        } catch (ArrayIndexOutOfBoundsException | IllegalAccessError e) {
            Log.e(DeepLinkingActivity.class.getName(), "", e);
            return "";
        }
    }

    /**
     * Callback for the person lookup; forRecovery decides whether success leads to the event
     * lookup or to MainActivity.
     */
    class FindPerson extends Delegate {
        @Override
        public DefAPI getAPI() {
            return api;
        }
        private DefAPI api;

        private boolean forRecovery;

        public FindPerson(boolean forRecovery) {
            this.forRecovery = forRecovery;
            // The DefAPI must exist before Person.get runs, because getAPI returns it and it is
            // built around this delegate.
            api = new DefAPI(this);
            Person.get(eventID, tokenID, api);
        }

        @Override
        public void requestResults(boolean isReceived, Response<String> r, JSONObject response, String error) {
            if (isReceived) {
                if (r.code() == 200) {
                    try {
                        // Only the first entry of "data" is used; an empty array throws
                        // JSONException and ends in the error toast.
                        JSONArray data = response.getJSONArray("data");
                        Person person = new Person(data.getJSONObject(0));
                        person.setTokenID(tokenID);
                        // The person is saved and set as the authenticated user before either
                        // branch, so the event lookup and MainActivity both run after sign-in.
                        person.saveToBD(DeepLinkingActivity.this);
                        globalContents.setAuthenticatedUser(person);
                        if (!this.forRecovery) {
                            new FindEvent();
                        } else {
                            progressDialog.dismiss();
                            Intent intent = new Intent(DeepLinkingActivity.this, MainActivity.class);
                            intent.putExtra("forRecovery", true);
                            intent.putExtra("tokenID", tokenID);
                            startActivity(intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        progressDialog.dismiss();
                        ToastHelper.make(R.string.toastSomethingWentWrong, DeepLinkingActivity.this);
                        finish();
                        e.printStackTrace();
                    }
                } else {
                    // Retry once against the other API region
                    if (!didTestOtherRegion) {
                        didTestOtherRegion = true;
                        previousRegion = ContentHelper.getApiRegion(DeepLinkingActivity.this);
                        // Toggles the region: "na" becomes "eu" and any other value becomes "na".
                        if (ContentHelper.getApiRegion(DeepLinkingActivity.this).equals("na")) {
                            ContentHelper.setApiRegion(DeepLinkingActivity.this, "eu");
                        } else {
                            ContentHelper.setApiRegion(DeepLinkingActivity.this, "na");
                        }
                        // Sends the same lookup again, keeping the recovery flag, after the region
                        // change.
                        new FindPerson(this.forRecovery);
                    } else {
                        // Second non-200 reply: the region saved before the switch is restored
                        // before giving up.
                        ContentHelper.setApiRegion(DeepLinkingActivity.this, previousRegion);
                        ToastHelper.make(R.string.toastSomethingWentWrong, DeepLinkingActivity.this);
                        finish();
                        progressDialog.dismiss();
                    }
                }
            } else {
                // previousRegion is non-null only after a retry, so the region is reset only if it
                // was changed.
                if (previousRegion != null) ContentHelper.setApiRegion(DeepLinkingActivity.this, previousRegion);
                ToastHelper.make(R.string.toastNetworkError, DeepLinkingActivity.this);
                finish();
                progressDialog.dismiss();
            }
        }

        @Override
        public Context getContext() {
            return DeepLinkingActivity.this;
        }

        @Override
        public void bitmapDelegate(Bitmap bitmap, int position, int page) {

        }
    }

    /**
     * Callback for the event lookup; it runs only after a successful non-recovery person lookup,
     * reusing the same token and event ID.
     */
    class FindEvent extends Delegate {
        @Override
        public DefAPI getAPI() {
            return api;
        }

        private DefAPI api;

        public FindEvent() {
            api = new DefAPI(this);
            Event.get(tokenID,eventID,api);
        }

        @Override
        public void requestResults(boolean isReceived, Response<String> r, JSONObject response, String error) {
            // Dismissed up front because every outcome either finishes the activity or hands off
            // to the company load.
            progressDialog.dismiss();
            if (isReceived) {
                if (r.code() == 200) {
                    try {
                        JSONArray data = response.getJSONArray("data");
                        Event event = new Event(data.getJSONObject(0));
                        globalContents.setCurrentEvent(event);
                        // The company ID is kept in the static Constants field and in preferences
                        // before the company load starts.
                        Constants.COMPANY_ID = response.getJSONArray("data").getJSONObject(0).getInt("companyID");
                        ContentHelper.setNonWlCompanyID(getApplicationContext(), Constants.COMPANY_ID);
                        event.saveToBD(DeepLinkingActivity.this);
                        prepareCompanyData(Constants.COMPANY_ID);
                    } catch (JSONException e) {
                        ToastHelper.make(R.string.toastSomethingWentWrong, DeepLinkingActivity.this);
                        finish();
                        e.printStackTrace();
                    }
                } else {
                    ToastHelper.make(R.string.toastNetworkError, DeepLinkingActivity.this);
                    finish();
                }
            } else {
                ToastHelper.make(R.string.toastSomethingWentWrong, DeepLinkingActivity.this);
                finish();
            }
        }

        @Override
        public Context getContext() {
            return DeepLinkingActivity.this;
        }

        @Override
        public void bitmapDelegate(Bitmap bitmap, int position, int page) {

        }
    }


    /**
     * The reply arrives as LoadToolResponse in loadCompany, which receives it only while
     * registered between onResume and onPause.
     */
    public void prepareCompanyData(int companyID) {
        EventBus.getDefault().post(new CompanyService.LoadCompanyEvent(companyID, getApplicationContext()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loadCompany(CompanyService.LoadToolResponse ev) {
        if (ev.response.isSuccessful()) {
            try {
                JsonObject selfData = ev.response.body().self;
                Constants.COMPANY_ID = selfData.get("companyID").getAsInt();
                ContentHelper.setNonWlCompanyID(this, Constants.COMPANY_ID);
                ContentHelper.setNonWlCompany(this, selfData);

                // commit writes the flag synchronously before the activity is replaced.
                getSharedPreferences(TutorialActivity.class.getPackage().getName() ,0).edit().putBoolean(".first.time.", false).commit();
                startActivity(new Intent(this, EventActivity.class));
                finish();

            } catch (Exception e) {
                e.printStackTrace();
                ToastHelper.make(R.string.toast_code_not_found, this);
            }
        } else {
            ToastHelper.make(R.string.toast_code_not_found, this);
        }
    }

}
