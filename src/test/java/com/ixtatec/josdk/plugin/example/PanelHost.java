/*
 * Base class for the panel tests: each test gets a fresh HTTP server on a free loopback port, and
 * its address goes into the josdk.server property. Tests put an Answer per path in answers, and
 * every request path is recorded in requests; the server writes the answer or, with none, a
 * bodyless 500. startGame then puts PluginManagerView's statics and GameConfig back to a new
 * process's state and builds the activity. The helpers drive Robolectric's paused main looper,
 * since the panel's server calls finish on other threads.
 */
package com.ixtatec.josdk.plugin.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixtatec.josdk.plugin.R;
import com.ixtatec.josdk.plugin.widget.PluginManagerView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import unnamed.GameConfig;
import unnamed.LoginStateDispatcher;

/**
 * Starts the example game as a fresh process would (the panel keeps its state in statics), with
 * a server on loopback whose answers each test sets per path.
 */
public abstract class PanelHost {
    /**
     * Concurrent collections, because the server's handler thread reads answers and appends
     * requests while the test thread writes and streams them.
     */
    protected final Map<String, Answer> answers = new ConcurrentHashMap<>();
    protected final List<String> requests = new CopyOnWriteArrayList<>();
    protected ActivityController<ExampleGameActivity> controller;
    protected PluginManagerView panel;
    private HttpServer server;

    protected interface Answer {
        /**
         * Gets the request body parsed as JSON and returns the full reply text; null or a thrown
         * exception makes the server reply 500.
         */
        String apply(JSONObject body) throws Exception;
    }

    @Before
    public void startServer() throws Exception {
        // Clears the static login callback left over from an earlier test.
        LoginStateDispatcher.callback = null;
        // Port 0 lets the system pick a free port, so read the real one from getAddress after
        // start.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            String answer = null;
            try {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // An unparsable request body, a path with no answer and an Answer that throws all
                // leave answer null.
                answer = answers.containsKey(path) ? answers.get(path).apply(body) : null;
            } catch (Exception ignored) {
            }
            byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body, which covers the 500 case and an empty answer.
            exchange.sendResponseHeaders(answer == null ? 500 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("josdk.server", "http://localhost:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Resets what a new process starts with, then creates and resumes the game. */
    protected void startGame(boolean loggedIn, boolean quickUser) throws Exception {
        // The panel keeps these in static fields, so they are reset by reflection before each game
        // starts.
        setStatic("showScheduled", false);
        setStatic("readyToShow", false);
        setStatic("firstShow", true);
        setStatic("savedX", null);
        setStatic("savedY", null);
        GameConfig config = GameConfig.getInstance();
        config.setLoggedIn(loggedIn);
        config.setQuickUser(quickUser);
        // An account counts as bound only when logged in and not a quick user.
        config.setAccountBound(loggedIn && !quickUser);
        config.setGameToken(loggedIn ? "token-1" : null);
        config.setAccount(loggedIn ? "player" : null);
        // setup runs create, start and resume, so the panel exists and has been told of the resume
        // on return.
        controller = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        panel = controller.get().panel;
    }

    private static void setStatic(String name, Object value) throws Exception {
        // A renamed field makes this throw NoSuchFieldException and fails the test at startGame.
        Field field = PluginManagerView.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static String ok(String data) {
        // Wraps data in a success envelope with code 0; data must already be JSON text.
        return "{\"code\":0,\"msg\":\"ok\",\"data\":" + data + "}";
    }

    protected void idle(long millis) {
        // Moves the main looper's clock forward and runs every task that falls due, including
        // delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds; the panels' server calls run on their own threads. */
    protected void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms real sleep and 10 ms looper time, about 5 seconds each, so
        // background replies can land and their posted results can run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(10);
        }
        // Fails the test if the condition still does not hold when the rounds run out.
        assertTrue(condition.getAsBoolean());
    }

    protected void type(int id, String text) {
        ((EditText) panel.findViewById(id)).setText(text);
    }

    protected void click(int id) {
        // performClick returns false when no listener is set, so a missing handler fails here.
        // idle(0) then runs what the click posted.
        assertTrue(panel.findViewById(id).performClick());
        idle(0);
    }

    /** The panel shown in the center, or null when none is. */
    protected View centered() {
        ViewGroup container = panel.findViewById(R.id.plugin_container);
        // Null when the container is hidden or empty; otherwise its first child.
        return container.getVisibility() == View.VISIBLE && container.getChildCount() > 0 ? container.getChildAt(0) : null;
    }

    /** The sidebar's panel, or null when the control center is hidden. */
    protected View sidebar() {
        ViewGroup sidebar = panel.findViewById(R.id.sidebar);
        return panel.findViewById(R.id.plugin_control_center).getVisibility() == View.VISIBLE
                && sidebar.getChildCount() > 0 ? sidebar.getChildAt(0) : null;
    }
}
