/*
 * Drives the multi-page sign-up screen through its e-mail path, the checks on each page and its
 * Facebook path, then checks what the stub server stored. A ViewPager holds the pages, and its
 * current item is read as the page number. The map picker test's geocoder shadow supplies the
 * town. Static state is cleared after each test: that geocoder's answers and Facebook's current
 * profile. fillPage1 ends by clicking next and fillPage2 does not, so callers of fillPage2 click
 * next themselves.
 */
package com.peldenor.dongnaemon.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.RadioButton;

import com.facebook.Profile;
import com.peldenor.dongnaemon.android.AppTest;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.model.Auth;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import stubserver.Store;

/**
 * Puts the map picker test's geocoder shadow in place for every test here; its answers live in a
 * static map, hence the cleanup after each test.
 */
@Config(shadows = MapPickerActivityTest.TownGeocoder.class)
public class JoinActivityTest extends AppTest {

    @After
    public void forgetTheTownAndFacebook() throws Exception {
        // Static fields outlive a test in the same JVM, so both the town answers and the Facebook
        // profile are reset here.
        MapPickerActivityTest.TownGeocoder.ANSWER.clear();
        facebookProfile(null);
    }

    // Sign up by e-mail page by page, pick the town on the map, and start logged in.
    @Test
    public void signsUpByEmailAndStartsLoggedIn() {
        MapPickerActivityTest.deviceInYeoksam(app);
        MainActivity main = launch();
        LoginActivity login = openLogin(main);
        click(login, R.id.login_btn_join);
        JoinActivity join = follow(login, JoinActivity.class);
        click(join, R.id.join_btn_without_facebook);
        fillPage1(join, "saeiut@example.com");
        // Page 1 moves on only after the server's e-mail check answers, so this waits; page 2's
        // next below changes page within the click and is checked with a plain assert.
        waitFor("page 2", () -> page(join) == 2);
        fillPage2(join, "새이웃");
        click(join, R.id.join_btn_next);
        assertEquals(3, page(join));

        click(join, R.id.join_btn_find_town);
        MapPickerActivity picker = follow(join, MapPickerActivity.class);
        waitFor("the town", () -> "역삼동".equals(text(picker.getWindow().getDecorView(), R.id.map_picker_txt_town)));
        click(picker, R.id.map_picker_btn_select);
        // The picker's result goes back to the join screen, which writes the chosen town into its
        // field.
        returnResult(join, picker);
        assertEquals("역삼동", field(join, R.id.join_txt_town).getText().toString());
        click(join, R.id.join_btn_next);
        waitFor("the welcome page", () -> page(join) == 4);

        click(join, R.id.join_btn_start);
        waitFor("the join screen to close", join::isFinishing);
        // The join screen closes with RESULT_FIRST_USER on success; the login screen closes on
        // that result, and only after the main screen gets the login's result does Auth report a
        // login.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(join).getResultCode());
        returnResult(login, join);
        assertTrue(login.isFinishing());
        returnResult(main, login);
        assertTrue(Auth.isLogin());
        Store store = server.store();
        synchronized (store) {
            Store.User user = store.userByEmail("saeiut@example.com");
            assertEquals("새이웃", user.nickname);
            // fillPage2 passes month 4 to the dialog, whose months count from zero, so May is
            // stored: 1990-05-05.
            assertEquals("1990-05-05", user.dob);
            assertEquals("female", user.sex);
            assertEquals("강남구", user.town2);
            assertEquals("역삼동", user.town3);
            assertEquals(37.5006, user.townLat, 1e-9);
            // cid equal to this device's id shows the device was tied to the new account at
            // sign-up.
            assertEquals(deviceId, user.cid);
        }
    }

    // Each page checks its fields; a taken e-mail stops page 1; a refusal by the server
    // names the page to go back to.
    @Test
    public void pagesRefuseBadInput() {
        member("minji@example.com", "민지");
        MainActivity main = launch();
        LoginActivity login = openLogin(main);
        click(login, R.id.login_btn_join);
        JoinActivity join = follow(login, JoinActivity.class);
        click(join, R.id.join_btn_without_facebook);

        EditText email = field(join, R.id.join_txt_email);
        fillPage1(join, "minji.example.com");
        // The malformed address is caught locally, with no server round trip, so the error can be
        // checked at once.
        assertEquals(join.getString(R.string.error_invalid_email), String.valueOf(email.getError()));
        // fillPage1 set both password fields to pass1234; only the confirmation changes here, so
        // page 1 now fails on the mismatch.
        field(join, R.id.join_txt_password_confirm).setText("pass12345");
        email.setText("new@example.com");
        click(join, R.id.join_btn_next);
        assertEquals(join.getString(R.string.error_notmatched_password),
                String.valueOf(field(join, R.id.join_txt_password_confirm).getError()));
        // The confirmation matches again and the e-mail belongs to the member made above; the
        // server's refusal arrives later, and the pager stays on index 1, the e-mail page.
        fillPage1(join, "minji@example.com");
        waitFor("the e-mail check", () -> join.getString(R.string.error_exists_email).equals(String.valueOf(email.getError())));
        assertEquals(1, page(join));

        fillPage1(join, "new@example.com");
        waitFor("page 2", () -> page(join) == 2);
        EditText nickname = field(join, R.id.join_txt_nickname);
        fillPage2(join, "민");
        click(join, R.id.join_btn_next);
        // The error text is the general nickname message followed by the reason: length for a
        // single letter, special character for "민지!".
        assertEquals(join.getString(R.string.error_invalid_nickname) + join.getString(R.string.error_invalid_nickname_length),
                String.valueOf(nickname.getError()));
        nickname.setText("민지!");
        click(join, R.id.join_btn_next);
        assertEquals(join.getString(R.string.error_invalid_nickname) + join.getString(R.string.error_invalid_nickname_contains_specialchar),
                String.valueOf(nickname.getError()));
        nickname.setText("민지");
        click(join, R.id.join_btn_next);
        assertEquals(3, page(join));

        click(join, R.id.join_btn_next);
        assertEquals(join.getString(R.string.error_field_required), String.valueOf(field(join, R.id.join_txt_town).getError()));
        // Typing the town directly is enough to pass the required-field check, with no map pick.
        field(join, R.id.join_txt_town).setText("역삼동");
        click(join, R.id.join_btn_next);
        // The server refuses "민지" because the member created at the start holds it, and the screen
        // returns to the nickname page, index 2.
        ok("이미 사용중인 닉네임입니다.");
        assertEquals(2, page(join));
    }

