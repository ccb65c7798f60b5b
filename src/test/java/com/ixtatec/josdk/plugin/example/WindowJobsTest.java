/*
 * Tests the panel's floating window with the example game. It covers the delayed first show, what
 * happens on pause and resume, handover to another activity, collapse and restore from the icon
 * and from outside touches, and drag limits. The window's position and token are read from the
 * panel's layout params, which are window params once it is added.
 */
package com.ixtatec.josdk.plugin.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.ixtatec.josdk.plugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WindowJobsTest extends PanelHost {

    private int sidebarVisibility() {
        return panel.findViewById(R.id.sidebar).getVisibility();
    }

    @Test
    public void showsOpenedAfterFirstShowDelayAndComesBackInItsModeAfterPause() throws Exception {
        startGame(true, false);
        // Not yet shown at 900 ms but shown by 1500 ms, so the first-show delay falls between the
        // two.
        idle(900);
        assertFalse(panel.isAttachedToWindow());
        idle(600);
        assertTrue(panel.isAttachedToWindow());
        assertEquals(View.VISIBLE, sidebarVisibility());
        // The GL renderer probe is in the window; its GL thread ends when the window goes.
        GLSurfaceView probe = (GLSurfaceView) panel.getChildAt(panel.getChildCount() - 1);
        assertTrue(probe.isAttachedToWindow());
        Field glThread = GLSurfaceView.class.getDeclaredField("mGLThread");
        glThread.setAccessible(true);
        Thread thread = (Thread) glThread.get(probe);

        // The mode carries across pauses: collapsed before, collapsed after.
        click(R.id.dragbar);
        controller.pause();
        idle(0);
        assertFalse(panel.isAttachedToWindow());
        assertFalse(thread.isAlive());
        controller.resume();
        idle(0);
        assertTrue(panel.isAttachedToWindow());
        assertEquals(View.GONE, sidebarVisibility());

        // A second activity that resumes before this one pauses takes the window over.
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        // The new activity resumes before this one pauses, as in an activity switch, so the window
        // moves to the new activity's token and the old pause leaves it attached.
        panel.onActivityResumed(next);
        idle(0);
        assertEquals(next.getWindow().getDecorView().getWindowToken(), windowParams().token);
        controller.pause();
        assertTrue(panel.isAttachedToWindow());
    }

    @Test
    public void iconTapCollapsesAndRestoresAndOutsideTouchCollapses() throws Exception {
        startGame(true, false);
        idle(1500);
        click(R.id.dragbar);
        assertEquals(View.GONE, sidebarVisibility());
        click(R.id.dragbar);
        assertEquals(View.VISIBLE, sidebarVisibility());

        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertEquals(View.GONE, sidebarVisibility());
    }

    @Test
    public void dragMovesTheWindowWithinTheScreenAndKeepsItAcrossPause() throws Exception {
        startGame(true, false);
        idle(1500);
        View icon = panel.findViewById(R.id.dragbar);
        View decor = controller.get().getWindow().getDecorView();
        int maxX = decor.getWidth() - panel.findViewById(R.id.sidebar).getWidth();
        int maxY = decor.getHeight() - panel.findViewById(R.id.sidebar).getHeight();
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // From (10,10) to (60,40) the window moves by 50 and 30, and a second move to the same
        // point changes nothing.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 60, 40, 0));
        assertEquals(50, windowParams().x);
        assertEquals(30, windowParams().y);
        // A move far off screen is clamped so the sidebar stays on the decor view: x stops at its
        // width minus the sidebar's width, and y likewise.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 5000, 5000, 0));
        // The icon takes the up event as the end of a drag.
        assertTrue(icon.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 5000, 5000, 0)));
        assertEquals(maxX, windowParams().x);
        assertEquals(maxY, windowParams().y);

        controller.pause().resume();
        idle(0);
        assertEquals(maxX, windowParams().x);
        assertEquals(maxY, windowParams().y);
    }

    private WindowManager.LayoutParams windowParams() {
        // Valid only while the panel is in the window manager; before that its layout params are
        // not WindowManager ones.
        return (WindowManager.LayoutParams) panel.getLayoutParams();
    }
}
