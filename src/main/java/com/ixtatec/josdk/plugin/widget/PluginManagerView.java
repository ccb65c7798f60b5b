/*
 * Builds a floating panel that sits as a sub-window over the host activity. It switches between a
 * small draggable icon, a sidebar of account views and centered panels for login, profile,
 * messages and phone binding. Activity lifecycle calls drive a Handler: onActivityCreated queues
 * Init, which once per process schedules DrawGuide to mark the panel ready. onActivityResumed
 * queues ShowView, which adds the window once the activity is resumed and ready, and
 * onActivityPaused removes it. Window position, display mode and shake-hide state live in static
 * fields, so they carry over from one activity's window to the next. switchMode, the drag listener
 * and the show methods all edit the shared windowParams and push them through updateLayoutParams.
 */
package com.ixtatec.josdk.plugin.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixtatec.josdk.plugin.R;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import unnamed.BitmapHelper;
import unnamed.DeviceInfo;
import unnamed.GameConfig;
import unnamed.LoginStateDispatcher;
import unnamed.ToastHelper;

/**
 * Acts as its own touch and click listener: onTouch collapses an open panel on touches outside it,
 * and onClick toggles modes from the drag icon.
 */
public class PluginManagerView extends LinearLayout implements
        View.OnClickListener, View.OnTouchListener{

	/**
	 * Set by onActivityCreated and onActivityResumed, not by the constructor. Until then
	 * updateLayoutParams only sets the view's own params and skips the window manager.
	 */
	public Activity activity;
	/**
	 * Window manager taken from the constructor's activity. ShowView adds the window through it
	 * only when it switches to the system-alert window type.
	 */
	private WindowManager windowManager;
	
	/**
	 * Shared window parameters that every mode and panel change edits and then passes to
	 * updateLayoutParams, which re-reads them from the view afterwards.
	 */
	private WindowManager.LayoutParams windowParams;
	public PluginHandler pluginHandler;
	
	/**
	 * switchMode plays this animation, or updates the layout for ShowPlugView, only when it is
	 * non-null.
	 */
	private Animation switchAnimation;

	/**
	 * Message codes for PluginHandler; they only need to differ from each other.
	 */
	private static final int ShowView = 0;
	private static final int DrawGuide = 3;
	private static final int Init = 4;
    private static final int ShowSensorTip = 5;
	
	/**
	 * Static, so Init schedules DrawGuide at most once per process, even across new instances of
	 * the view.
	 */
	public static boolean showScheduled = false;
	/**
	 * Set by DrawGuide. ShowView keeps re-posting itself every 500 ms until this is true.
	 */
	private static boolean readyToShow = false;
    /**
     * Gates the shake listener and the sensor tip that DrawGuide can queue.
     */
    private boolean saveSensorEnabled = false;
	/**
	 * Records a shake-hide, so ShowView keeps the window hidden when it re-adds it for the next
	 * activity.
	 */
	private static boolean saveSensorHidden = false;
	/**
	 * Only the first ShowView in the process opens the sidebar; later ones restore the saved mode.
	 */
	private static boolean firstShow = true;
	
	/**
	 * ShowView restores ShowPlugView only when this is non-null and falls back to the icon mode
	 * otherwise.
	 */
	private static View plugViewRef = null;
	private static View pendingGuideView = null;
	/**
	 * Last dragged window position, null until the first drag. showSidebarView and ShowView put it
	 * back after a centered panel or on a new window.
	 */
	private static Integer savedX = null;
	private static Integer savedY = null;
	/**
	 * previousMode is what a tap on the icon returns to. Both are static, so the mode survives
	 * removing and re-adding the window.
	 */
	private static ViewMode previousMode = ViewMode.ShowManager;
	private static ViewMode currentMode = ViewMode.ShowDrag;
	
	/**
	 * Holds one centered panel at a time; each show method clears it before adding a view.
	 */
	private RelativeLayout manage_view;
	private RelativeLayout sidebar_container;
	private ImageView drag_view;
	private LoginView loginPluginView;
	
	public FrameLayout puchase_dialog;
	public FrameLayout gg_dialog;
	
	private UserContainerView userLoginPluginView;
    private UserPorfileView userPluginView;
    private UserMsgListView userMsgPluginView;
    private QuickUserPorfileView quickUserPluginView;
    private BindPhoneLoginView bindPhoneLoginPluginView;

    /**
     * The shake listener is registered with it on resume and unregistered on pause.
     */
    private SensorManager sensorManger;

    private Context appContext;

    /**
     * Registered in onAttachedToWindow and unregistered in onDetachedFromWindow. On the
     * expire-token action it swaps to the login panel, and does nothing if the login view is null.
     */
    private BroadcastReceiver expireTokenBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           if(TextUtils.equals(intent.getAction(),"com.ixtatec.josdk.expire_token_action")){
               if(loginPluginView != null){
                   setcenterPluginView(loginPluginView);
                   ToastHelper.show(getContext(),"Token无效，请重新登陆");
               }
           }
        }
    };
	/**
	 * The activity argument supplies only the window manager and the main looper for the handler;
	 * the activity field stays null until a lifecycle call sets it. Views are found and created
	 * before setCurrentView and setListener, which use them.
	 */
	public PluginManagerView(Context context, Activity activity) {
		super(context);
        appContext = context;
		this.windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		pluginHandler =new PluginHandler(activity.getMainLooper());
		LayoutInflater.from(context).inflate(
				R.layout.plugin_center_main, this);
		manage_view = findViewById(R.id.plugin_container);
		controlCenterView = findViewById(R.id.plugin_control_center);

		sidebar_container = findViewById(R.id.sidebar);
		
		drag_view = findViewById(R.id.dragbar);
		
		puchase_dialog = findViewById(R.id.purchase_dialog);
		puchase_dialog.setVisibility(View.VISIBLE);
		gg_dialog = findViewById(R.id.gg_dialog);
		gg_dialog.setVisibility(VISIBLE);
		 
		loginPluginView = new LoginView(context);
		userLoginPluginView = new UserContainerView(context);
		userMsgPluginView = new UserMsgListView(context);
        userPluginView = new UserPorfileView(context);
        quickUserPluginView = new QuickUserPorfileView(context);
        bindPhoneLoginPluginView = new BindPhoneLoginView(context);
		
		// Touches handed to the panel itself go to onTouch, which collapses the expanded panel.
		setOnTouchListener(this);
		
	
		// The drag listener returns false on down, so a tap still reaches onClick. A real drag
		// returns true on up and so suppresses the click.
		drag_view.setOnTouchListener(new DragTouchListener());
		drag_view.setOnClickListener(this);
		
		// Starts as a top-left, non-focusable, translucent sub-window. FLAG_WATCH_OUTSIDE_TOUCH
		// lets onTouch receive ACTION_OUTSIDE when the user taps the activity behind it.
		if (windowParams == null) {
            windowParams = new WindowManager.LayoutParams();
            windowParams.gravity = Gravity.LEFT | Gravity.TOP;
            windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            windowParams.format = PixelFormat.TRANSLUCENT;
            windowParams.type = WindowManager.LayoutParams.LAST_SUB_WINDOW;
        }

        sensorManger = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		
		// Picks the login panel or the sidebar from the stored login state before any window
		// exists, so the first ShowView adds the window with that content.
		setCurrentView();
		// The surface view exists only so onSurfaceChanged can record the GL_RENDERER string into
		// DeviceInfo. It is attached at 1x1 px so that its surface is made, and draws on request only.
		GLSurfaceView sv = new GLSurfaceView(context);
		GLSurfaceView.Renderer r = new GLSurfaceView.Renderer() {
			
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				
			}
			
			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				DeviceInfo.glRenderer = gl.glGetString(GL10.GL_RENDERER);
				
			}
			
			@Override
			public void onDrawFrame(GL10 gl) {
				
				
			}
		};
		sv.setRenderer(r);
		sv.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		addView(sv, 1, 1);
		setListener();
	}
	
	/**
	 * Wires panel navigation. Login success and every back or bind-success action return to the
	 * sidebar account view. Profile and message clicks open large centered panels, and logout or
	 * bind-phone open focusable centered panels.
	 */
	private void setListener()
	{
		loginPluginView.setListener(new LoginView.OnLoginListener() {
			
			@Override
			public void onLoginSuccess() {
                showSidebarView(userLoginPluginView);
			}
		});
		
		userLoginPluginView.setOnUserContainerListener(new UserContainerView.OnUserContainerListener() {
			
			@Override
			public void onProfileClick() {
                // Quick-login accounts get a separate profile view, whose listener offers phone
                // binding.
                if(GameConfig.getInstance().isQuickUser()){
                    showCenteredLargeView(quickUserPluginView);
                }else {
                    showCenteredLargeView(userPluginView);
                }
			}

			@Override
			public void onMessageClick() {
				showCenteredLargeView(userMsgPluginView);
			}
		});
		
		userMsgPluginView.setOnUserMsgListListener(new UserMsgListView.UserMsgListListener() {
			
			@Override
			public void onBack() {
				showSidebarView(userLoginPluginView);
			}
		});
		
		userPluginView.setOnUserProfileListener(new UserPorfileView.OnUserProfileListener() {
			
			@Override
			public void onLogout() {
                setcenterPluginView(loginPluginView);
            }

			@Override
			public void onBack() {
				showSidebarView(userLoginPluginView);
			}
		});

        quickUserPluginView.setOnQuickUserProfileListener(new QuickUserPorfileView.OnQuickUserProfileListener() {
            @Override
            public void onBindPhone() {
                setcenterPluginView(bindPhoneLoginPluginView);
            }

            @Override
            public void onBack() {
                showSidebarView(userLoginPluginView);
            }
        });

        bindPhoneLoginPluginView.setOnBindLoginViewListener(new BindPhoneLoginView.OnBindLoginViewListener() {
            @Override
            public void onBindSuccess() {
                showSidebarView(userLoginPluginView);
            }

            @Override
            public void onBack() {
                showSidebarView(userLoginPluginView);
            }
        });
	}

	@Override
    public boolean onTouch(View v, MotionEvent event) {
        if (currentMode == ViewMode.ShowManager) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Coordinates are view-relative, so for a 300 px wide view x = -5 or x = 300 counts as
            // outside.
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && (x < 0 || x >= v.getWidth() || y < 0 || y >= v.getHeight())
                    ) {
                switchMode(ViewMode.ShowManager, ViewMode.ShowDrag, true);
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                switchMode(ViewMode.ShowManager, ViewMode.ShowDrag, true);
                return true;
            }
        } else if (currentMode == ViewMode.ShowPlugView
                && plugViewVisible) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && (x < 0 || x >= v.getWidth() || y < 0 || y >= v.getHeight())
                    ) {
                switchMode(ViewMode.ShowPlugView, ViewMode.ShowDrag, true);
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                switchMode(ViewMode.ShowPlugView, ViewMode.ShowDrag, true);
                return true;
            }
        }
        return false;
    }
	
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dragbar) {
            if (currentMode == ViewMode.ShowDrag) {
                // switch to previous mode
                switchMode(ViewMode.ShowDrag, previousMode, true);
            } else {
                // store current mode as previousMode, and switch to
                // ShowDrag
                // mode
                switchMode(currentMode, ViewMode.ShowDrag, true);
            }
        }
    }
    
	/**
	 * Clamps the new position to 0..max on each axis. From x 100, an offset of -150 gives 0; with
	 * maxX 900, an offset of 900 gives 900. The clamped value is stored in both windowParams and
	 * the static saved position before the window is updated.
	 */
	private void dragTo(int startX, int startY, int offsetX, int offsetY, int maxX, int maxY) {
        int x = Math.min(maxX, Math.max(0, startX + offsetX));
        int y = Math.min(maxY, Math.max(0, startY + offsetY));
        
        savedX = windowParams.x = x;
        savedY = windowParams.y = y;
       
        updateLayoutParams(windowParams);
    }
	
	/**
	 * Applies params to the view and, once an activity is set, to the live window. It uses the
	 * activity's window manager, or the system window service for the system-alert type. Failures,
	 * such as the view not being attached, are printed and ignored. windowParams is then re-read
	 * from the view so it stays the object the window uses.
	 */
	private void updateLayoutParams(WindowManager.LayoutParams params) {
        setLayoutParams(params);
        if (activity != null) {
        	try {
        		WindowManager winMgr = activity.getWindowManager();
        		if (windowParams.type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT) {
        			winMgr = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        		}
				winMgr.updateViewLayout(this, params);
			} catch (Exception e) {
				e.printStackTrace();
			}
            windowParams = (WindowManager.LayoutParams) getLayoutParams();
        }
    }

	/**
	 * Sets the icon image and sidebar visibility for the target mode. from is saved as
	 * previousMode whether or not it is the real current mode. For ShowDrag and ShowManager the
	 * window size is then reset to wrap its content.
	 */
	private void switchMode(ViewMode from, ViewMode to, boolean animated) {
        previousMode = from;
        currentMode = to;
        if (currentMode == ViewMode.ShowPlugView) {
            drag_view.setImageBitmap(BitmapHelper
                    .decode(getContext(), R.drawable.gg_plugin_icon));
            sidebar_container.setVisibility(GONE);
            if (animated && switchAnimation != null) {
                updateLayoutParams((WindowManager.LayoutParams) getLayoutParams());
            }
        } else {
            if (currentMode == ViewMode.ShowManager) {
                drag_view.setImageBitmap(BitmapHelper
                        .decode(getContext(), R.drawable.gg_plugin_icon));
                sidebar_container.setVisibility(VISIBLE);
                if (animated && switchAnimation != null) {
                    sidebar_container.startAnimation(switchAnimation);
                }
            } else {
                sidebar_container.setVisibility(GONE);
                drag_view.setImageBitmap(BitmapHelper
                        .decode(getContext(), R.drawable.gg_plugin_icon_checked));
                if (animated && switchAnimation != null) {
                    drag_view.startAnimation(switchAnimation);
                }
                // Setting the same params again requests a new layout of the icon after its image
                // changed.
                drag_view.setLayoutParams(drag_view.getLayoutParams());
            }
            windowParams.height = LayoutParams.WRAP_CONTENT;
            windowParams.width = LayoutParams.WRAP_CONTENT;
            updateLayoutParams(windowParams);
        }
        invalidate();
    }
	 
	 /**
	  * Shown with the sidebar and hidden while a centered panel fills manage_view.
	  */
	 private View controlCenterView;
	 
	 /**
	  * Shows view as a centered panel and, unlike the other show methods, makes the window
	  * focusable, which lets the panel receive key input such as typing.
	  */
	 public void setcenterPluginView(View view)
	 {
		 manage_view.setVisibility(View.VISIBLE);
		 manage_view.removeAllViews();
		 manage_view.addView(view);
		 controlCenterView.setVisibility(GONE);

		 windowParams.gravity = Gravity.CENTER;
		 // With center gravity x and y are offsets from the center, so a dragged position is cleared.
		 windowParams.x = windowParams.y = 0;
		 windowParams.height = LayoutParams.WRAP_CONTENT;
		 windowParams.width = LayoutParams.WRAP_CONTENT;
		 updateLayoutParams(windowParams);
		 setWindowFocusable(true);
	 }
	 
	 /**
	  * Logged-in users get the sidebar account view and a login-state dispatch of the bound flag,
	  * or of true when no callback is set. Everyone else gets the login panel.
	  */
	 public void setCurrentView()
	 {
		 if (GameConfig.getInstance().isLoggedIn())
		{
			 showSidebarView(userLoginPluginView);
            if(LoginStateDispatcher.callback != null){
                LoginStateDispatcher.dispatch(GameConfig.getInstance().isAccountBound());
            }else {
                LoginStateDispatcher.dispatch(true);
            }
		}else
		{
			setcenterPluginView(loginPluginView);
		}
	 }
	 
	 /**
	  * Empties and hides the centered area, puts view in the sidebar and resets the window to the
	  * constructor's top-left, non-focusable sub-window settings. The flags are rewritten in full,
	  * so focus granted by setcenterPluginView is dropped here as well as by
	  * setWindowFocusable(false).
	  */
	 public void showSidebarView(View view)
	 {
		 manage_view.removeAllViews();
		 manage_view.setVisibility(View.GONE);
		 controlCenterView.setVisibility(View.VISIBLE);
		 
		 sidebar_container.removeAllViews();
		 sidebar_container.addView(view);
		 
		 windowParams.gravity = Gravity.LEFT | Gravity.TOP;
		 // Back where the last drag left it, as a centered panel cleared the position.
		 if (savedX != null && savedY != null) {
			 windowParams.x = savedX;
			 windowParams.y = savedY;
		 }
		 windowParams.width = LayoutParams.WRAP_CONTENT;
		 windowParams.height = LayoutParams.WRAP_CONTENT;
		 windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                 					| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		 windowParams.format = PixelFormat.TRANSLUCENT;
		 windowParams.type = WindowManager.LayoutParams.LAST_SUB_WINDOW;
		 
		 updateLayoutParams(windowParams);
		 setWindowFocusable(false);
	 }
	 
	 /**
	  * Sizes manage_view from the activity's display: half the screen height and five sixths of
	  * the width. 1080 x 1920 gives 900 x 960. The division runs before the multiplication, so a
	  * width of 1000 gives 830 (166 times 5), not 833. Needs activity to be set. Unlike
	  * setcenterPluginView, the window stays non-focusable.
	  */
	 public void showCenteredLargeView(View view)
	 {
		 DisplayMetrics metrics = new DisplayMetrics();
		 activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		 
		 manage_view.setVisibility(View.VISIBLE);
		 manage_view.removeAllViews();
		 
		 ViewGroup.LayoutParams mParams = manage_view.getLayoutParams();
		 mParams.height = metrics.heightPixels/2;
		 mParams.width = (metrics.widthPixels / 6) *5 ;
		 manage_view.setLayoutParams(mParams);
		 
		 manage_view.addView(view);
		 controlCenterView.setVisibility(View.GONE);
		 
		 windowParams.gravity = Gravity.CENTER;
		 windowParams.x = windowParams.y = 0;
		 windowParams.width = LayoutParams.WRAP_CONTENT;
		 windowParams.height = LayoutParams.WRAP_CONTENT;
		 
		 updateLayoutParams(windowParams);
		 setWindowFocusable(false);
	 }
	 
	 /**
	  * Clears or sets FLAG_NOT_FOCUSABLE on the view's current params and pushes them to the
	  * window. A failed cast, when the params are not WindowManager.LayoutParams, is printed and
	  * ignored.
	  */
	 public void setWindowFocusable(boolean focusable)
	 {
		 try {
			 WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
			 if(focusable)
				 params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			 else
				 params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			 
			updateLayoutParams(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	 	
	 }
	
	/**
	 * Moves the window with the finger. It measures from raw screen coordinates, so the window
	 * moving under the finger does not shift the reference point.
	 */
	class DragTouchListener implements OnTouchListener {
        /**
         * Values captured on down: finger position, window position and drag limits. Each move is
         * computed from these, not from the previous move.
         */
        private int downRawX,  downRawY;
        private int currentRawX, currentRawY;
        private int startWindowX,  startWindowY;
        private int maxX, maxY;
       
        private boolean moved = false;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            currentRawX = (int) event.getRawX();
            currentRawY = (int) event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                	// Limits are the decor view size minus the size of what is showing, so the
                	// icon or sidebar cannot be dragged past the right or bottom edge. A 1080 px
                	// wide decor and a 120 px icon give maxX 960.
                	maxX = activity.getWindow().getDecorView().getRight()-activity.getWindow().getDecorView().getLeft();
                    maxY = activity.getWindow().getDecorView().getBottom()-activity.getWindow().getDecorView().getTop();
                  if (currentMode == ViewMode.ShowDrag) {
                    	FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) drag_view.getLayoutParams();
                        // When the window sits on the left or top edge, the icon's margins are
                        // cleared.
                        if(windowParams.x == 0 || windowParams.y == 0){
                        	params.rightMargin = 0;
                        	params.bottomMargin = 0;
                        	params.topMargin = 0;
                        	params.leftMargin = 0;
                        }
                        drag_view.setLayoutParams(params);
                        maxX -= drag_view.getWidth();
                        maxY -= drag_view.getHeight();
                    } else if (currentMode == ViewMode.ShowManager) {
						maxX -= sidebar_container.getWidth();
						maxY -= sidebar_container.getHeight();
					}
                    moved = false;
                    downRawX = (int) event.getRawX();
                    downRawY = (int) event.getRawY();
                    startWindowX = windowParams.x;
                    startWindowY = windowParams.y;
                    // Returning false lets the drag view keep handling the down, so a tap can
                    // still become a click.
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (moved) {
                    	int offsetX = currentRawX-downRawX;
                    	int offsetY = currentRawY-downRawY;
                        dragTo(startWindowX,startWindowY, offsetX,offsetY,maxX,maxY);
                        return true;
                        
                    } else {
                        // A drag starts only after the finger travels a quarter of the view's
                        // width or height, for example 30 px for a 120 px icon. The move that
                        // crosses this only sets the flag; the window starts moving on the next
                        // move event.
                        if (Math.abs(currentRawX - downRawX) >= v.getWidth() / 4 ||
                                Math.abs(currentRawY - downRawY) >= v.getHeight() / 4) {
                            moved = true;
                        }
                    }
                    return moved;
                case MotionEvent.ACTION_UP:
                    // Returning moved on up consumes it after a drag, so the click listener does
                    // not toggle the mode. The flag is reset for the next gesture.
                    if (moved && (currentMode == ViewMode.ShowDrag)) {
                        drag_view.setLayoutParams(drag_view.getLayoutParams());
                    }
                    boolean isMoved = moved;
                    moved = false;
                    return isMoved;
            }
            return false;
        }
    }

    /**
     * Stores the activity and queues Init, which schedules the ready mark.
     */
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
        pluginHandler.sendEmptyMessage(Init);
    }

    public boolean resumed = false;
    public boolean plugViewVisible = false;
    /**
     * Marks the activity resumed, starts accelerometer updates and queues ShowView, which re-adds
     * the window to this activity.
     */
    public void onActivityResumed(Activity activity) {
        resumed = true;
        this.activity = activity;
        if (sensorManger != null) {
            sensorManger.registerListener(shakeListener,
                    sensorManger.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        pluginHandler.sendEmptyMessage(ShowView);
    }

    /**
     * Ignores pauses of any activity other than the current one. Removing pending ShowView
     * messages keeps a retry from adding the window to a paused activity. A removal failure when
     * the window is not attached is printed and ignored.
     */
    public void onActivityPaused(Activity activity) {
        if (activity == this.activity) {
            resumed = false;
            pluginHandler.removeMessages(ShowView);

            WindowManager winMgr = activity.getWindowManager();
            if (windowParams.type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT) {
                winMgr = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            }
            try {
                winMgr.removeView(PluginManagerView.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (sensorManger != null) {
                sensorManger.unregisterListener(shakeListener);
            }
        }
    }

    public void onActivityDestroyed(Activity activity) {
    }


    /**
     * Runs on the main looper, so every window and view change made from these messages happens on
     * the UI thread.
     */
    class PluginHandler extends Handler
	    {
	    public PluginHandler(Looper looper) {
	    	super(looper);
		}
	    	public void handleMessage(Message msg)
	        {
	    		switch (msg.what)
	    		{
	    			// Marks the panel ready to show and, when the sensor option is on, queues the
	    			// tip image.
	    			case DrawGuide:
	    				readyToShow = true;
                        if(saveSensorEnabled){
                            sendEmptyMessage(ShowSensorTip);
                        }
	    				pendingGuideView = null;
	    				break;
	    				
	    			// Dropped if no activity is set. Otherwise, unless the activity is both
	    			// resumed and ready, the message re-posts itself after 500 ms and repeats
	    			// until both hold.
	    			case ShowView:
                        if(activity != null){
                            if (resumed&&readyToShow) {
                            try {
                                WindowManager winMgr = activity.getWindowManager();
                                // For one specific activity class, the window is switched to the
                                // system-alert type and added through the constructor's window
                                // manager instead of the activity's.
                                if (activity.getClass().getName().equals("com.apportable.activity.VerdeActivity")) {
                                    if (appContext.checkPermission("android.permission.SYSTEM_ALERT_WINDOW", android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                                        try {
                                            activity.getPackageManager().getPackageInfo("miui", 0);
                                        } catch (Exception e) {

                                        }

                                    }

                                    windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                                    winMgr = windowManager;
                                }
                                // Any earlier attachment is removed first, since the window
                                // manager rejects adding a view that is already added.
                                if (getParent() != null) {
                                    winMgr.removeView(PluginManagerView.this);
                                }
                                // A sub-window takes its token from the activity it is added to,
                                // so the token of an earlier activity is cleared.
                                windowParams.token = null;
                                winMgr.addView(PluginManagerView.this, windowParams);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // update layout here

                            if (!firstShow && currentMode != ViewMode.ShowManager) {
                                if (currentMode == ViewMode.ShowPlugView
                                        && plugViewRef != null) {
                                    switchMode(ViewMode.ShowManager, ViewMode.ShowPlugView, false);
                                } else {
                                    switchMode(ViewMode.ShowManager, ViewMode.ShowDrag, false);
                                }
                            } else {
                                switchMode(ViewMode.ShowDrag, ViewMode.ShowManager, false);
                                firstShow = false;
                            }

                            // Put the window back where the last drag left it. The position lives
                            // in statics, so it survives removal on pause. A centered panel stays
                            // centered.
                            if (savedX != null && savedY != null && windowParams.gravity != Gravity.CENTER) {
                                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();
                                layoutParams.x = savedX;
                                layoutParams.y = savedY;
                                updateLayoutParams(layoutParams);
                            }

                            // A shake-hide made under an earlier activity is kept.
                            if (saveSensorHidden) {
                                setVisibility(View.GONE);
                            } else {
                                setVisibility(View.VISIBLE);
                            }


                            // Drops ShowView messages queued while this one ran, so repeated
                            // resumes add the window only once.
                            removeMessages(ShowView);
                        }else {
                                sendEmptyMessageDelayed(ShowView, 500);
                            }

                        }
                        break;
                        // showScheduled is static, so only the first Init in the process schedules
                        // DrawGuide, 1000 ms later.
                        case Init: {
                            if (!showScheduled) {
                                showScheduled = true;
                                sendEmptyMessageDelayed(DrawGuide, 1000);
                            }
                        }
                        break;
                    // Shows the tip image in gg_dialog, then removes it and hides the frame 3000
                    // ms later.
                    case ShowSensorTip:{
                        ImageView v = new ImageView(getContext());
                        v.setImageBitmap(BitmapHelper.decode(getContext(),
                                R.drawable.gg_plugin_gg_tip));
                        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        gg_dialog.removeAllViews();
                        gg_dialog.addView(v);
                        gg_dialog.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                gg_dialog.removeView(v);
                                gg_dialog.setVisibility(GONE);
                            }
                        }, 3000);
                    }break;
	    		}
	    	}	
	   }
	
	 /**
	  * ShowDrag hides the sidebar and uses the checked icon image, ShowManager shows the sidebar
	  * next to the icon, and ShowPlugView hides the sidebar with the plain icon.
	  */
	 enum ViewMode {
	       ShowDrag,
	       ShowManager,
	       ShowPlugView
	    }

    /**
     * The receiver is tied to window attachment, so it is registered each time ShowView adds the
     * window and unregistered each time the window is removed.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getContext().registerReceiver(expireTokenBroadcast,new IntentFilter("com.ixtatec.josdk.expire_token_action"));
    }

    @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if(expireTokenBroadcast != null){
                getContext().unregisterReceiver(expireTokenBroadcast);
            }
        }

        /**
         * loginInfoUri is built from the authority once, when the class loads, so assigning a new
         * authority later leaves loginInfoUri unchanged.
         */
        public static String  loginProviderAuthority = "com.ixtatec.assistant.account.provider.LoginInfoProvider";
        public static String loginInfoUri = "content://"+loginProviderAuthority+"/LoginInfo";

    /**
     * Toggles the panel's visibility when the device lies face down, read as z below -8 with x and
     * y each within ±5. It toggles at most once per 1500 ms, so while the device stays face down
     * it keeps flipping at that rate. Does nothing while saveSensorEnabled is false.
     */
    private SensorEventListener shakeListener = new SensorEventListener() {
        long lastShakeTime = 0;
            public void onSensorChanged(SensorEvent event) {
                if(!saveSensorEnabled)return;
            if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                if(z<-8&&x<5&&x>-5&&y<5&&y>-5){
                    long now = System.currentTimeMillis();
                    if(now - lastShakeTime>1500){
                        if(PluginManagerView.this.getVisibility() != GONE){
                            saveSensorHidden = true;
                            PluginManagerView.this.setVisibility(GONE);
                        }else {
                            PluginManagerView.this.setVisibility(VISIBLE);
                            saveSensorHidden = false;
                        }
                        lastShakeTime = System.currentTimeMillis();
                    }
                }
            }
            }
            public void onAccuracyChanged(Sensor sensor, int accuracy) {}
            };
}
