package com.dalmeria.inevent.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Decides whether the pull starts a refresh from the view set with setScrollView (which may sit
 * deeper than the direct child), or from a CanChildScrollUpCallback when one is set.
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    public interface CanChildScrollUpCallback {
        boolean canSwipeRefreshChildScrollUp();
    }

    private View scrollView;
    private CanChildScrollUpCallback canChildScrollUpCallback;

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollView(View scrollView) {
        this.scrollView = scrollView;
    }

    public void setCanChildScrollUpCallback(CanChildScrollUpCallback canChildScrollUpCallback) {
        this.canChildScrollUpCallback = canChildScrollUpCallback;
    }

    @Override
    public boolean canChildScrollUp() {
        if (canChildScrollUpCallback != null) {
            return canChildScrollUpCallback.canSwipeRefreshChildScrollUp();
        }
        if (scrollView != null) {
            return scrollView.canScrollVertically(-1);
        }
        return super.canChildScrollUp();
    }
}
