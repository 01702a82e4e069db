package com.peldenor.dongnaemon.android.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.peldenor.dongnaemon.android.AppTest;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.CameraActivity;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.util.ImageUtils;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import stubserver.Store;

public class MyProfileEditFragmentTest extends AppTest {

    // From one's own profile, the first photo is retaken and uploaded, the birth date, job
    // and intro are changed; the saved profile is on the server and the menu avatar follows.
    @Test
    public void editPhotoBirthDateJobAndIntro() throws Exception {
        Store.User me = member("me@example.com", "나에요");
        MainActivity main = launchAs(me);
        ImageView avatar = (ImageView) main.findViewById(R.id.mnu_profile_image);
        GridView photos = openEditor(main);
        String before = (String) photos.getAdapter().getItem(0);

        // a 37x23 photo, as the camera screen would have saved it
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(37, 23, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        File file = new File(app.getFilesDir(), "shot.jpg");
        Files.write(file.toPath(), out.toByteArray());
        choose(photos, 0, 0);
        CameraActivity camera = follow(main, CameraActivity.class);
        camera.setResult(Activity.RESULT_OK, new Intent(camera.getIntent()).putExtra("filepath", file.getPath()));
        camera.finish();
        returnResult(main, camera);
        waitFor("the uploaded photo", () -> !before.equals(photos.getAdapter().getItem(0)));
        // upload URLs repeat from test to test, Picasso's memory lives on: forget an older image
        Picasso.with(app).invalidate(ImageUtils.getProfileThumbnail((String) photos.getAdapter().getItem(0)));

        click(main, R.id.myprofile_edit_dob);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1988, 2, 14);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        ((EditText) main.findViewById(R.id.myprofile_edit_job)).setText("제빵사");
        ((EditText) main.findViewById(R.id.myprofile_edit_text)).setText("빵 좋아하세요?");
        click(main, R.id.btn_myprofile_edit_ab_confirm);

        Store store = server.store();
        waitFor("the saved profile", () -> {
            synchronized (store) {
                return "제빵사".equals(me.job);
            }
        });
        synchronized (store) {
            assertEquals("1988-03-14", me.dob);
            assertEquals("빵 좋아하세요?", me.text);
            assertEquals(photos.getAdapter().getItem(0), me.img[0]);
            assertArrayEquals(out.toByteArray(), store.uploaded(me.img[0]));
        }
        waitFor("back on my profile", () -> top(main) instanceof MyProfileFragment);
        assertEquals("제빵사", text(top(main).getView(), R.id.myprofile_user_job));
        // Robolectric's bitmaps tell the size of the image they were cut from
        waitFor("the new photo as the menu avatar", () -> avatar.getDrawable() instanceof BitmapDrawable
                && shadowOf(((BitmapDrawable) avatar.getDrawable()).getBitmap()).getDescription().contains("height 23"));
    }

    // Rules: without any photo the profile isn't saved (error_profile_require_photo); back
    // with unsaved changes asks first.
    @Test
    public void savingNeedsAPhotoAndBackAsksFirst() throws Exception {
        Store.User me = member("me@example.com", "나에요");
        String photo = me.img[0];
        MainActivity main = launchAs(me);
        GridView photos = openEditor(main);

        choose(photos, 0, 2);
        assertEquals("append", photos.getAdapter().getItem(0));
        click(main, R.id.btn_myprofile_edit_ab_confirm);
        ok(main.getString(R.string.error_profile_require_photo));
        assertTrue(top(main) instanceof MyProfileEditFragment);
        synchronized (server.store()) {
            assertEquals(photo, me.img[0]);
        }

        main.onBackPressed();
        press(dialogSaying(main.getString(R.string.msg_confirm_edit_profile)), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(top(main) instanceof MyProfileEditFragment);
    }

    // Rules: a member with no birth date sees no age, and the birth date picker opens at today.
    @Test
    public void noBirthDateOpensThePickerAtToday() throws Exception {
        Store.User me = member("me@example.com", "나에요");
        synchronized (server.store()) {
            me.dob = "";
        }
        MainActivity main = launchAs(me);
        openEditor(main);
        assertEquals("", text(main.getWindow().getDecorView(), R.id.myprofile_user_age));
        click(main, R.id.myprofile_edit_dob);
        DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.YEAR) + "-" + today.get(Calendar.MONTH) + "-" + today.get(Calendar.DAY_OF_MONTH),
                picker.getYear() + "-" + picker.getMonth() + "-" + picker.getDayOfMonth());
    }

    /** Opens my profile from the menu header, then its editor; returns the editor's photo grid. */
    private static GridView openEditor(MainActivity main) {
        main.toggleMenu();
        idle();
        click(main, R.id.mnu_profile_image);
        waitFor("my profile", () -> top(main) instanceof MyProfileFragment);
        click(main, R.id.btn_myprofile_ab_edit);
        waitFor("the profile editor", () -> top(main) instanceof MyProfileEditFragment);
        return (GridView) top(main).getView().findViewById(R.id.profile_grid_photos);
    }

    /** Taps a photo slot and picks an action (take, gallery, delete, cancel) from its list. */
    private static void choose(GridView photos, int slot, int action) {
        photos.getAdapter().getView(slot, null, photos).performClick();
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(action);
        idle();
    }
}
