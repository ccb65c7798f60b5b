/*
 * setLoadStatus is the only place the status changes. It sets the visibility of the whole view,
 * the spinner and the text together, and onClick decides from that same status.
 */
package com.ixtatec.josdk.plugin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtatec.josdk.plugin.R;

/**
 * The wait state of a list: a spinner while loading, "no messages" when empty, the failure when a
 * load failed (a tap on either asks again), hidden after.
 */
public class LoadingView extends FrameLayout implements View.OnClickListener {
    public enum LoadingStatus {
        LOADING, SUCCESS, NOMSG, FAIL
    }

    public interface LoadingRetryListener {
        void onRetry();

        void onCancel();
    }

    private final ProgressBar spinner;
    private final TextView noMsgView;
    private LoadingStatus status = LoadingStatus.LOADING;
    private LoadingRetryListener retryListener;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spinner = new ProgressBar(context);
        noMsgView = new TextView(context);
        // Both children are centered. The text gets its own copy of the params, so the two views
        // never share one params object.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(spinner, params);
        addView(noMsgView, new LayoutParams(params));
        setOnClickListener(this);
        // Applied after both children exist, so the view starts visible with the spinner before
        // any answer arrives.
        setLoadStatus(LoadingStatus.LOADING);
    }

    public void setLoadStatus(LoadingStatus status) {
        this.status = status;
        // For example FAIL leaves the view visible, hides the spinner and shows the network_error
        // text. SUCCESS hides the whole view, whatever its children are set to.
        setVisibility(status == LoadingStatus.SUCCESS ? GONE : VISIBLE);
        spinner.setVisibility(status == LoadingStatus.LOADING ? VISIBLE : GONE);
        noMsgView.setText(status == LoadingStatus.FAIL ? R.string.network_error : R.string.no_messages);
        noMsgView.setVisibility(status == LoadingStatus.NOMSG || status == LoadingStatus.FAIL ? VISIBLE : GONE);
    }

    public void setRetryView(LoadingRetryListener listener) {
        retryListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Taps during LOADING or SUCCESS are ignored, so a tap cannot start a second request while
        // one is running. Without a listener nothing happens.
        if ((status == LoadingStatus.NOMSG || status == LoadingStatus.FAIL) && retryListener != null) {
            retryListener.onRetry();
        }
    }
}
