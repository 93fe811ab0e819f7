package com.dalmeria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A ListView with section headers, filled by a SectionAdapter. Taps on rows go to the adapter's
 * onRowItemClick; headers are not clickable.
 */
public class HeaderListView extends FrameLayout {

    private final ListView listView;

    public HeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(SectionAdapter adapter) {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        listView.setOnScrollListener(listener);
    }

    /**
     * Answers for the inner list, so a pull-to-refresh parent only pulls when the list is at its
     * top.
     */
    @Override
    public boolean canScrollVertically(int direction) {
        return listView.canScrollVertically(direction);
    }

    public ListView getListView() {
        return listView;
    }
}
