/*
 * Base for panels that call the server without blocking the main thread. A click gathers input
 * through sendFields, or sends a message straight to workHandler. The subclass's handleWorkMessage
 * then calls post on the panel's own HandlerThread and hands the parsed answer to uiHandler.
 * handleUiMessage checks that answer with succeeded and updates views or the session. post blocks
 * on the network, so it belongs in handleWorkMessage; succeeded shows toasts, so it belongs in
 * handleUiMessage. Every constructor builds both handlers before a subclass's constructor body
 * runs.
 */
package com.ixtatec.josdk.plugin.widget;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.ixtatec.josdk.plugin.R;

import org.json.JSONObject;

import unnamed.HttpClient;
import unnamed.ToastHelper;

/**
 * A panel that talks to the server: workHandler runs on the panel's own thread, uiHandler on the
 * main looper; each hands its messages to the matching abstract method.
 */
public abstract class BaseFrameLayout extends FrameLayout {
    protected Handler workHandler;
    protected Handler uiHandler;

    public BaseFrameLayout(Context context) {
        super(context);
        initHandlers();
    }

    public BaseFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHandlers();
    }

    public BaseFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHandlers();
    }

    private void initHandlers() {
        // Each instance starts its own thread, named after the concrete class (for example
        // LoginView). start must come before getLooper, which waits for the thread's looper to
        // exist.
        HandlerThread workThread = new HandlerThread(getClass().getSimpleName());
        workThread.start();
        workHandler = new Handler(workThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleWorkMessage(msg);
            }
        };
        // Bound to the main looper, so handleUiMessage may touch views and show toasts whichever
        // thread sends to it.
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleUiMessage(msg);
            }
        };
    }

    /**
     * Hands the two fields' text to the work handler as a String[]; an empty field shows
     * emptyMessage and sends nothing.
     */
    protected void sendFields(int what, EditText first, EditText second, int emptyMessage) {
        // Only the first field is trimmed. The second goes as typed, so a second field of only
        // spaces is not empty and is sent.
        String firstText = first.getText().toString().trim();
        String secondText = second.getText().toString();
        if (TextUtils.isEmpty(firstText) || TextUtils.isEmpty(secondText)) {
            ToastHelper.show(getContext(), getContext().getString(emptyMessage));
        } else {
            workHandler.obtainMessage(what, new String[]{firstText, secondText}).sendToTarget();
        }
    }

    /** Posts the named values as JSON; the server's answer, or null when there is none. */
    protected JSONObject post(String path, String... namesAndValues) {
        try {
            JSONObject body = new JSONObject();
            // Names and values alternate: ("gameId","7","phone","555") gives
            // {"gameId":"7","phone":"555"}.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                body.put(namesAndValues[i], namesAndValues[i + 1]);
            }
            String answer = HttpClient.getInstance().post(path, body.toString());
            // A non-200 answer comes back as null. Any exception, such as an unset server address
            // or unparsable JSON, also ends as null. succeeded turns either null into the
            // network_error toast.
            return answer == null ? null : new JSONObject(answer);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** True for code 0; otherwise shows the server's msg, or that it can't be reached. */
    protected boolean succeeded(JSONObject response) {
        // A missing code reads as -1, so only an explicit 0 counts. For example
        // {"code":3,"msg":"wrong password"} toasts "wrong password" and returns false.
        if (response != null && response.optInt("code", -1) == 0) {
            return true;
        }
        ToastHelper.show(getContext(), response == null
                ? getContext().getString(R.string.network_error) : response.optString("msg"));
        return false;
    }

    public abstract void handleWorkMessage(Message msg);

    public abstract void handleUiMessage(Message msg);
}
