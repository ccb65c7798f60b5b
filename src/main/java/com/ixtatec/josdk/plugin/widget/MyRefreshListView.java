/*
 * Paged list. onScroll starts a load and sets loading, which blocks further loads until the owner
 * calls onRefreshComplete. setNoLoadMore stops loads entirely, for after the last page, until
 * setCanLoadMore. The footer holding the spinner is always present, so the counts the list reports
 * include it.
 */
package com.ixtatec.josdk.plugin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A list that loads more: when its last row comes into view while more may follow and no load
 * runs, it shows the spinner in its footer and asks its OnRefreshListener for the next page.
 */
public class MyRefreshListView extends ListView implements AbsListView.OnScrollListener {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private final ProgressBar spinner;
    private OnRefreshListener refreshListener;
    private boolean canLoadMore = true;
    private boolean loading = false;

    public MyRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spinner = new ProgressBar(context);
        spinner.setVisibility(GONE);
        FrameLayout footer = new FrameLayout(context);
        footer.addView(spinner);
        // Added as not selectable, so the spinner row never acts as a clickable list item.
        addFooterView(footer, null, false);
        setOnScrollListener(this);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void onRefreshComplete() {
        loading = false;
        spinner.setVisibility(GONE);
    }

    public void setNoLoadMore() {
        canLoadMore = false;
    }

    public void setCanLoadMore() {
        canLoadMore = true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: 10 rows plus the footer give total 11. With 6 items visible starting at
        // position 5, 5 + 6 >= 11 triggers a load. A list holding only the footer never loads,
        // since a total of 1 is not greater than 1 footer.
        if (canLoadMore && !loading && refreshListener != null && totalItemCount > getFooterViewsCount()
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loading = true;
            spinner.setVisibility(VISIBLE);
            refreshListener.onRefresh();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
