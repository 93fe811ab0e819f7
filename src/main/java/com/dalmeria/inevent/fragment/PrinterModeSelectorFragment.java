/*
 * Shows the kiosk's start screen with three blurred cards, for QR code, search and form, each
 * opening a KioskActivity screen with ModeSelector as its origin. The event printer settings from
 * the activity choose which cards are shown, and updateForm can later toggle the form card from
 * activity.form. A terms-of-service overlay loads the event's agreement page, or a default privacy
 * page, into a WebView. The activity field comes from KioskActivity.PrinterFragment and is filled
 * from getActivity whenever it is still null.
 */
package com.dalmeria.inevent.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.KioskActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.ToastHelper;

import eightbitlab.com.blurview.BlurView;

public class PrinterModeSelectorFragment extends KioskActivity.PrinterFragment {

    public static final String TAG = "$PMSelector";

    private BlurView blurQrCode, blurSearch, blurForm;
    private View buttonQrCode, buttonSearch, buttonForm;
    private FrameLayout root;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_printer_mode_selector, container, false);
    }

    /**
     * Each card blurs what lies behind it in the activity's coordinatorLayout at radius 5, and
     * auto update makes the blur follow changes in that layout. Returns early when the fragment
     * has no activity.
     */
    private void setBlurForCards() {
        if (getActivity() == null) return;
        KioskActivity activity = (KioskActivity) getActivity();
        blurQrCode
                .setupWith(activity.coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(activity))
                .blurRadius(5)
                .setHasFixedTransformationMatrix(true);
        blurSearch
                .setupWith(activity.coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(activity))
                .blurRadius(5)
                .setHasFixedTransformationMatrix(true);
        blurForm
                .setupWith(activity.coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(activity))
                .blurRadius(5)
                .setHasFixedTransformationMatrix(true);
        blurQrCode.setBlurAutoUpdate(true);
        blurSearch.setBlurAutoUpdate(true);
        blurForm.setBlurAutoUpdate(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sets the blur up again after rotation or other configuration changes, as the backing
        // layout may have changed size.
        setBlurForCards();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (activity == null) {
            activity = ((KioskActivity) getActivity());
        }

        root = (FrameLayout) view.findViewById(R.id.root);
        blurQrCode = (BlurView) view.findViewById(R.id.blurQrCode);
        blurSearch = (BlurView) view.findViewById(R.id.blurSearch);
        blurForm = (BlurView) view.findViewById(R.id.blurForm);
        buttonQrCode = view.findViewById(R.id.buttonQrCode);
        buttonSearch = view.findViewById(R.id.buttonSearch);
        buttonForm = view.findViewById(R.id.buttonForm);

        ((TextView) view.findViewById(R.id.eventName)).setText(GlobalContents.getGlobalContents(getActivity()).getCurrentEvent().getName());

        ((TextView) view.findViewById(R.id.termsOfService)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTermsOfService();
            }
        });

        buttonQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.loadFragment(KioskActivity.Screen.Camera, KioskActivity.Screen.ModeSelector);
            }
        });
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.loadFragment(KioskActivity.Screen.Search, KioskActivity.Screen.ModeSelector);
            }
        });
        buttonForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Registration needs the network, so when the monitor reports it down the kiosk
                // stays here and shows a toast.
                if (!activity.networkStateMonitor.isUp()) {
                    ToastHelper.make(R.string.toastNetworkError, activity);
                } else {
                    // The flag is set before the Registration screen loads, so that screen can
                    // read it when it starts.
                    activity.initCleanRegistration = true;
                    activity.loadFragment(KioskActivity.Screen.Registration, KioskActivity.Screen.ModeSelector);
                }
            }
        });

        // Only sets the form card to visible when the printer allows forms; otherwise it keeps the
        // layout's own visibility.
        if (activity.getPrinterHelper().getEventPrinter().isForm()) {
            buttonForm.setVisibility(View.VISIBLE);
        }

        // Hides search when the event printer does not allow it; search stays as the layout
        // defines it otherwise.
        if (!activity.getPrinterHelper().getEventPrinter().isSearch()) {
            buttonSearch.setVisibility(View.GONE);
        }

        setBlurForCards();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity == null) {
            activity = (KioskActivity) getActivity();
        }

        // Closes any keyboard left open by a screen the kiosk came back from.
        activity.hideKeyboard();
    }

    private void closeTermsOfService() {
        // Both overlay methods return quietly when there is no view yet or it is already gone.
        if (getView() == null) {
            return;
        }

        getView().findViewById(R.id.termsOfServiceView).setVisibility(View.GONE);
    }

    private void openTermsOfService() {
        if (getView() == null) {
            return;
        }

        if (activity == null) {
            activity = ((KioskActivity) getActivity());
        }

        Event event = GlobalContents.getGlobalContents(getActivity()).getCurrentEvent();

        String url;
        // The agreement is trimmed before the check, so a value of only spaces, such as "  ",
        // counts as empty and the default privacy page under baseWebsite is used.
        if (event.getAgreement().trim().isEmpty()) {
            url = NetworkHelper.baseWebsite() + "en/privacy.php";
        } else {
            url = event.getAgreement();
        }

        View termsOfServiceView = getView().findViewById(R.id.termsOfServiceView);
        termsOfServiceView.setVisibility(View.VISIBLE);

        TextView txtBtnDone = (TextView) termsOfServiceView.findViewById(R.id.txtBtnDone);
        WebView browser = (WebView) termsOfServiceView.findViewById(R.id.browser);
        BlurView blurBrowser = (BlurView) termsOfServiceView.findViewById(R.id.ctnBrowser);

        // The panel behind the browser gets the same radius-5 blur of coordinatorLayout as the
        // cards.
        blurBrowser
                .setupWith(activity.coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(activity))
                .blurRadius(5)
                .setHasFixedTransformationMatrix(true);

        txtBtnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTermsOfService();
            }
        });
        browser.setWebChromeClient(new WebChromeClient());
        // url is assigned in two branches and so is not effectively final; this final copy lets
        // the anonymous WebViewClient use it.
        final String url_ = url;
        browser.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only the agreement page itself may be loaded; other navigation is blocked
                if (request.getUrl().toString().equals(url_)) {
                    view.loadUrl(url_);
                }
                return true;
            }
        });
        browser.getSettings().setPluginState(WebSettings.PluginState.ON);

        // The agreement page runs with JavaScript, DOM storage, database and app cache on, as set
        // on the lines around this one.
        browser.getSettings().setJavaScriptEnabled(true);  // enable javascript

        browser.getSettings().setBuiltInZoomControls(true);
        browser.getSettings().setAppCacheEnabled(true);
        browser.getSettings().setLoadWithOverviewMode(true);
        browser.getSettings().setUseWideViewPort(true);
        browser.getSettings().setDatabaseEnabled(true);
        browser.getSettings().setDomStorageEnabled(true);
        // A scale of 0 uses the WebView default, which with overview mode and a wide viewport fits
        // the page to the view's width.
        browser.setInitialScale(0);
        browser.loadUrl(url);
    }

    /**
     * Can be called from outside at any time; returns without change when no activity or view is
     * attached, and exceptions are swallowed.
     */
    public void updateForm() {
        try {
            if (activity == null) {
                activity = ((KioskActivity) getActivity());
            }

            if (activity == null) {
                return;
            }

            View view = getView();

            if (view != null) {
                // Unlike the isForm check in onViewCreated, this sets the form card in both
                // directions, from activity.form.
                view.findViewById(R.id.buttonForm).setVisibility(activity.form ? View.VISIBLE : View.GONE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onBackPressed() {
        // Always consumes back, so the back key never leaves the start screen.
        return true;
    }

}
