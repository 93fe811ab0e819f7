/*
 * Turns AbsListView scroll callbacks into page requests for a list read from the bottom up. A
 * subclass implements onLoadMore and must add rows to the adapter, because loading stays true
 * until totalItemCount grows past the last count seen, and no further request fires while it is
 * true.
 */
package com.dalmeria.inevent.helper;

import android.widget.AbsListView;

/**
 * EndlessScrollListener for a list that grows upward (newest at the bottom): calls onLoadMore
 * when the first visible item comes within visibleThreshold of the top.
 */
public abstract class ReverseEndlessScrollListener implements AbsListView.OnScrollListener {

    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;
    private int startingPageIndex = 0;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A smaller total means the adapter was reset, so paging restarts at startingPageIndex; an
        // emptied list also waits for its first rows before any new request.
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) { this.loading = true; }
        }

        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        if (!loading && firstVisibleItem <= visibleThreshold) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
            loading = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
