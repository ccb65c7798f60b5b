/*
 * Sidebar user panel that forwards its two buttons to the listener and keeps no state of its own.
 * Taps made before a listener is set are dropped.
 */
package com.ixtatec.josdk.plugin.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.ixtatec.josdk.plugin.R;

/** The sidebar's user panel: profile and messages. */
public class UserContainerView extends FrameLayout implements View.OnClickListener {
    private OnUserContainerListener listener;

    public UserContainerView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.user_container_view, this);
        findViewById(R.id.user_profile).setOnClickListener(this);
        findViewById(R.id.user_message).setOnClickListener(this);
    }

    public interface OnUserContainerListener {
        void onProfileClick();

        void onMessageClick();
    }

    public void setOnUserContainerListener(OnUserContainerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        // Every other id, that is the message button, goes to onMessageClick. Any further
        // clickable child given this listener would land there too.
        if (v.getId() == R.id.user_profile) {
            listener.onProfileClick();
        } else {
            listener.onMessageClick();
        }
    }
}
