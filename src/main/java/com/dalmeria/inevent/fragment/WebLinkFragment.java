/*
 * Builds a fragment whose arguments carry a title and a link. When its view is created, it sets
 * the toolbar title, configures the WebView and loads the link. File chooser callbacks are parked
 * on the ToolbarActivity fields mUploadMessageLollipop or mUploadMessage before the picker starts,
 * so the activity's result handling can complete them. The host must therefore be a
 * ToolbarActivity. The WebView and its chrome client are public fields, reachable from outside the
 * fragment.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.WebChromeFullScreenClient;
import com.dalmeria.inevent.listener.InEventTab;

/**
 * Shows a titled link in a WebView. Pages open inside it, web video can go full screen, and file
 * inputs open a picker whose result the host activity hands back (request codes 12314 and 24215).
 */
public class WebLinkFragment extends InEventFragment implements InEventTab {

    public WebView webview;
    public WebChromeFullScreenClient webChromeFullScreenClient;

    /**
     * Stores the title under "title" and the link under "link". onViewCreated reads both keys, so
     * instances need to be created through this method.
     */
    public static WebLinkFragment setupInstanceWithTitleAndLink(String title, String link) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("link", link);

        WebLinkFragment fragment = new WebLinkFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_link, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast fails unless the host is a ToolbarActivity, which also holds the upload
        // callback fields used below.
        final ToolbarActivity activity = (ToolbarActivity) getActivity();

        // The action bar can be absent, and then no title is set.
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(getArguments().getString("title"));
        }

        webview = (WebView) view.findViewById(R.id.webview);
        // Without JavaScript and DOM storage, pages that rely on scripts or localStorage would not
        // work.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        // Setting any WebViewClient is what makes link navigation stay in this WebView instead of
        // going to another app.
        webview.setWebViewClient(new WebViewClient());

        webChromeFullScreenClient = new WebChromeFullScreenClient(activity) {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true claims the callback, which WebView then expects to be invoked
                // once. Here that happens through the activity after the picker returns.
                activity.mUploadMessageLollipop = filePathCallback;
                activity.startActivityForResult(fileChooserParams.createIntent(), 24215);
                return true;
            }

            // Single-Uri form used by older WebViews; it opens a generic picker for any openable
            // file type.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                activity.mUploadMessage = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                activity.startActivityForResult(intent, 12314);
            }
        };
        webview.setWebChromeClient(webChromeFullScreenClient);

        // Loading comes last so that both clients set above handle the first page.
        webview.loadUrl(getArguments().getString("link"));
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.LINK;
    }

    @Override
    public void onTabReSelect() {
    }
}
