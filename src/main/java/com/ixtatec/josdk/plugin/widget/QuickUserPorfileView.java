/*
 * Profile for a guest account. Its two buttons only report to the listener, which decides what to
 * show next; until a listener is set, taps do nothing.
 */
package com.ixtatec.josdk.plugin.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.ixtatec.josdk.plugin.R;

/** A quick (guest) user's profile: bind a phone, or back. */
public class QuickUserPorfileView extends FrameLayout implements View.OnClickListener {
    private OnQuickUserProfileListener listener;

    public QuickUserPorfileView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.quick_user_profile_view, this);
        findViewById(R.id.quick_bind).setOnClickListener(this);
        findViewById(R.id.quick_back).setOnClickListener(this);
    }

    public interface OnQuickUserProfileListener {
        void onBindPhone();

        void onBack();
    }

    public void setOnQuickUserProfileListener(OnQuickUserProfileListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        // Any click other than the bind button, that is back, ends in onBack.
        if (v.getId() == R.id.quick_bind) {
            listener.onBindPhone();
        } else {
            listener.onBack();
        }
    }
}
