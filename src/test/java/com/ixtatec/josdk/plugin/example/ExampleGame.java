/*
 * Runs the game for a person to watch rather than to assert results. It starts
 * ExampleGameActivity, lets it settle, then applies each step from example.steps in order,
 * settling and printing a report after each one. Steps are told apart by their shape: exactly
 * "scroll", the prefixes broadcast:, drag: and row:, or otherwise a view id name with or without
 * =text. Each report names the panel on screen and where it sits. It adds list, wait view and web
 * page details when those views are shown.
 */
package com.ixtatec.josdk.plugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtatec.josdk.plugin.R;
import com.ixtatec.josdk.plugin.widget.PluginManagerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Runs the example game with the panel against the server at -Djosdk.server. Optional
 * -Dexample.steps, comma separated, act as the player: "login_account=alice" types into a field,
 * "login_button" taps a view by its id name, "scroll" scrolls the message list to its end and
 * "row:2" taps the third message, "drag:DX:DY" drags the icon by DX, DY, "broadcast:ACTION" sends that broadcast. After each step it prints which panel shows; at the end it draws
 * the window into target/example-game.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleGame {
    private PluginManagerView panel;

    @Test
    public void play() throws Exception {
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        panel = game.panel;
        settle();
        report("shown");
        // An unset property and doubled commas both give empty steps, which are skipped. With no
        // steps, only the first report and the picture are made.
        for (String step : System.getProperty("example.steps", "").split(",")) {
            if (step.isEmpty()) {
                continue;
            }
            // Split at the first = only, so the text may itself contain =: login_password=a=b
            // types a=b.
            String[] parts = step.split("=", 2);
            ListView list = panel.findViewById(R.id.msg_list);
            if (step.equals("scroll")) {
                // Selects the last message row. For example, 10 messages plus the footer give
                // count 11, so row 9 is selected, bringing the end of the list into view.
                list.setSelection(list.getCount() - list.getFooterViewsCount() - 1);
            } else if (step.startsWith("broadcast:")) {
                // 10 is the length of "broadcast:", so broadcast:X sends the action X.
                game.sendBroadcast(new Intent(step.substring(10)));
            } else if (step.startsWith("drag:")) {
                String[] by = step.split(":");
                int dx = Integer.parseInt(by[1]), dy = Integer.parseInt(by[2]);
                View icon = panel.findViewById(R.id.dragbar);
                // Down at 0,0, then two moves and an up at DX,DY, so the icon travels exactly the
                // step's numbers.
                icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                for (int action : new int[]{MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
                    icon.dispatchTouchEvent(MotionEvent.obtain(0, 1, action, dx, dy, 0));
                }
            } else if (step.startsWith("row:")) {
                int position = Integer.parseInt(step.substring(4));
                list.setSelection(position);
                settle();
                // getChildAt counts only the rows on screen, so the position is made relative to
                // the first visible one. For example, row:2 with row 0 first taps child 2.
                list.getChildAt(position - list.getFirstVisiblePosition()).performClick();
            } else {
                // Looks the id up by name in the app's package. A step with = types into that view
                // as an EditText; otherwise the view is clicked.
                View view = panel.findViewById(game.getResources().getIdentifier(parts[0], "id", game.getPackageName()));
                if (parts.length == 2) {
                    ((EditText) view).setText(parts[1]);
                } else {
                    view.performClick();
                }
            }
            settle();
            report(step);
        }
        Bitmap picture = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
        panel.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/example-game.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window drawn into target/example-game.png (" + panel.getWidth() + "x" + panel.getHeight() + ")");
    }

    /** Lets the first show, the server calls and the layout run. */
    private void settle() throws InterruptedException {
        // 20 rounds of 100 ms on the main looper plus 50 ms real sleep: 2 s of posted main-thread
        // work, and 1 s of real time for the work threads' server calls to return.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private void report(String step) {
        ViewGroup centered = panel.findViewById(R.id.plugin_container);
        ViewGroup sidebar = panel.findViewById(R.id.sidebar);
        // Checked in this order: no window, the centered container with a child, the sidebar with
        // a child, and otherwise the panel collapsed to its icon.
        String shows = !panel.isAttachedToWindow() ? "no window"
                : centered.getVisibility() == View.VISIBLE && centered.getChildCount() > 0
                ? centered.getChildAt(0).getClass().getSimpleName() + " (centered)"
                : sidebar.getVisibility() == View.VISIBLE && sidebar.getChildCount() > 0
                ? sidebar.getChildAt(0).getClass().getSimpleName() + " (sidebar)" : "the icon (collapsed)";
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) panel.getLayoutParams();
        shows += panel.isAttachedToWindow() ? " at " + at.x + "," + at.y + (at.gravity == Gravity.CENTER ? " from the center" : "") : "";
        ListView list = panel.findViewById(R.id.msg_list);
        if (list != null && list.isShown()) {
            shows += ", " + (list.getCount() - list.getFooterViewsCount()) + " messages";
            // The last adapter position is the footer. Its first child is the spinner that
            // MyRefreshListView shows while loading more.
            View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
            shows += ((ViewGroup) footer).getChildAt(0).getVisibility() == View.VISIBLE ? ", loading more" : "";
        }
        ViewGroup wait = panel.findViewById(R.id.wait_view);
        if (wait != null && wait.isShown()) {
            // Child 0 is LoadingView's spinner and child 1 its text, in the order LoadingView adds
            // them.
            shows += wait.getChildAt(0).getVisibility() == View.VISIBLE ? ", loading"
                    : ", says \"" + ((TextView) wait.getChildAt(1)).getText() + "\"";
        }
        WebView web = panel.findViewById(R.id.web_view);
        if (web != null && web.isShown()) {
            shows += ", page " + web.getUrl();
        }
        System.out.println("[" + step + "] shows " + shows + "; last toast: " + ShadowToast.getTextOfLatestToast());
    }
}
