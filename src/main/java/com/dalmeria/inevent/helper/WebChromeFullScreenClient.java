/*
 * Lets a WebView show fullscreen content such as video by replacing the activity's content view
 * with a black full-size FrameLayout holding the custom view. When the WebView asks to hide it,
 * the activity's rootView is restored. mCustomView is non-null only while such a view is shown,
 * and both callbacks check it first.
 */
package com.dalmeria.inevent.helper;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

public class WebChromeFullScreenClient extends WebChromeClient{

    public View mContentView;
    public View mCustomView;
    public CustomViewCallback mCustomViewCallback;
    public FrameLayout mCustomViewContainer;

    public ToolbarActivity activity;

    public WebChromeFullScreenClient(ToolbarActivity activity){
        this.activity = activity;
    }

    /**
     * One shared MATCH_PARENT instance sizes both the container and the custom view.
     */
    FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view is shown at a time; a second request is declined by reporting it
        // hidden right away.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        mContentView = activity.rootView;
        mContentView.setVisibility(View.GONE);
        // A fresh container is built for each show, so the hide path only has to remove the view
        // and swap the content back.
        mCustomViewContainer = new FrameLayout(activity);
        mCustomViewContainer.setLayoutParams(LayoutParameters);
        mCustomViewContainer.setBackgroundResource(android.R.color.black);
        view.setLayoutParams(LayoutParameters);
        mCustomViewContainer.addView(view);
        mCustomView = view;
        mCustomViewCallback = callback;
        mCustomViewContainer.setVisibility(View.VISIBLE);
        activity.setContentView(mCustomViewContainer);
    }

    @Override
    public void onHideCustomView() {
        if (mCustomView == null)
            return;

        mCustomView.setVisibility(View.GONE);
        mCustomViewContainer.removeView(mCustomView);
        mCustomView = null;
        mCustomViewContainer.setVisibility(View.GONE);
        // The callback is told only after the view is detached, and the original content view
        // comes back last.
        mCustomViewCallback.onCustomViewHidden();
        mContentView.setVisibility(View.VISIBLE);
        activity.setContentView(mContentView);
    }
}
