/*
 * Robolectric tests that drive writing a say end to end against the stub server: a member is
 * launched on the main screen, opens the write screen, may attach a photo through the camera
 * screen, and posts. Each test checks what the screens show and then reads the server's store
 * while holding its lock. The gallery helper stands in for the media store the camera screen's
 * gallery grid queries. waitToFollow covers screens that open only after a server answer, by
 * waiting for a pending start before following it.
 */
package com.peldenor.dongnaemon.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.fragments.MyProfileEditFragment;
import com.peldenor.dongnaemon.android.fragments.SayTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;

import stubserver.Store;

public class SayWriteActivityTest extends SayTestBase {

    // A say is written with a photo picked from the gallery; the server keeps both, and the feed shows it.
    @Test
    public void writeASayWithAPhotoFromTheGallery() throws Exception {
        Store.User me = member("me@example.com", "나");
        // These bytes go to a real file because the gallery hands out file paths, and they are
        // compared later with what the server received.
        byte[] photo = {7, 8, 9, 10};
        File file = new File(app.getFilesDir(), "photo.jpg");
        Files.write(file.toPath(), photo);
        // Registering under the media store authority routes the camera screen's gallery queries
        // to this fake, which lists only this one file.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, gallery(file.getAbsolutePath()));
        MainActivity main = launchAs(me);
        ListView list = feed(main, 0);

        click(main, R.id.btn_main_say_post);
        SayWriteActivity write = waitToFollow(main, SayWriteActivity.class);
        click(write, R.id.btn_say_add_image);
        choose(1, write.getString(R.string.action_choose_photo_in_gallery));
        CameraActivity camera = follow(write, CameraActivity.class);
        GridView grid = (GridView) camera.findViewById(R.id.camera_gallery_grid);
        // The gallery was given one path, so the grid has one cell.
        assertEquals(1, grid.getAdapter().getCount());
        shadowOf(grid).performItemClick(0);
        idle();
        click(camera, R.id.camera_detail_btn_confirm);
        // Confirming finishes the camera screen; returnResult then hands its result back to the
        // write screen, which shows the preview.
        assertTrue(camera.isFinishing());
        returnResult(write, camera);
        assertEquals(View.VISIBLE, write.findViewById(R.id.say_write_img_preview).getVisibility());

        ((EditText) write.findViewById(R.id.txt_say_body)).setText("우리 동네 사진");
        click(write, R.id.btn_say_post);
        // Posting is asynchronous, so the test waits until the write screen closes itself.
        waitFor("the say to be posted", write::isFinishing);
        returnResult(main, write);

        Store.Say posted;
        synchronized (server.store()) {
            // This test posts exactly one say, so the first value in the store is that say.
            posted = server.store().says.values().iterator().next();
            assertEquals(me.id, posted.userId);
            assertEquals("우리 동네 사진", posted.body);
            assertArrayEquals(photo, server.store().uploaded(posted.img));
            // Posting is expected to spend one heart, leaving four; the feed's heart counter is
            // checked for the same value below.
            assertEquals(4, me.hearts);
        }
        // Also waiting for the layout to settle makes the row views current before their text is
        // read.
        waitFor("the say in the feed", () -> says(list).getCount() == 1 && !list.isLayoutRequested());
        assertEquals("우리 동네 사진", text(row(list, 0), R.id.say_list_body));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.say_image).getVisibility());
        waitFor("one heart spent", () -> text(main.getWindow().getDecorView(), R.id.main_cnt_heart).equals(" x 4 "));
    }

    // Rules: writing needs a heart, then a profile photo (else the profile editor is offered).
    @Test
    public void writingNeedsAHeartAndAProfilePhoto() throws Exception {
        Store.User me = member("me@example.com", "나");
        synchronized (server.store()) {
            // An empty first profile image and zero hearts set up both refusals; the store is
            // changed under its lock, as the server reads it.
            me.img[0] = "";
            me.hearts = 0;
            me.heartAt = System.currentTimeMillis();
        }
        MainActivity main = launchAs(me);
        feed(main, 0);
        click(main, R.id.btn_main_say_post);
        ok(main.getString(R.string.error_require_more_heart));
        // The refusal comes before any screen is started.
        assertNull(shadowOf(main).peekNextStartedActivity());

        synchronized (server.store()) {
            // With one heart the heart check passes, so the missing profile photo is the next rule
            // reached.
            me.hearts = 1;
        }
        click(main, R.id.btn_main_say_post);
        ok(main.getString(R.string.msg_confirm_profile_portrait));
        waitFor("the profile editor", () -> top(main) instanceof MyProfileEditFragment);
        // The profile editor opens as a fragment inside the main screen, not as a new activity.
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    // Rules: blank text can't be posted; leaving with text asks first; a photo taken can be taken off again.
    @Test
    public void writeScreenRules() throws Exception {
        Store.User me = member("me@example.com", "나");
        MainActivity main = launchAs(me);
        feed(main, 0);
        click(main, R.id.btn_main_say_post);
        SayWriteActivity write = waitToFollow(main, SayWriteActivity.class);
        EditText body = (EditText) write.findViewById(R.id.txt_say_body);
        // Text of only spaces counts as blank, so the post button stays disabled.
        body.setText("   ");
        assertFalse(write.findViewById(R.id.btn_say_post).isEnabled());
        body.setText("사진 없이");
        write.onBackPressed();
        // Answering the leave dialog with the negative button keeps the screen open.
        press(dialogSaying(write.getString(R.string.msg_confirm_edit_say)), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(write.isFinishing());

        click(write, R.id.btn_say_add_image);
        choose(0, write.getString(R.string.action_take_photo));
        CameraActivity camera = follow(write, CameraActivity.class);
        // The host makes the preview's surface once it shows; Robolectric's camera takes an empty picture.
        SurfaceView preview = (SurfaceView) camera.findViewById(R.id.camera_shoot_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            c.surfaceCreated(holder);
        }
        click(camera, R.id.camera_shoot_btn_shoot);
        click(camera, R.id.camera_detail_btn_confirm);
        returnResult(write, camera);
        assertEquals(View.VISIBLE, write.findViewById(R.id.say_write_image_group).getVisibility());
        click(write, R.id.say_write_img_preview);
        // The preview's menu offers removal as its first option, which hides the whole image
        // group.
        choose(0, "삭제");
        assertEquals(View.GONE, write.findViewById(R.id.say_write_image_group).getVisibility());
        // A post the server refuses (the last heart spent meanwhile) keeps the screen and its text.
        synchronized (server.store()) {
            // With no hearts the server refuses the post.
            me.hearts = 0;
            me.heartAt = System.currentTimeMillis();
        }
        click(write, R.id.btn_say_post);
        ok(write.getString(R.string.error_occured));
        assertFalse(write.isFinishing());
        assertEquals("사진 없이", body.getText().toString());
        synchronized (server.store()) {
            // One heart again lets the same text be posted without a photo.
            me.hearts = 1;
        }
        click(write, R.id.btn_say_post);
        waitFor("the say to be posted", write::isFinishing);
        synchronized (server.store()) {
            Store.Say posted = server.store().says.values().iterator().next();
            assertEquals("사진 없이", posted.body);
            // A say posted without a photo has an empty image on the server.
            assertEquals("", posted.img);
        }
    }

    /** The device's media store, holding these photo files. */
    private static ContentProvider gallery(final String... paths) {
        // Only query does anything: it ignores the uri, selection and order, and answers with one
        // row per path using the caller's projection, so that projection must have exactly one
        // column or MatrixCursor.addRow throws. Every write operation is a no-op.
        return new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(projection);
                for (String path : paths) {
                    cursor.addRow(new Object[]{path});
                }
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        };
    }

    /** The activity {@code from} starts once an answer of the server lets it. */
    private <T extends Activity> T waitToFollow(Activity from, Class<T> expected) {
        // peekNextStartedActivity does not consume the start, so follow can still read it
        // afterwards.
        waitFor("a screen opened from " + from.getClass().getSimpleName(),
                () -> shadowOf(from).peekNextStartedActivity() != null);
        return follow(from, expected);
    }
}
