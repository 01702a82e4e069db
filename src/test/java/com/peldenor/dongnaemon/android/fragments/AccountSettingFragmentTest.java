/*
 * Tests of the account settings fragment against the stub server: showing the user, changing the
 * password, the Facebook link, the blocked list, and leaving. openAccount launches the member and
 * opens the fragment from the menu. type fills the three password fields and presses change. login
 * posts straight to the server, so a test can tell which password the server now accepts.
 */
package com.peldenor.dongnaemon.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.peldenor.dongnaemon.android.AppTest;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.model.Auth;

import org.json.JSONObject;
import org.junit.Test;

import stubserver.Store;

public class AccountSettingFragmentTest extends AppTest {

    // The account settings show the user; the password is changed after a wrong
    // current one is refused, and the new one is the one that logs in.
    @Test
    public void showsTheAccountAndChangesThePassword() throws Exception {
        Store.User user = member("minji@example.com", "민지");
        MainActivity main = openAccount(user);
        View account = top(main).getView();
        assertEquals("minji@example.com", text(account, R.id.account_txt_user_email));
        assertEquals("민지", text(account, R.id.account_txt_user_nickname));

        click(main, R.id.account_btn_change_password);
        View form = top(main).getView();
        assertTrue(top(main) instanceof ChangePasswordFragment);
        EditText confirm = (EditText) form.findViewById(R.id.chpass_txt_new_confirm);
        // A confirmation that differs from the new password is caught on the device and marked on
        // the confirm field, before any request is sent.
        type(form, "wrong1", "newpass1", "newpass2");
        assertEquals(main.getString(R.string.error_incorrect_password), String.valueOf(confirm.getError()));
        type(form, "wrong1", "newpass1", "newpass1");
        // This message comes from the server, which refuses the wrong current password.
        ok("현재 비밀번호가 일치하지 않습니다.");
        type(form, "secret1", "newpass1", "newpass1");
        ok(main.getString(R.string.msg_password_changed));
        assertTrue(top(main) instanceof AccountSettingFragment);

        // The old password no longer logs in and the new one does, so the server applied the
        // change.
        assertEquals("error", login(user.email, "secret1").getString("type"));
        assertEquals("ok", login(user.email, "newpass1").getString("type"));
    }

    // Rule: leaving the form while the change is on its way changes the password all the same.
    @Test
    public void leavingTheFormWhileThePasswordChanges() throws Exception {
        Store.User user = member("minji@example.com", "민지");
        MainActivity main = openAccount(user);
        click(main, R.id.account_btn_change_password);
        View form = top(main).getView();
        ((EditText) form.findViewById(R.id.chpass_txt_current)).setText("secret1");
        ((EditText) form.findViewById(R.id.chpass_txt_new)).setText("newpass1");
        ((EditText) form.findViewById(R.id.chpass_txt_new_confirm)).setText("newpass1");
        Store store = server.store();
        synchronized (store) {
            // the server answers only once the form is gone
            form.findViewById(R.id.chpass_btn_change).performClick();
            form.findViewById(R.id.chpass_btn_ab_back).performClick();
            // Idling repeatedly runs the queued work on the main looper, such as the back
            // navigation, while the store is still locked.
            for (int i = 0; i < 20; i++) {
                idle();
            }
        }
        waitFor("the new password on the server", () -> {
            synchronized (store) {
                return "newpass1".equals(user.password);
            }
        });
        // Waiting a further second gives the late answer time to arrive, so the final check sees
        // the screen after it has been handled.
        long answered = System.currentTimeMillis() + 1000;
        waitFor("the answer delivered", () -> System.currentTimeMillis() > answered);
        assertTrue(top(main) instanceof AccountSettingFragment);
    }

    // Linking or unlinking Facebook needs a Facebook sign-in; with nobody signed in the user
    // is told and the link stays as it was.
    @Test
    public void facebookLinkTellsThatNobodyIsSignedIn() throws Exception {
        Store.User linked = member("linked@example.com", "연결됨");
        synchronized (server.store()) {
            // A linked account is given a Facebook id so the test can show the id is unchanged
            // afterwards.
            linked.facebookId = "fb-77";
        }
        MainActivity main = openAccount(linked);
        click(main, R.id.account_btn_facebook_connect);
        ok(main.getString(R.string.msg_facebook_not_signed_in));
        synchronized (server.store()) {
            assertEquals("fb-77", linked.facebookId);
        }
    }

