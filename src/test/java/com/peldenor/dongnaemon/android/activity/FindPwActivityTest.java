/*
 * Drives the password-reset screen along the user's path: the menu's login row, then the login
 * screen's find-password button. A known e-mail gets a confirmation, the screen closes and the
 * server's stored password changes. A malformed address is flagged on the form field. An
 * unregistered one is refused by the server, and the screen stays open.
 */
package com.peldenor.dongnaemon.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.peldenor.dongnaemon.android.AppTest;
import com.peldenor.dongnaemon.android.R;

import org.junit.Test;

import stubserver.Store;

public class FindPwActivityTest extends AppTest {

    // Reset a forgotten password from the login screen.
    @Test
    public void resetsAForgottenPassword() {
        Store.User user = member("minji@example.com", "민지");
        FindPwActivity find = openFindPw();
        ((EditText) find.findViewById(R.id.find_pw_txt_email)).setText(user.email);
        click(find, R.id.find_pw_btn_find);
        ok(find.getString(R.string.msg_password_reset_email_sent));
        assertTrue(find.isFinishing());
        synchronized (server.store()) {
            // secret1 is the password members log in with in the other tests, so any other value
            // shows the server replaced it; the read holds the store's lock like every other
            // access to server data here.
            assertNotEquals("secret1", user.password);
        }
    }

    // A malformed e-mail is caught on the form, an unknown one by the server.
    @Test
    public void refusesAMalformedOrUnknownEmail() {
        FindPwActivity find = openFindPw();
        EditText email = (EditText) find.findViewById(R.id.find_pw_txt_email);
        email.setText("nobody.example.com");
        click(find, R.id.find_pw_btn_find);
        // getError returns a CharSequence, so String.valueOf turns it into text for the
        // comparison; no error at all would read "null" and fail.
        assertEquals(find.getString(R.string.error_invalid_email), String.valueOf(email.getError()));

        email.setText("nobody@example.com");
        click(find, R.id.find_pw_btn_find);
        // This address is well formed, so it passes the form check and reaches the server, which
        // refuses it as unknown.
        ok(find.getString(R.string.error_not_exists_email));
        assertFalse(find.isFinishing());
    }

    private FindPwActivity openFindPw() {
        MainActivity main = launch();
        menuRow(main, R.string.mnu_login);
        LoginActivity login = follow(main, LoginActivity.class);
        click(login, R.id.login_btn_find_pw);
        return follow(login, FindPwActivity.class);
    }
}
