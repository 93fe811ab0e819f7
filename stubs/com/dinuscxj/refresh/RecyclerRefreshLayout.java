/*
 * Stand-in for the dinuscxj pull-to-refresh library: the support library's SwipeRefreshLayout
 * does the work. Pulling the child down shows the spinner and calls the OnRefreshListener;
 * setRefreshing only shows or hides the spinner, since every caller starts its load itself.
 */
package com.dinuscxj.refresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class RecyclerRefreshLayout extends SwipeRefreshLayout {

    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
    }

    public RecyclerRefreshLayout(Context context) {
        super(context);
    }

    public RecyclerRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
