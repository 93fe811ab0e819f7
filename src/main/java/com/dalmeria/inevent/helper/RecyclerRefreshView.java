package com.dalmeria.inevent.helper;

import com.dalmeria.inevent.content.GlobalContents;
import com.dinuscxj.refresh.RecyclerRefreshLayout;

public class RecyclerRefreshView {

    /**
     * Gives the layout's pull-to-refresh spinner the same look as the app's other refresh
     * layouts.
     */
    public static void setRefreshViewForRecyclerView(RecyclerRefreshLayout layout) {
        GlobalContents.setSwipeRefreshColors(layout);
    }
}
