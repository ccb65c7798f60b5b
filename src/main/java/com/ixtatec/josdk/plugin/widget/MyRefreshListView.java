package com.ixtatec.josdk.plugin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A list that loads more: when its last row comes into view while more may follow and no load
 * runs, it shows a loading footer and asks its OnRefreshListener for the next page.
 */
public class MyRefreshListView extends ListView implements AbsListView.OnScrollListener {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private final ProgressBar footer;
    private OnRefreshListener refreshListener;
    private boolean canLoadMore = true;
    private boolean loading = false;

    public MyRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        footer = new ProgressBar(context);
        setOnScrollListener(this);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void onRefreshComplete() {
        loading = false;
        removeFooterView(footer);
    }

    public void setNoLoadMore() {
        canLoadMore = false;
    }

    public void setCanLoadMore() {
        canLoadMore = true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (canLoadMore && !loading && refreshListener != null && totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loading = true;
            addFooterView(footer, null, false);
            refreshListener.onRefresh();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
