/*
 * Profile for an account user. It reads the account from GameConfig each time it is attached, so
 * reopening it shows the current login. Logout clears the session before telling the listener.
 */
package com.ixtatec.josdk.plugin.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixtatec.josdk.plugin.R;

import unnamed.GameConfig;

/** An account user's profile: the account, log out and back. */
public class UserPorfileView extends FrameLayout implements View.OnClickListener {
    private final TextView accountView;
    private OnUserProfileListener listener;

    public UserPorfileView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.user_profile_view, this);
        accountView = findViewById(R.id.profile_account);
        findViewById(R.id.profile_logout).setOnClickListener(this);
        findViewById(R.id.profile_back).setOnClickListener(this);
    }

    public interface OnUserProfileListener {
        void onLogout();

        void onBack();
    }

    public void setOnUserProfileListener(OnUserProfileListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Read on attach rather than in the constructor, so a view built before a login still
        // shows that login's account once it is put on screen.
        accountView.setText(GameConfig.getInstance().getAccount());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.profile_logout) {
            GameConfig config = GameConfig.getInstance();
            // Every field a login sets goes back to its initial value. The game id is left alone,
            // so the next login still has it.
            config.setLoggedIn(false);
            config.setGameToken(null);
            config.setAccount(null);
            config.setQuickUser(false);
            config.setAccountBound(false);
            if (listener != null) {
                listener.onLogout();
            }
        } else if (listener != null) {
            listener.onBack();
        }
    }
}
