/*
 * Subclasses implement onLoadMore; the paging state lives in the fields and advances on each
 * onScroll call.
 */
package com.dalmeria.inevent.helper;

import android.widget.AbsListView;

/**
 * The AbsListView counterpart of EndlessRecyclerViewScrollListener: calls onLoadMore when the
 * last visible item comes within visibleThreshold of the end, then waits for the count to grow.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * Starts true, so the first growth of the list (the initial load) only records the count.
     */
    private boolean loading = true;
    private int startingPageIndex = 0;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A shrinking count means the list was reset: paging restarts, and an empty list waits for
        // data again.
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) { this.loading = true; }
        }

        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // Example: with 20 items, first visible 8 and 7 visible, 8+7+5 = 20 reaches the end, so
        // page 1 is requested.
        if (!loading && (firstVisibleItem + visibleItemCount + visibleThreshold) >= totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
            // Set after the request, so no further page is requested until totalItemCount grows
            // past previousTotalItemCount.
            loading = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
