/*
 * Phone binding panel for a quick user. The bind button sends phone and password through
 * sendFields to the work thread, which posts them with the session's game id and token. On a
 * successful answer, the main thread marks the session bound and no longer quick, then tells the
 * listener. The back button only calls the listener and sends nothing.
 */
package com.ixtatec.josdk.plugin.widget;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.ixtatec.josdk.plugin.R;

import org.json.JSONObject;

import unnamed.GameConfig;

/** Binds a quick user to a phone number and password. */
public class BindPhoneLoginView extends BaseFrameLayout implements View.OnClickListener {
    private final EditText phoneView;
    private final EditText passwordView;
    private OnBindLoginViewListener listener;

    public BindPhoneLoginView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.bind_phone_view, this);
        phoneView = findViewById(R.id.bind_phone);
        passwordView = findViewById(R.id.bind_password);
        findViewById(R.id.bind_button).setOnClickListener(this);
        findViewById(R.id.bind_back).setOnClickListener(this);
    }

    public interface OnBindLoginViewListener {
        void onBindSuccess();

        void onBack();
    }

    public void setOnBindLoginViewListener(OnBindLoginViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bind_back) {
            if (listener != null) {
                listener.onBack();
            }
            return;
        }
        // 0 is the only work message this panel handles. An empty field toasts bind_empty and no
        // request goes out.
        sendFields(0, phoneView, passwordView, R.string.bind_empty);
    }

    @Override
    public void handleWorkMessage(Message msg) {
        String[] fields = (String[]) msg.obj;
        GameConfig config = GameConfig.getInstance();
        // The token stored by the last login identifies the player. The answer, or null on
        // failure, returns to the main thread as what 0.
        uiHandler.obtainMessage(0, post("/api/v2/user/bind_phone", "gameId", config.getGameId(),
                "gameToken", config.getGameToken(), "phone", fields[0], "password", fields[1])).sendToTarget();
    }

    @Override
    public void handleUiMessage(Message msg) {
        if (!succeeded((JSONObject) msg.obj)) {
            return;
        }
        // The session is updated before the listener runs, so whatever the listener shows next
        // already sees the bound state.
        GameConfig.getInstance().setAccountBound(true);
        GameConfig.getInstance().setQuickUser(false);
        if (listener != null) {
            listener.onBindSuccess();
        }
    }
}
