package com.peldenor.dongnaemon.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.peldenor.dongnaemon.android.AppTest;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.fragments.MessageListFragment;
import com.peldenor.dongnaemon.android.model.Auth;

import org.junit.Test;

import stubserver.Store;

public class LoginActivityTest extends AppTest {

    // Log in from the menu's login row; the menu then shows the user, and the e-mail is
    // offered again at the next login, even after a logout.
    @Test
    public void logsInFromTheMenuAndKeepsTheEmail() throws Exception {
        Store.User user = member("minji@example.com", "민지");
        MainActivity main = launch();
        menuRow(main, R.string.mnu_login);
        LoginActivity login = follow(main, LoginActivity.class);
        logIn(main, login, user.email, "secret1");
        waitFor("the menu header", () -> "민지".equals(text(menu(main), R.id.mnu_profile_string)));
        assertEquals(View.VISIBLE, menu(main).findViewById(R.id.mnu_layout_login).getVisibility());
        assertEquals(main.getString(R.string.mnu_logout), lastMenuRow(main));
        synchronized (server.store()) {
            assertEquals(deviceId, user.cid);
        }

        menuRow(main, R.string.mnu_logout);
        ok(main.getString(R.string.msg_confirm_logout));
        menuRow(main, R.string.mnu_login);
        View again = follow(main, LoginActivity.class).getWindow().getDecorView();
        assertEquals(user.email, text(again, R.id.login_txt_email));
    }

    // From a login prompt; local checks first, then a wrong password shows the server's
    // message and the user stays a guest until the right one is given.
    @Test
    public void loginPromptChecksTheFormAndRefusesAWrongPassword() throws Exception {
        member("minji@example.com", "민지");
        MainActivity main = launch();
        menuRow(main, R.string.mnu_message);
        press(dialogSaying(main.getString(R.string.msg_login_required)), DialogInterface.BUTTON_POSITIVE);
        LoginActivity login = follow(main, LoginActivity.class);

        EditText email = (EditText) login.findViewById(R.id.login_txt_email);
        click(login, R.id.login_btn_login);
        assertEquals(login.getString(R.string.error_field_required), String.valueOf(email.getError()));
        email.setText("minji.example.com");
        click(login, R.id.login_btn_login);
        assertEquals(login.getString(R.string.error_invalid_email), String.valueOf(email.getError()));

        email.setText("minji@example.com");
        ((EditText) login.findViewById(R.id.login_txt_password)).setText("wrong1");
        click(login, R.id.login_btn_login);
        ok("이메일 또는 비밀번호가 일치하지 않습니다.");
        assertFalse(login.isFinishing());
        assertFalse(Auth.isLogin());
        // with the server out of reach the user is told so, and stays on the form
        outOfReach(() -> {
            click(login, R.id.login_btn_login);
            ok("네트워크 연결 오류");
        });
        assertFalse(login.isFinishing());

        logIn(main, login, "minji@example.com", "secret1");
        assertTrue(Auth.isLogin());
        menuRow(main, R.string.mnu_message);
        waitFor("the message list", () -> top(main) instanceof MessageListFragment);
    }

    // Facebook sign-in: nobody is signed in with the stand-in, and the user is told so.
    @Test
    public void facebookLoginTellsThatNobodyIsSignedIn() {
        MainActivity main = launch();
        menuRow(main, R.string.mnu_login);
        LoginActivity login = follow(main, LoginActivity.class);
        click(login, R.id.login_btn_facebook);
        ok(login.getString(R.string.msg_facebook_not_signed_in));
        assertFalse(login.isFinishing());
        assertFalse(Auth.isLogin());
    }

    private void logIn(MainActivity main, LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_txt_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_txt_password)).setText(password);
        click(login, R.id.login_btn_login);
        waitFor("the login screen to close", login::isFinishing);
        returnResult(main, login);
    }
}
