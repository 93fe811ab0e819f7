/*
 * Shows a web page inside the host EventbriteActivity and turns one kind of navigation into an
 * activity result. In "auth" mode it loads the authorization page and, when the browser is sent to
 * the redirect address with a code, returns that code; otherwise it loads the event's ticket page
 * and returns RESULT_OK once an order confirmation page for the event's id is requested. A
 * WebChromeClient mirrors load progress in the activity's progress bar and title.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dalmeria.inevent.EventbriteActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.helper.ToastHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventbriteFragment extends Fragment {
    private View rootView = null;
    private EventbriteActivity mainActivity = null;

    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    private WebView browser;

    public EventbriteFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (EventbriteActivity) getActivity();

        rootView = inflater.inflate(R.layout.fragment_eventbrite, container, false);

        // The progress bar is looked up in the activity's views, not in this fragment's layout.
        progressBar = (ProgressBar) mainActivity.findViewById(R.id.progress);

        browser = (WebView) rootView.findViewById(R.id.webview);
        browser.setVerticalScrollBarEnabled(true);
        browser.setHorizontalScrollBarEnabled(true);
        browser.requestFocusFromTouch();
        // Scripts, DOM storage and database storage are on, and pages are fitted to the screen
        // width with built-in zoom controls.
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setUseWideViewPort(true);
        browser.getSettings().setLoadWithOverviewMode(true);
        browser.getSettings().setBuiltInZoomControls(true);
        browser.getSettings().setDatabaseEnabled(true);
        browser.getSettings().setDomStorageEnabled(true);
        browser.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {

                // The title reads "Loading..." on every progress step and is replaced by the page
                // title only when progress reaches 100.
                mainActivity.setTitle("Loading...");
                progressBar.setProgress(progress);

                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                    mainActivity.setTitle(browser.getTitle());
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        loadURL();

        return rootView;
    }

    private void loadURL() {
        // The activity's type selects which page loads and which navigation ends the activity.
        if (mainActivity.type.equals("auth")) {
            browser.loadUrl("https://www.eventbrite.com/oauth/authorize?response_type=code&client_id=YOUR_CLIENT_ID");

            browser.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Only redirects to this address are handled here; every other URL gets the
                    // default handling.
                    if (url.startsWith("https://app.example/eventbrite?code=")) {
                        // group(0) is the whole match, so the "code=" prefix is stripped by
                        // replace; for "...?code=ab12&x=1" the code becomes "ab12".
                        Pattern pttn = Pattern.compile("code=([^&]*)");
                        Matcher matcher = pttn.matcher(url);
                        if (matcher.find() && matcher.groupCount() > 0) {
                            String code = matcher.group(0).replace("code=", "");

                            Intent intentResult = new Intent();
                            // The code is returned to the caller as the "code" extra with
                            // RESULT_OK.
                            intentResult.putExtra("code", code);
                            mainActivity.setResult(Activity.RESULT_OK, intentResult);

                            browser.setVisibility(View.GONE);
                            mainActivity.finish();
                        } else {
                            ToastHelper.make(R.string.toastNetworkError, getActivity());
                            mainActivity.setResult(Activity.RESULT_CANCELED);

                            mainActivity.finish();
                        }
                    } else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }

                    return false;
                }
            });
        } else {
            // The ticket flow starts at the event's own ticket URL.
            browser.loadUrl(mainActivity.event.getTicketURL());

            browser.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Uri.getPath can return null, which the next check guards against.
                    String path = Uri.parse(url).getPath();
                    // Any path containing the confirmation segment followed by this event's id
                    // counts as a finished order; for id 123 a path like "/orderconfirmation/123"
                    // ends the activity.
                    if (path != null && path.contains("/orderconfirmation/" + mainActivity.event.getEbEventID())) {
                        browser.setVisibility(View.GONE);

                        mainActivity.setResult(Activity.RESULT_OK);
                        mainActivity.finish();
                    } else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }

                    return false;
                }
            });
        }
    }

}
