/*
 * Checks the member's own profile screen. The job, intro, a second photo and a follower are set
 * directly in the store, and a say is posted through the server. The profile is then opened from
 * the menu or by adding the fragment directly. The tests check what it shows, the photo viewer it
 * starts, and that leaving it takes it off the event bus.
 */
package com.peldenor.dongnaemon.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;

import com.peldenor.dongnaemon.android.AppTest;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.ImageViewActivity;
import com.peldenor.dongnaemon.android.activity.MainActivity;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.Test;

import stubserver.Store;

public class MyProfileFragmentTest extends AppTest {

    // The menu header's name opens one's own profile with its photos, counts and latest say.
    @Test
    public void ownProfileFromTheMenuHeader() throws Exception {
        Store.User me = member("me@example.com", "나에요");
        Store.User fan = member("fan@example.com", "팬이에요");
        Store store = server.store();
        // The fan following me makes the follower count 1, and img[1] adds a second photo beside
        // the first, so the grid holds 2.
        synchronized (store) {
            me.job = "학생";
            me.text = "동네 친구 구해요";
            me.img[1] = store.upload(new byte[]{7});
            fan.following.add(me.id);
        }
        // Posting a say needs a session, so one is first obtained by logging in with the stored
        // email and password.
        JSONObject login = server.post("/user/login", "email", me.email, "password", me.password, "cid", "", "did", "");
        server.post("/say/post", "email", me.email, "sess", login.getJSONObject("data").getString("sess"), "say_body", "첫 소문");
        MainActivity main = launchAs(me);

        main.toggleMenu();
        idle();
        assertEquals("나에요", text(main.findViewById(R.id.menu_frame), R.id.mnu_profile_string));
        click(main, R.id.mnu_profile_string);
        waitFor("my profile with its latest say", () -> top(main) instanceof MyProfileFragment
                && top(main).getView().findViewById(R.id.myprofile_say_group).getVisibility() == View.VISIBLE);
        View profile = top(main).getView();
        assertEquals("나에요", text(profile, R.id.myprofile_user_nickname));
        assertEquals("학생", text(profile, R.id.myprofile_user_job));
        assertEquals("동네 친구 구해요", text(profile, R.id.myprofile_user_text));
        assertEquals("1", text(profile, R.id.myprofile_txt_follower));
        assertEquals("첫 소문", text(profile, R.id.myprofile_say_body));

        GridView photos = (GridView) profile.findViewById(R.id.myprofile_grid_photos);
        assertEquals(2, photos.getAdapter().getCount());
        // Tapping the first photo starts the image viewer with current_item 0; -1 is only the
        // fallback if the extra is missing.
        photos.getAdapter().getView(0, null, photos).performClick();
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(0, viewer.getIntExtra("current_item", -1));
    }

    // Rules: my profile added with no enter animation still loads the say I wrote meanwhile;
    // once left, it is off the event bus.
    @Test
    public void aProfileWithoutAnimationLoadsAndOnceLeftIsOffTheBus() throws Exception {
        Store.User me = member("me@example.com", "나에요");
        MainActivity main = launchAs(me);
        server.post("/say/post", "email", me.email, "sess", me.sess, "say_body", "첫 소문");
        // Added through a plain transaction with no enter animation, the fragment must still load
        // the say posted after launch.
        main.getSupportFragmentManager().beginTransaction()
                .add(R.id.main_frame, MyProfileFragment.newInstance()).addToBackStack("myprofile").commit();
        waitFor("my latest say", () -> top(main) instanceof MyProfileFragment
                && top(main).getView().findViewById(R.id.myprofile_say_group).getVisibility() == View.VISIBLE);

        // Kept before going back, so the fragment that was left can be checked against the default
        // bus.
        Fragment left = top(main);
        click(main, R.id.btn_myprofile_ab_back);
        assertTrue(top(main) instanceof MainFragment);
        assertFalse(EventBus.getDefault().isRegistered(left));
    }
}
