/*
 * Login panel. The login button sends account and password through sendFields as LOGIN; the quick
 * button sends QUICK_LOGIN with no data. The work thread posts to the matching endpoint and
 * returns the answer under the same what. On success, the main thread copies token, account and
 * the quick and bound flags from data into GameConfig and marks the session logged in. It then
 * hands the bound state to the game through LoginStateDispatcher, and finally calls the listener.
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
import unnamed.LoginStateDispatcher;

/** The login panel: account and password, or quick start as a guest. */
public class LoginView extends BaseFrameLayout implements View.OnClickListener {
    /**
     * Message codes shared by both handlers. handleUiMessage ignores what, so both kinds of answer
     * take the same path.
     */
    private static final int LOGIN = 0;
    private static final int QUICK_LOGIN = 1;

    private final EditText accountView;
    private final EditText passwordView;
    private OnLoginListener listener;

    public LoginView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.login_view, this);
        accountView = findViewById(R.id.login_account);
        passwordView = findViewById(R.id.login_password);
        findViewById(R.id.login_button).setOnClickListener(this);
        findViewById(R.id.login_quick).setOnClickListener(this);
    }

    public interface OnLoginListener {
        void onLoginSuccess();
    }

    public void setListener(OnLoginListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_quick) {
            workHandler.obtainMessage(QUICK_LOGIN).sendToTarget();
            return;
        }
        sendFields(LOGIN, accountView, passwordView, R.string.login_empty);
    }

    @Override
    public void handleWorkMessage(Message msg) {
        String gameId = GameConfig.getInstance().getGameId();
        // Null for QUICK_LOGIN. fields is only read in the account branch, so the quick branch
        // never dereferences it.
        String[] fields = (String[]) msg.obj;
        JSONObject response = msg.what == QUICK_LOGIN
                ? post("/api/v2/user/quick_login", "gameId", gameId)
                : post("/api/v2/user/login", "gameId", gameId, "account", fields[0], "password", fields[1]);
        uiHandler.obtainMessage(msg.what, response).sendToTarget();
    }

    @Override
    public void handleUiMessage(Message msg) {
        JSONObject response = (JSONObject) msg.obj;
        if (!succeeded(response)) {
            return;
        }
        // Fields missing from data read as empty or false. For example, an answer without "bound"
        // leaves the account unbound.
        JSONObject data = response.optJSONObject("data");
        GameConfig config = GameConfig.getInstance();
        config.setGameToken(data.optString("token"));
        config.setAccount(data.optString("account"));
        config.setQuickUser(data.optBoolean("quick"));
        config.setAccountBound(data.optBoolean("bound"));
        config.setLoggedIn(true);
        // Dispatched before onLoginSuccess, so the game knows the bound state before the listener
        // acts.
        LoginStateDispatcher.dispatch(config.isAccountBound());
        if (listener != null) {
            listener.onLoginSuccess();
        }
    }
}
