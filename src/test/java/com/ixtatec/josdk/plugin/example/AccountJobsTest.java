/*
 * Robolectric tests of the account flow through the panel. Each test registers fake server answers
 * by path, starts the game, drives views by id, and waits for the work thread's answer to reach
 * the main thread. The fake login refuses the account mallory with code 3. It accepts any other
 * account with a token of "t-" plus its name and bound true. Quick login always returns token
 * guest-1, unbound. Binding succeeds only with that guest token. Every bound state handed to the
 * game is recorded in order.
 */
package com.ixtatec.josdk.plugin.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixtatec.josdk.plugin.R;
import com.ixtatec.josdk.plugin.widget.BindPhoneLoginView;
import com.ixtatec.josdk.plugin.widget.LoginView;
import com.ixtatec.josdk.plugin.widget.QuickUserPorfileView;
import com.ixtatec.josdk.plugin.widget.UserContainerView;
import com.ixtatec.josdk.plugin.widget.UserPorfileView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.GameConfig;
import unnamed.LoginStateDispatcher;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends PanelHost {
    private final List<Boolean> dispatched = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void answerAccounts() {
        answers.put("/api/v2/user/login", body -> body.optString("account").equals("mallory")
                ? "{\"code\":3,\"msg\":\"wrong password\"}"
                : ok("{\"token\":\"t-" + body.optString("account") + "\",\"account\":\"" + body.optString("account") + "\",\"quick\":false,\"bound\":true}"));
        answers.put("/api/v2/user/quick_login", body -> ok("{\"token\":\"guest-1\",\"account\":\"guest\",\"quick\":true,\"bound\":false}"));
        answers.put("/api/v2/user/bind_phone", body -> body.optString("gameToken").equals("guest-1")
                ? ok("{}") : "{\"code\":4,\"msg\":\"unknown token\"}");
        // JUnit makes a new instance for each test, so the list starts empty. The static callback
        // is replaced before every test and points at the current test's list.
        LoginStateDispatcher.callback = dispatched::add;
    }

    @Test
    public void accountLoginShowsTheSidebarAfterAnEmptyFieldAndARefusal() throws Exception {
        startGame(false, false);
        idle(1500);
        assertTrue(centered() instanceof LoginView);
        type(R.id.login_account, "alice");
        click(R.id.login_button);
        // Only the account was typed, so sendFields stops on the empty password: a toast, and no
        // request.
        assertEquals("Enter the account and the password", ShadowToast.getTextOfLatestToast());
        assertTrue(requests.isEmpty());

        type(R.id.login_account, "mallory");
        type(R.id.login_password, "secret");
        click(R.id.login_button);
        // mallory is refused with code 3, so succeeded toasts the server's msg and the login panel
        // stays.
        waitUntil(() -> "wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(centered() instanceof LoginView);

        // The password typed before is still in its field, so only the account changes.
        type(R.id.login_account, "alice");
        click(R.id.login_button);
        waitUntil(() -> sidebar() instanceof UserContainerView);
        assertEquals(null, centered());
        assertTrue(GameConfig.getInstance().isLoggedIn());
        // The fake server builds the token from the account, so alice gives t-alice.
        assertEquals("t-alice", GameConfig.getInstance().getGameToken());
        // The answer said bound true, and that single value is the only one that reached the game.
        assertEquals(Collections.singletonList(true), dispatched);
    }

    @Test
    public void playerLoggedInAtStartGetsTheSidebarAndTheGameItsBoundState() throws Exception {
        startGame(true, true);
        idle(1500);
        assertTrue(sidebar() instanceof UserContainerView);
        // The game gets exactly one state, false, without any login click.
        assertEquals(Collections.singletonList(false), dispatched);
    }

    @Test
    public void quickUserBindsAPhoneAndGetsTheSidebarBack() throws Exception {
        startGame(false, false);
        idle(1500);
        click(R.id.login_quick);
        // Quick login answers quick true and bound false, and LoginView copies both flags into
        // GameConfig.
        waitUntil(() -> sidebar() != null);
        assertTrue(GameConfig.getInstance().isQuickUser());
        click(R.id.user_profile);
        assertTrue(centered() instanceof QuickUserPorfileView);
        click(R.id.quick_bind);
        assertTrue(centered() instanceof BindPhoneLoginView);

        type(R.id.bind_phone, "5550100");
        click(R.id.bind_button);
        assertEquals("Enter the phone and the password", ShadowToast.getTextOfLatestToast());
        // The one request so far is the quick login. The bind attempt with no password never left
        // the panel.
        assertEquals(1, requests.size());

        type(R.id.bind_password, "secret");
        click(R.id.bind_button);
        // The session token is guest-1, so the fake bind succeeds. BindPhoneLoginView then sets
        // bound and clears quick.
        waitUntil(() -> sidebar() != null);
        assertTrue(GameConfig.getInstance().isAccountBound());
        assertFalse(GameConfig.getInstance().isQuickUser());
    }

    @Test
    public void profileShowsTheAccountAndLogOutBringsTheLoginPanel() throws Exception {
        startGame(true, false);
        idle(1500);
        // After a drag the centered panels still sit at the center, and the sidebar comes back
        // where it was dragged.
        View icon = panel.findViewById(R.id.dragbar);
        // The pointer goes from 10,10 to 60,40, a drag of 50 by 30, which is the sidebar position
        // checked after going back.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 60, 40, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 60, 40, 0));
        click(R.id.user_profile);
        assertTrue(centered() instanceof UserPorfileView);
        // A centered panel is reported at offset 0,0, whatever the earlier drag.
        assertEquals("0,0", position());
        assertEquals("player", ((TextView) panel.findViewById(R.id.profile_account)).getText().toString());
        click(R.id.profile_back);
        assertTrue(sidebar() instanceof UserContainerView);
        assertEquals("50,30", position());

        click(R.id.user_profile);
        click(R.id.profile_logout);
        assertTrue(centered() instanceof LoginView);
        assertFalse(GameConfig.getInstance().isLoggedIn());
        // After pause and resume the login panel still shows, centered at 0,0.
        controller.pause().resume();
        idle(0);
        assertEquals("0,0", position());
    }

    private String position() {
        // The panel's window offset, as x,y.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) panel.getLayoutParams();
        return params.x + "," + params.y;
    }

    @Test
    public void expiredTokenBringsTheLoginPanelBack() throws Exception {
        startGame(true, false);
        idle(1500);
        // The expired-token broadcast sends the panel back to login and shows the toast checked
        // below.
        controller.get().sendBroadcast(new Intent("com.ixtatec.josdk.expire_token_action"));
        idle(0);
        assertTrue(centered() instanceof LoginView);
        assertEquals("Token无效，请重新登陆", ShadowToast.getTextOfLatestToast());
    }
}