    // Sign up with Facebook data: the form is filled from it, and the user's edits stay when a
    // page shows again. A Facebook start with nobody signed in only tells the user.
    @Test
    public void facebookDataFillsTheForm() throws Exception {
        MainActivity main = launch();
        LoginActivity login = openLogin(main);
        // With no Facebook profile signed in, START_FACEBOOK only shows a message; this screen is
        // finished by hand so the launch below is the one followed.
        login.startActivityForResult(new Intent(login, JoinActivity.class).putExtra("START_FACEBOOK", true), 1);
        JoinActivity first = follow(login, JoinActivity.class);
        ok(first.getString(R.string.msg_facebook_not_signed_in));
        first.finish();

        // The static current profile is now non-null, so the next join screen finds someone signed
        // in to Facebook.
        facebookProfile(new Profile() {
            @Override
            public String getId() {
                return "fb-1001";
            }
        });
        Intent intent = new Intent(login, JoinActivity.class).putExtra("WITH_FACEBOOK", true)
                .putExtra("facebook_name", "김 민지").putExtra("facebook_email", "minji.kim@example.com")
                .putExtra("facebook_gender", "female").putExtra("facebook_birthday", "07/15/1990")
                .putExtra("facebook_token", "token-1");
        login.startActivityForResult(intent, 1);
        JoinActivity join = follow(login, JoinActivity.class);
        waitFor("page 1", () -> page(join) == 1);
        assertEquals("minji.kim@example.com", field(join, R.id.join_txt_email).getText().toString());
        field(join, R.id.join_txt_email).setText("minji@example.com");
        field(join, R.id.join_txt_password).setText("pass1234");
        field(join, R.id.join_txt_password_confirm).setText("pass1234");
        click(join, R.id.join_btn_next);
        waitFor("page 2", () -> page(join) == 2);
        // The space in the Facebook name "김 민지" is dropped for the nickname, and the birthday
        // 07/15/1990 is turned into 1990-07-15.
        assertEquals("김민지", field(join, R.id.join_txt_nickname).getText().toString());
        assertEquals("1990-07-15", field(join, R.id.join_txt_dob).getText().toString());
        assertTrue(((RadioButton) join.findViewById(R.id.join_radio_sex_female)).isChecked());
        field(join, R.id.join_txt_nickname).setText("민지킴");
        // Going back and forward again must keep the user's edits (the changed e-mail and
        // nickname) instead of refilling from the Facebook data.
        click(join, R.id.join_btn_back);
        assertEquals("minji@example.com", field(join, R.id.join_txt_email).getText().toString());
        click(join, R.id.join_btn_next);
        waitFor("page 2 again", () -> page(join) == 2);
        assertEquals("민지킴", field(join, R.id.join_txt_nickname).getText().toString());
    }

    private LoginActivity openLogin(MainActivity main) {
        menuRow(main, R.string.mnu_login);
        return follow(main, LoginActivity.class);
    }

    /**
     * Both password fields get the same value, so only the given e-mail decides whether page 1
     * passes.
     */
    private static void fillPage1(JoinActivity join, String email) {
        field(join, R.id.join_txt_email).setText(email);
        field(join, R.id.join_txt_password).setText("pass1234");
        field(join, R.id.join_txt_password_confirm).setText("pass1234");
        click(join, R.id.join_btn_next);
    }

    /** Nickname typed, 1990-05-05 picked in the date dialog, female ticked. */
    private static void fillPage2(JoinActivity join, String nickname) {
        field(join, R.id.join_txt_nickname).setText(nickname);
        click(join, R.id.join_txt_dob);
        // Clicking the birth-date field opens a date dialog, and the latest dialog the shadow saw
        // is that one.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(1990, 4, 5);
        press(date, DialogInterface.BUTTON_POSITIVE);
        click(join, R.id.join_radio_sex_female);
    }

    private static EditText field(Activity a, int id) {
        return (EditText) a.findViewById(id);
    }

    /**
     * The pager's current item is the page number the tests compare against, counting from zero.
     */
    private static int page(JoinActivity join) {
        return ((ViewPager) join.findViewById(R.id.join_viewpager)).getCurrentItem();
    }

    /** The Facebook stand-in's signed-in profile (test only). */
    private static void facebookProfile(Profile profile) throws Exception {
        // Profile keeps the signed-in profile in a static field named current; setting it by
        // reflection signs someone in, and null signs them out.
        Field current = Profile.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(null, profile);
    }
}
