/*
 * Checks how the menu follows the login state across launches: a saved login is replayed at start,
 * a stale one falls back to a guest, and a logout from the menu holds for the next launch. Each
 * test reads the state through Auth, the menu header, and the last menu row, which reads log out
 * for a member and log in for a guest.
 */
package com.peldenor.dongnaemon.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.view.View;

import com.peldenor.dongnaemon.android.AppTest;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.model.Auth;

import org.junit.Test;

import java.util.concurrent.ThreadPoolExecutor;

import stubserver.Store;

public class MenuFragmentTest extends AppTest {

    // Auto-login: a user logged in on an earlier run is logged in again at the start.
    @Test
    public void keepsALoggedInUserAcrossARestart() throws Exception {
        Store.User user = member("minji@example.com", "민지");
        // Saves the credentials as if this member had logged in on an earlier run, so launch
        // replays them.
        loggedInBefore(user.email, "secret1");
        MainActivity main = launch();
        waitFor("the menu header", () -> "민지".equals(text(menu(main), R.id.mnu_profile_string)));
        assertEquals(main.getString(R.string.mnu_logout), lastMenuRow(main));
        assertEquals(user.id, Auth.getUser().getId());
        synchronized (server.store()) {
            // The auto-login records this test's device id as the user's cid on the server.
            assertEquals(deviceId, user.cid);
        }
    }

    // Auto-login with a session the server no longer knows (logged in elsewhere since): a guest.
    @Test
    public void aStaleSessionStartsAsAGuest() throws Exception {
        Store.User user = member("minji@example.com", "민지");
        loggedInBefore(user.email, "secret1");
        // A new login under another cid and did leaves the saved session stale.
        server.post("/user/login", "email", user.email, "password", "secret1", "cid", "c", "did", "d");
        MainActivity main = launch();
        waitFor("auto-login to end", Auth::isUsable);
        // Once Auth is usable, idle lets the menu apply the guest state before it is checked.
        idle();
        assertFalse(Auth.isLogin());
        assertNull(Auth.getUser());
        assertEquals(View.GONE, menu(main).findViewById(R.id.mnu_layout_login).getVisibility());
        assertEquals(main.getString(R.string.mnu_login), lastMenuRow(main));
    }

    // Log out from the menu after confirming; the menu turns to a guest's and so does the next start.
    @Test
    public void logsOutAndTheNextStartIsAGuest() throws Exception {
        MainActivity main = launchAs(member("minji@example.com", "민지"));
        menuRow(main, R.string.mnu_account_setting);
        assertTrue(top(main) instanceof AccountSettingFragment);

        menuRow(main, R.string.mnu_logout);
        ok(main.getString(R.string.msg_confirm_logout));
        assertFalse(Auth.isLogin());
        assertTrue(top(main) instanceof MainFragment);
        assertEquals(View.GONE, menu(main).findViewById(R.id.mnu_layout_login).getVisibility());
        assertEquals(main.getString(R.string.mnu_login), lastMenuRow(main));

        MainActivity next = launch();
        // The wait watches AsyncTask's shared pool until nothing runs or is queued, and takes that
        // as the end of auto-login.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("auto-login to end", () -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        idle();
        assertFalse(Auth.isLogin());
        assertEquals(main.getString(R.string.mnu_login), lastMenuRow(next));
    }
}
