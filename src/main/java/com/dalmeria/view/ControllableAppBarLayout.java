package com.dalmeria.view;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.util.AttributeSet;

/**
 * An AppBarLayout that code can open again after the user has scrolled it away.
 */
public class ControllableAppBarLayout extends AppBarLayout {

    public ControllableAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void expandToolbar() {
        setExpanded(true);
    }

    public void expandToolbar(boolean animate) {
        setExpanded(true, animate);
    }
}