    // The blocked users are listed; unblocking and blocking again from the row. A row bound
    // again, to another user as the list scrolls or back to its own, shows that user's state.
    @Test
    public void unblocksAndBlocksFromTheList() throws Exception {
        Store.User me = member("minji@example.com", "민지");
        Store.User other = member("other@example.com", "옆집");
        // Both blocks are made directly on the server before the screen opens, so the list starts
        // with two users.
        server.post("/user/block", "user_id", String.valueOf(me.id), "block_id", String.valueOf(other.id));
        server.post("/user/block", "user_id", String.valueOf(me.id), "block_id",
                String.valueOf(member("third@example.com", "뒷집").id));
        MainActivity main = openAccount(me);
        click(main, R.id.account_btn_list_blocked);
        ListView list = (ListView) top(main).getView().findViewById(R.id.list_follow);
        waitFor("the blocked list", () -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // A null convertView makes the adapter build a fresh row for the first user.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("옆집", text(row, R.id.block_list_item_username));

        Button button = (Button) row.findViewById(R.id.block_list_item_btn_block);
        button.performClick();
        ok(String.format(main.getString(R.string.msg_user_unblocked), "옆집"));
        assertEquals("차단", button.getText().toString());
        synchronized (server.store()) {
            assertFalse(me.blocked.contains(other.id));
        }
        // Rebinding the same row to the second user, still blocked, and then back to the first
        // shows the button follows each user's own state and not the last click.
        list.getAdapter().getView(1, row, list);
        assertEquals("차단 해제", button.getText().toString());
        list.getAdapter().getView(0, row, list);
        assertEquals("차단", button.getText().toString());
        button.performClick();
        ok(String.format(main.getString(R.string.msg_user_blocked), "옆집"));
        synchronized (server.store()) {
            assertTrue(me.blocked.contains(other.id));
        }
    }

    // Leaving needs the box ticked and the right password; then the user is logged out and
    // the account is gone.
    @Test
    public void leavesTheAccount() throws Exception {
        Store.User user = member("minji@example.com", "민지");
        MainActivity main = openAccount(user);
        click(main, R.id.account_btn_leave);
        View form = top(main).getView();
        EditText password = (EditText) form.findViewById(R.id.account_leave_txt_password);
        password.setText("secret1");
        click(main, R.id.account_leave_btn_leave);
        // With the box unticked the leave is refused on the device, before the password is
        // checked.
        ok(main.getString(R.string.msg_confirm_leave_check));

        form.findViewById(R.id.account_leave_chk_confirm).performClick();
        password.setText("wrong1");
        click(main, R.id.account_leave_btn_leave);
        // The server refuses the wrong password and the user stays logged in.
        ok("비밀번호가 일치하지 않습니다.");
        assertTrue(Auth.isLogin());

        password.setText("secret1");
        click(main, R.id.account_leave_btn_leave);
        ok(main.getString(R.string.msg_user_leaved));
        assertFalse(Auth.isLogin());
        assertTrue(top(main) instanceof MainFragment);
        // After leaving, the server no longer has the user and the old password cannot log in.
        assertNull(server.store().userByEmail("minji@example.com"));
        assertEquals("error", login(user.email, "secret1").getString("type"));
    }

    private MainActivity openAccount(Store.User user) throws Exception {
        MainActivity main = launchAs(user);
        menuRow(main, R.string.mnu_account_setting);
        assertTrue(top(main) instanceof AccountSettingFragment);
        return main;
    }

    private static void type(View form, String current, String fresh, String confirm) {
        ((EditText) form.findViewById(R.id.chpass_txt_current)).setText(current);
        ((EditText) form.findViewById(R.id.chpass_txt_new)).setText(fresh);
        ((EditText) form.findViewById(R.id.chpass_txt_new_confirm)).setText(confirm);
        form.findViewById(R.id.chpass_btn_change).performClick();
        idle();
    }

    private JSONObject login(String email, String password) throws Exception {
        // The server's JSON answer carries a type field, which is "ok" or "error" in these tests.
        return server.post("/user/login", "email", email, "password", password, "cid", "c", "did", "d");
    }
}
