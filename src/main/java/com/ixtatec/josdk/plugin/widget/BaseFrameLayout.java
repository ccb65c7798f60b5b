package com.ixtatec.josdk.plugin.widget;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.FrameLayout;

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
        HandlerThread workThread = new HandlerThread(getClass().getSimpleName());
        workThread.start();
        workHandler = new Handler(workThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleWorkMessage(msg);
            }
        };
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleUiMessage(msg);
            }
        };
    }

    public abstract void handleWorkMessage(Message msg);

    public abstract void handleUiMessage(Message msg);
}
