package com.ixtatec.josdk.plugin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtatec.josdk.plugin.R;

/** The wait state of a list: a spinner while loading, "no messages" when empty, hidden after. */
public class LoadingView extends FrameLayout implements View.OnClickListener {
    public enum LoadingStatus {
        LOADING, SUCCESS, NOMSG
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
        noMsgView.setText(R.string.no_messages);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(spinner, params);
        addView(noMsgView, new LayoutParams(params));
        setOnClickListener(this);
        setLoadStatus(LoadingStatus.LOADING);
    }

    public void setLoadStatus(LoadingStatus status) {
        this.status = status;
        setVisibility(status == LoadingStatus.SUCCESS ? GONE : VISIBLE);
        spinner.setVisibility(status == LoadingStatus.LOADING ? VISIBLE : GONE);
        noMsgView.setVisibility(status == LoadingStatus.NOMSG ? VISIBLE : GONE);
    }

    public void setRetryView(LoadingRetryListener listener) {
        retryListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (status == LoadingStatus.NOMSG && retryListener != null) {
            retryListener.onRetry();
        }
    }
}
