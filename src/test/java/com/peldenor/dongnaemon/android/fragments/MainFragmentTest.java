/*
 * Drives the main screen's people grid and say feed against the stub server, with SayTestBase
 * helpers to write says and reach the feed. Tests seed members and says in the store, launch as a
 * guest or a member, then move the selection, pull to refresh, or tap cells and rows. They then
 * wait on adapter counts or on the activity that gets started. The helper grid unwraps the
 * pull-to-refresh view to its GridView, cell builds a fresh cell's image view, and photo tells a
 * loaded photo from the placeholder.
 */
package com.peldenor.dongnaemon.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.ImageViewActivity;
import com.peldenor.dongnaemon.android.activity.LoginActivity;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.model.Say;
import com.peldenor.util.ImageUtils;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;

import stubserver.Store;

public class MainFragmentTest extends SayTestBase {

    // The people grid pages at its end, refreshes on a pull and opens a profile on a tap.
    @Test
    public void peopleGridPagesRefreshesAndOpensProfiles() throws Exception {
        Store store = server.store();
        // Thirty-one neighbours are one more than the 30 cells on the first page, so the second
        // page holds exactly one.
        for (int i = 0; i < 31; i++) {
            Store.User u = member("n" + i + "@example.com", "이웃" + i);
            synchronized (store) {
                u.townLat += 0.01;
            }
        }
        MainActivity main = launchAs(member("me@example.com", "나"));
        GridView grid = grid(main);
        waitFor("the first page", () -> grid.getAdapter().getCount() == 30);
        // Selecting position 29, the last cell of the first page, is what loads the next page.
        grid.setSelection(29);
        waitFor("the next page", () -> grid.getAdapter().getCount() == 31);

        // The newcomer is created after the grid has loaded, so it can only appear after a
        // refresh.
        Store.User near = member("near@example.com", "옆집");
        grid.setSelection(0);
        idle();
        // A pull reloads from the first page, which brings the grid back to 30 cells with the
        // newcomer at position 0.
        pull(main.findViewById(R.id.main_tab1_grid));
        waitFor("the newcomer first", () -> grid.getAdapter().getCount() == 30
                && ((JSONObject) grid.getAdapter().getItem(0)).optInt("id") == near.id);

        cell(grid, 0).performClick();
        waitFor("the newcomer's profile", () -> top(main) instanceof ProfileFragment
                && top(main).getArguments().getInt("id") == near.id);
    }

    // The say feed pages by the last say's id; a say's image opens full screen.
    @Test
    public void sayFeedPagesAndOpensImages() throws Exception {
        Store.User author = member("author@example.com", "글쓴이");
        Store.Say pictured = say(author, "사진 있는 소문");
        synchronized (server.store()) {
            pictured.img = server.store().upload(new byte[]{4, 5, 6});
        }
        // Twenty more says after the pictured one fill a first page of 20, so the oldest, pictured
        // say only arrives with the next page, as the 21st.
        for (int i = 1; i <= 20; i++) {
            say(author, "소문 " + i);
        }
        MainActivity main = launch();
        ListView list = feed(main, 20);
        assertEquals("소문 20", ((Say) says(list).getItem(0)).getBody());
        // The list's header views are added to the offset so the selection lands on the 20th say.
        list.setSelection(list.getHeaderViewsCount() + 19);
        waitFor("the older say", () -> says(list).getCount() == 21);

        View row = says(list).getView(20, null, list);
        assertEquals("사진 있는 소문", text(row, R.id.say_list_body));
        row.findViewById(R.id.say_image).performClick();
        ImageViewActivity viewer = follow(main, ImageViewActivity.class);
        assertEquals(pictured.img, viewer.getIntent().getStringExtra("image"));
    }

