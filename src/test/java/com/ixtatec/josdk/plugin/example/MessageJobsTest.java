/*
 * Tests the panel's message list against the loopback server from PanelHost. serveMessages scripts
 * the list endpoint, paging by the request's page and offset and optionally failing the first
 * calls. openMessages starts a logged-in game, waits past the first-show delay and taps the
 * message button. The tests then drive the list by scrolling and tapping and check the rows, the
 * footer spinner, the wait view and the web page view. They also count the requests that reached
 * the endpoint.
 */
package com.ixtatec.josdk.plugin.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtatec.josdk.plugin.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest extends PanelHost {
    private ListView list;

    /**
     * Serves `total` messages a page at a time; message 1 is type 1 with a page. The first calls
     * get `failures` instead, in order, where one is not null.
     */
    private void serveMessages(int total, String... failures) {
        // Counts calls across the whole test, so failures[n] answers the n-th request, whatever
        // page it asks for.
        AtomicInteger calls = new AtomicInteger();
        answers.put("/api/v2/msg/get_list", body -> {
            int call = calls.getAndIncrement();
            if (call < failures.length && failures[call] != null) {
                return failures[call];
            }
            JSONArray items = new JSONArray();
            // Rows come from the request itself: page 1 with offset 10 serves items 10 to 19, and
            // with total 23 page 2 serves only items 20 to 22, a short page.
            int from = body.optInt("page") * body.optInt("offset");
            for (int i = from; i < Math.min(total, from + body.optInt("offset")); i++) {
                items.put(new JSONObject().put("title", "title " + i).put("content", "content " + i)
                        .put("date", "2026-12-" + (i + 1)).put("type", i == 1 ? 1 : 0).put("url", "https://example.com/msg/" + i));
            }
            return ok(new JSONObject().put("items", items).toString());
        });
    }

    private void openMessages() throws Exception {
        startGame(true, false);
        idle(1500);
        click(R.id.user_message);
        list = panel.findViewById(R.id.msg_list);
    }

    private int listRequests() {
        // Counts only requests for the list path, since PanelHost records every path the panel
        // calls.
        return (int) requests.stream().filter("/api/v2/msg/get_list"::equals).count();
    }

    private int rows() {
        // The footer is counted by getCount, so it is taken off to leave message rows only.
        return list.getCount() - list.getFooterViewsCount();
    }

    private void scrollToEnd() {
        // Selects the last message row and lets the looper run, so the list sees that it reached
        // its end.
        list.setSelection(rows() - 1);
        idle(100);
    }

    @Test
    public void listShowsTenAPageLoadsMoreAtTheEndAndStopsAfterAShortPage() throws Exception {
        // The first call is a normal page and the second is an unreadable reply, so the first
        // load-more fails.
        serveMessages(23, null, "not json");
        openMessages();
        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        assertEquals(10, rows());
        assertEquals("2026-12-1", ((TextView) list.getChildAt(0).findViewById(R.id.msg_date)).getText().toString());
        // The first page to load more fails: the footer's spinner stops and the next scroll asks again.
        scrollToEnd();
        // Builds the footer view from the adapter and takes its first child as the spinner.
        View footerSpinner = ((ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list)).getChildAt(0);
        waitUntil(() -> listRequests() == 2 && footerSpinner.getVisibility() == View.GONE);
        scrollToEnd();
        waitUntil(() -> rows() == 20);
        scrollToEnd();
        waitUntil(() -> rows() == 23);
        scrollToEnd();
        // The real sleep gives a stray fifth request time to reach the server, so the count of 4
        // proves that the short page stopped paging.
        Thread.sleep(200);
        idle(100);
        assertEquals(4, listRequests());
        // The last child is the footer, so the one before it holds the last message.
        assertEquals("title 22", ((TextView) list.getChildAt(list.getChildCount() - 2).findViewById(R.id.msg_title)).getText().toString());
    }

    @Test
    public void emptyListShowsNoMessagesAndATapAsksAgain() throws Exception {
        serveMessages(0);
        openMessages();
        ViewGroup waitView = panel.findViewById(R.id.wait_view);
        // Child 1 of the wait view is its text, shown here because there are no messages.
        waitUntil(() -> waitView.getChildAt(1).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        waitView.performClick();
        waitUntil(() -> listRequests() == 2);
    }

    @Test
    public void failedFirstLoadShowsTheFailureAndATapAsksAgain() throws Exception {
        // The first reply is readable but carries a nonzero code, and the second cannot be parsed;
        // only the third call serves messages.
        serveMessages(5, "{\"code\":1,\"msg\":\"busy\"}", "not json");
        openMessages();
        ViewGroup waitView = panel.findViewById(R.id.wait_view);
        TextView failure = (TextView) waitView.getChildAt(1);
        waitUntil(() -> failure.getVisibility() == View.VISIBLE);
        assertEquals("The server can't be reached", failure.getText().toString());
        // Waits in real time so that any automatic retry would show up in the request count; only
        // a tap asks again.
        Thread.sleep(200);
        idle(100);
        assertEquals(1, listRequests());

        // A reply that can't be read shows the failure too.
        waitView.performClick();
        waitUntil(() -> listRequests() == 2 && failure.getVisibility() == View.VISIBLE);
        waitView.performClick();
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(5, rows());
    }

    @Test
    public void typeOneMessageOpensItsPageAndBackReturnsToTheList() throws Exception {
        serveMessages(3);
        openMessages();
        waitUntil(() -> list.getChildCount() == 3);
        // A row that showed the type 1 message and is bound again to a plain one opens nothing.
        View recycled = list.getAdapter().getView(2, list.getAdapter().getView(1, null, list), list);
        assertFalse(recycled.hasOnClickListeners());

        assertTrue(list.getChildAt(1).performClick());
        WebView webView = panel.findViewById(R.id.web_view);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.web_view_container).getVisibility());
        assertEquals("https://example.com/msg/1", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 30);
        // After two progress steps, 30 then 60, the bar must show the later value.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 60);
        assertEquals(60, ((ProgressBar) panel.findViewById(R.id.webview_progress)).getProgress());

        // With history to go back to, the page's back button steps the web view back once instead
        // of closing it.
        shadowOf(webView).setCanGoBack(true);
        click(R.id.web_back);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // Closing the page returns to the same list without losing its rows.
        click(R.id.web_view_back);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(3, rows());
    }
}
