package com.peldenor.dongnaemon.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.peldenor.dongnaemon.android.AppTest;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.fragments.InfoFragment;
import com.peldenor.dongnaemon.android.fragments.MainFragment;
import com.peldenor.dongnaemon.android.model.Auth;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

public class MainActivityTest extends AppTest {

    // A guest opens the app and sees the people near them in the lobby.
    @Test
    public void guestOpensTheLobby() throws Exception {
        Store.User neighbour = member("neighbour@example.com", "이웃사람");
        MainActivity main = launch();
        waitFor("auto-login as a guest", () -> Auth.isUsable() || !Auth.isLogin());
        GridView grid = ((PullToRefreshGridView) main.findViewById(R.id.main_tab1_grid)).getRefreshableView();
        waitFor("the lobby grid", () -> grid.getAdapter().getCount() > 0);
        assertFalse(Auth.isLogin());
        assertTrue(top(main) instanceof MainFragment);
    }

    // The side menu opens screens; rows other than town, help and login ask a guest to log in.
    @Test
    public void sideMenuOpensScreensAndAsksGuestsToLogIn() {
        MainActivity main = launch();
        menuRow(main, R.string.mnu_help_info);
        waitFor("the info screen", () -> top(main) instanceof InfoFragment);

        menuRow(main, R.string.mnu_town);
        waitFor("back to the lobby", () -> top(main) instanceof MainFragment);

        menuRow(main, R.string.mnu_friend);
        press(dialogSaying(main.getString(R.string.msg_login_required)), DialogInterface.BUTTON_POSITIVE);
        follow(main, LoginActivity.class);
    }

    // Back on the root screen warns first and leaves on a second press.
    @Test
    public void backTwiceOnTheRootScreenLeaves() {
        MainActivity main = launch();
        main.onBackPressed();
        assertEquals(main.getString(R.string.msg_exit_confirm), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