    // Login gates of the lobby: a guest tapping a person, a say's author, a like or the write button is asked to log in.
    @Test
    public void guestsAreAskedToLogIn() throws Exception {
        say(member("author@example.com", "글쓴이"), "소문");
        MainActivity main = launch();
        GridView grid = grid(main);
        waitFor("the grid", () -> grid.getAdapter().getCount() == 1);
        String prompt = main.getString(R.string.msg_login_required);
        cell(grid, 0).performClick();
        // The negative button dismisses each prompt, so the lobby stays as it was. The positive
        // button is tried only on the write button.
        press(dialogSaying(prompt), DialogInterface.BUTTON_NEGATIVE);

        ListView list = feed(main, 1);
        row(list, 0).findViewById(R.id.say_list_username).performClick();
        press(dialogSaying(prompt), DialogInterface.BUTTON_NEGATIVE);
        row(list, 0).findViewById(R.id.say_list_btn_like).performClick();
        press(dialogSaying(prompt), DialogInterface.BUTTON_NEGATIVE);

        click(main, R.id.btn_main_say_post);
        press(dialogSaying(prompt), DialogInterface.BUTTON_POSITIVE);
        follow(main, LoginActivity.class);
        assertTrue(top(main) instanceof MainFragment);
    }

    // A cell bound to a person without a photo while it still loads another's photo keeps the
    // placeholder (the store is held, so the photo stays on its way until the placeholder shows).
    @Test
    public void aReusedCellDropsThePhotoItWasLoading() throws Exception {
        Store store = server.store();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 37x23 JPEG. Its height of 23 is what photo looks for to tell it from the placeholder.
        Bitmap.createBitmap(37, 23, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Store.User pictured = member("p@example.com", "사진");
        synchronized (store) {
            pictured.img[0] = store.upload(jpeg.toByteArray());
        }
        store.createUser("plain@example.com", "secret1", "민낯", "female", "1990-05-05");
        MainActivity main = launch();
        GridView grid = grid(main);
        waitFor("the grid", () -> grid.getAdapter().getCount() == 2);
        // The grid's order is not fixed here, so p is the pictured member's position and 1 - p is
        // the plain member's.
        int p = ((JSONObject) grid.getAdapter().getItem(0)).optInt("id") == pictured.id ? 0 : 1;
        // once the grid's own cell shows the photo, forget it, so binding loads it again
        waitFor("the grid's photo", () -> photo(grid.getChildAt(p)));
        // Dropping the cached thumbnail makes the next binding load the photo again.
        Picasso.with(app).invalidate(ImageUtils.getProfileThumbnail(pictured.img[0]));
        View cell, fresh;
        // With the store held, cell is bound to the pictured member and then rebound to the plain
        // one while its load is still pending. Fresh is a second cell bound to the pictured
        // member. The sleep and idle run before the lock is released.
        synchronized (store) {
            cell = grid.getAdapter().getView(p, null, grid);
            grid.getAdapter().getView(1 - p, cell, grid);
            fresh = grid.getAdapter().getView(p, null, grid);
            Thread.sleep(500);
            idle();
        }
        // After release the photo reaches fresh. The extra sleep and idle give any stale load time
        // to land on cell, which must still show the placeholder.
        waitFor("the photo", () -> photo(fresh));
        Thread.sleep(500);
        idle();
        assertFalse(photo(cell));
    }

    /** Robolectric's bitmaps tell the size of the image they were cut from. */
    private static boolean photo(View cell) {
        Drawable d = ((ImageView) cell.findViewById(R.id.grid_item_image)).getDrawable();
        // The grid's 37x23 JPEG is the only image these tests decode, so "height 23" in the
        // description identifies it.
        return d instanceof BitmapDrawable && shadowOf(((BitmapDrawable) d).getBitmap()).getDescription().contains("height 23");
    }

    private static GridView grid(MainActivity main) {
        return ((PullToRefreshGridView) main.findViewById(R.id.main_tab1_grid)).getRefreshableView();
    }

    private static View cell(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid).findViewById(R.id.grid_item_image);
    }
}
