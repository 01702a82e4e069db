/*
 * Tests making, editing and deleting moims through MoimEditActivity, started either from the moim
 * tab or from a moim's detail. The child screens (map picker, store picker and camera) are
 * followed by hand, and their results are handed back with returnResult, so each step must end
 * before the next begins. PlaceGeocoder makes every place resolve to Yeoksam-dong. Each test
 * checks the form's alerts, the lists and featured pager on the main screen, and the moims the
 * stub server holds, reading those under the store's lock.
 */
package com.peldenor.dongnaemon.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.fragments.MainFragment;
import com.peldenor.dongnaemon.android.fragments.MoimStoreDetailFragment;
import com.peldenor.dongnaemon.android.fragments.MoimTestBase;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stubserver.Store;

/**
 * The shadow covers every test in the class, so a town is found without any device location.
 */
@Config(shadows = MoimEditActivityTest.PlaceGeocoder.class)
public class MoimEditActivityTest extends MoimTestBase {

    /** The geocoder names Yeoksam-dong for any place. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address town = new Address(Locale.KOREA);
            town.setSubLocality("역삼동");
            town.setAddressLine(0, "서울특별시 강남구 역삼동");
            return Collections.singletonList(town);
        }
    }

    // A moim is made with a photo taken, a place from the map, a date and time picked, prices
    // and a limit; the server holds it and the moim tab lists it.
    @Test
    public void createAMoimWithAPhotoPlaceAndTime() throws Exception {
        Store.User me = member("me@example.com", "나");
        MainActivity main = launchAs(me);
        ListView list = moimTab(main, 0);
        click(main, R.id.btn_main_moim_post);
        MoimEditActivity edit = follow(main, MoimEditActivity.class);
        assertEquals(edit.getString(R.string.txt_moim_create), text(edit.getWindow().getDecorView(), R.id.moim_edit_ab_title));
        // The bytes returned are the ones written for the camera. They are later compared with
        // what the server stored for the moim's first image.
        byte[] photo = addPhoto(edit);

        click(edit, R.id.moim_edit_btn_location);
        MapPickerActivity picker = follow(edit, MapPickerActivity.class);
        // No device location is set, so the picker opens with the location-unknown alert.
        ok(picker.getString(R.string.error_location_unknown));
        ((EditText) picker.findViewById(R.id.map_picker_txt_latitude)).setText("37.5006");
        ((EditText) picker.findViewById(R.id.map_picker_txt_longitude)).setText("127.0364");
        click(picker, R.id.map_picker_btn_move);
        waitFor("the town", () -> "역삼동".equals(text(picker.getWindow().getDecorView(), R.id.map_picker_txt_town)));
        click(picker, R.id.map_picker_btn_select);
        // Handing the picker's result to the editor fills its address field with the town.
        returnResult(edit, picker);
        assertEquals("역삼동", text(edit.getWindow().getDecorView(), R.id.moim_edit_address));

        fill(edit, "보드게임 모임", "같이 보드게임 해요", "8");
        // Month 2 is March because the picker counts months from 0. These values give "2031년 3월
        // 14일", "18시 45분" and a stored meetAt of "2031-03-14 18:45:00".
        pickDateAndTime(edit, 2031, 2, 14, 18, 45);
        assertEquals("2031년 3월 14일", text(edit.getWindow().getDecorView(), R.id.moim_edit_btn_date));
        assertEquals("18시 45분", text(edit.getWindow().getDecorView(), R.id.moim_edit_btn_time));
        ((EditText) edit.findViewById(R.id.moim_edit_price_orig)).setText("12000");
        ((EditText) edit.findViewById(R.id.moim_edit_price_discount)).setText("9000");
        click(edit, R.id.moim_edit_btn_post);
        waitFor("the moim to be posted", edit::isFinishing);
        // The editor returns a "result" extra of true after a successful post.
        assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra("result", false));
        returnResult(main, edit);

        Store.Moim m;
        synchronized (server.store()) {
            // This is the only moim in the store, so the first value is the one just posted.
            m = server.store().moims.values().iterator().next();
            assertEquals(me.id, m.userId);
            assertEquals("같이 보드게임 해요", m.content);
            assertEquals("역삼동", m.address);
            assertEquals(37.5006, m.lat, 1e-6);
            assertEquals(127.0364, m.lng, 1e-6);
            assertEquals("2031-03-14 18:45:00", m.meetAt);
            assertEquals(12000, m.priceOrig);
            assertEquals(9000, m.priceDiscount);
            assertEquals(8, m.maxAttendee);
            assertArrayEquals(photo, server.store().uploaded(m.img[0]));
        }
        // The wait also requires no pending layout, so the rows read below match the adapter's
        // data.
        waitFor("the new moim in the list", () -> moims(list).getCount() == 1 && !list.isLayoutRequested());
        assertEquals("보드게임 모임", text(row(list, 0), R.id.moim_list_item_txt_title));
        // "1 / 8" is one attendee, the maker, out of the limit of 8 typed into the form.
        assertEquals("1 / 8", text(row(list, 0), R.id.moim_list_item_txt_cnt_attendee));
    }

    // A partner store is picked from the list through its page: it fills the place and the
    // photos, and the moim is held at the store; back on the list cancels a second pick.
    @Test
    public void pickAPartnerStore() throws Exception {
        Store.Place cafe;
        synchronized (server.store()) {
            cafe = server.store().places.get(1);
            // Two uploaded images are put on the cafe. Picking the store copies them into the
            // form's photo grid.
            cafe.img[0] = server.store().upload(new byte[]{5});
            cafe.img[1] = server.store().upload(new byte[]{6});
        }
        // substring(0, 11) keeps the date and its trailing space from hoursFromNow(24), so this
        // moim meets at 12:00:00 on the next day's date.
        moim(member("owner@example.com", "모임장"), "먼저 온 모임", hoursFromNow(24).substring(0, 11) + "12:00:00", 5, "store_id", "2");
        MainActivity main = launchAs(member("me@example.com", "나"));
        ListView list = moimTab(main, 1);
        click(main, R.id.btn_main_moim_post);
        MoimEditActivity edit = follow(main, MoimEditActivity.class);
        pickStore(edit, 0);
        assertEquals("서울특별시 중구 세종대로 110", text(edit.getWindow().getDecorView(), R.id.moim_edit_address));
        GridView photos = (GridView) edit.findViewById(R.id.moim_edit_photo_grid);
        // The grid holds three cells: the store's two images and the cell for adding a photo.
        assertEquals(3, photos.getAdapter().getCount());
        // Item 1 is the stored name of the cafe's second image.
        assertEquals(cafe.img[1], photos.getAdapter().getItem(1));

        click(edit, R.id.moim_edit_btn_store);
        StorePickerActivity picker = follow(edit, StorePickerActivity.class);
        // Back on the store list cancels with RESULT_CANCELED, and the form keeps the store picked
        // before.
        click(picker, R.id.btn_moim_store_list_ab_back);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        returnResult(edit, picker);
        assertEquals("서울특별시 중구 세종대로 110", text(edit.getWindow().getDecorView(), R.id.moim_edit_address));

        fill(edit, "카페 수다", "커피 마셔요", "6");
        pickDateAndTime(edit, 2031, 0, 5, 14, 0);
        ((EditText) edit.findViewById(R.id.moim_edit_price_orig)).setText("");
        click(edit, R.id.moim_edit_btn_post);
        waitFor("the moim to be posted", edit::isFinishing);
        returnResult(main, edit);
        synchronized (server.store()) {
            // Index 1 is the new moim; the other one was made before the app launched.
            Store.Moim m = (Store.Moim) server.store().moims.values().toArray()[1];
            assertEquals(cafe.id, m.storeId);
            assertEquals("an empty price is 0", 0, m.priceOrig);
            assertEquals("서울특별시 중구", m.town);
            assertEquals(cafe.img[0], m.img[0]);
            assertEquals(cafe.img[1], m.img[1]);
        }
        waitFor("the store moim in the list", () -> moims(list).getCount() == 2 && !list.isLayoutRequested());
        assertEquals("10%", text(row(list, 0), R.id.moim_list_item_txt_rate));
        // The new store moim is expected on the first page of the featured pager.
        assertEquals("카페 수다", text(featured(main, 2).getChildAt(0), R.id.moim_pager_item_txt_title));
    }

    // The owner edits a store moim from its detail; it keeps its store; the detail and the list show the change.
    @Test
    public void editOwnMoim() throws Exception {
        Store.User me = member("me@example.com", "나");
        Store.Moim m = moim(me, "저녁 모임", "2031-06-01 19:00:00", 4, "store_id", "1");
        MainActivity main = launchAs(me);
        ListView list = moimTab(main, 1);
        View detail = openMoim(main, row(list, 0));
        // The join button is hidden on the user's own moim.
        assertEquals(View.GONE, detail.findViewById(R.id.btn_moim_join).getVisibility());
        MoimEditActivity edit = openEditor(main, detail);
        View form = edit.getWindow().getDecorView();
        assertEquals(edit.getString(R.string.txt_moim_edit), text(form, R.id.moim_edit_ab_title));
        // The editor shows the stored "2031-06-01 19:00:00" as "2031년 6월 1일" and "19시 0분", with
        // the minutes unpadded.
        assertEquals("2031년 6월 1일", text(form, R.id.moim_edit_btn_date));
        assertEquals("19시 0분", text(form, R.id.moim_edit_btn_time));
        assertEquals("4", text(form, R.id.moim_edit_max_attendee));
        assertEquals(2, ((GridView) edit.findViewById(R.id.moim_edit_photo_grid)).getAdapter().getCount());

        fill(edit, "점심 모임", "점심 먹어요", "6");
        click(edit, R.id.moim_edit_btn_post);
        waitFor("the moim to be saved", edit::isFinishing);
        returnResult(main, edit);
        synchronized (server.store()) {
            assertEquals("점심 모임", m.title);
            assertEquals(6, m.maxAttendee);
            // The date was not touched, so meetAt is unchanged. The store id is kept, and the
            // single moim was updated in place.
            assertEquals("2031-06-01 19:00:00", m.meetAt);
            assertEquals(1, m.storeId);
            assertEquals(1, server.store().moims.size());
        }
        waitFor("the detail to reload", () -> "점심 먹어요".equals(text(detail, R.id.moim_detail_txt_content)));
        assertEquals("1 / 6", text(detail, R.id.moim_detail_txt_cnt_attendee));
        // Closing the detail returns to the list, whose row shows the new title and limit.
        detail.findViewById(R.id.btn_moim_detail_ab_back).performClick();
        idle();
        assertEquals("점심 모임", text(row(list, 0), R.id.moim_list_item_txt_title));
        assertEquals("1 / 6", text(row(list, 0), R.id.moim_list_item_txt_cnt_attendee));
    }

    // The owner deletes a moim from its editor: the detail closes and the list drops it.
    @Test
    public void deleteOwnMoim() throws Exception {
        Store.User me = member("me@example.com", "나");
        // This moim has no store_id and must remain; the one to be deleted belongs to store 1.
        moim(me, "남길 모임", hoursFromNow(48), 4);
        Store.Moim m = moim(me, "지울 모임", hoursFromNow(24).substring(0, 11) + "15:00:00", 4, "store_id", "1");
        MainActivity main = launchAs(me);
        ListView list = moimTab(main, 2);
        featured(main, 1);
        MoimEditActivity edit = openEditor(main, openMoim(main, row(list, 0)));
        click(edit, R.id.moim_edit_btn_delete);
        // Deleting takes two alerts: the confirmation and then the notice that the moim was
        // deleted.
        ok("현재 모임을 삭제 하시겠습니까?");
        ok("모임을 삭제했습니다.");
        assertTrue(edit.isFinishing());
        returnResult(main, edit);
        // After the deletion the detail is removed, leaving MainFragment on top.
        waitFor("the detail to close", () -> top(main) instanceof MainFragment);
        synchronized (server.store()) {
            assertFalse(server.store().moims.containsKey(m.id));
        }
        waitFor("the row to go", () -> moims(list).getCount() == 1 && !list.isLayoutRequested());
        assertEquals("남길 모임", text(row(list, 0), R.id.moim_list_item_txt_title));
        featured(main, 0);
    }

    // The owner edits, then deletes, the moim on the featured pager's last page; the pages follow.
    @Test
    public void editAndDeleteTheMoimOnTheLastFeaturedPage() throws Exception {
        Store.User me = member("me@example.com", "나");
        for (int i = 1; i <= 5; i++) {
            // Five moims with item_id 7, set 25 to 29 hours ahead.
            moim(me, "추천 " + i, hoursFromNow(24 + i), 5, "item_id", "7");
        }
        MainActivity main = launchAs(me);
        moimTab(main, 5);
        ViewPager pager = featured(main, 5);
        // Index 4 is the last of the five pages. false jumps there without a smooth scroll.
        pager.setCurrentItem(4, false);
        idle();
        MoimEditActivity edit = openEditor(main, openMoim(main, page(pager, "추천 1")));
        fill(edit, "바뀐 모임", "바뀐 내용", "5");
        click(edit, R.id.moim_edit_btn_post);
        waitFor("the moim to be saved", edit::isFinishing);
        returnResult(main, edit);
        waitFor("the detail to reload", () -> "바뀐 내용".equals(text(top(main).getView(), R.id.moim_detail_txt_content)));
        // The featured page itself shows the new title and the attendee count.
        assertEquals("1 / 5", text(page(pager, "바뀐 모임"), R.id.moim_pager_item_txt_cnt_attendee));

        // The view on top is the reloaded detail, whose edit button opens the editor again.
        edit = openEditor(main, top(main).getView());
        click(edit, R.id.moim_edit_btn_delete);
        ok("현재 모임을 삭제 하시겠습니까?");
        ok("모임을 삭제했습니다.");
        returnResult(main, edit);
        waitFor("the detail to close", () -> top(main) instanceof MainFragment);
        // The adapter count drops at once, but the pager's child views follow only after layout,
        // hence the wait below.
        assertEquals(4, pager.getAdapter().getCount());
        waitFor("the pages without it", () -> pager.getChildCount() == 4 && !pager.isLayoutRequested());
        for (int i = 0; i < pager.getChildCount(); i++) {
            assertFalse("바뀐 모임".equals(text(pager.getChildAt(i), R.id.moim_pager_item_txt_title)));
        }
    }

    // The form's checks, in order: a photo (deleting the only one counts), a title and a body that
    // aren't blank, a body of at most 4000 characters, a place, 1 to 20 attendees (none given is 0).
    @Test
    public void theFormIsChecked() throws Exception {
        MainActivity main = launchAs(member("me@example.com", "나"));
        moimTab(main, 0);
        click(main, R.id.btn_main_moim_post);
        MoimEditActivity edit = follow(main, MoimEditActivity.class);
        addPhoto(edit);
        GridView grid = (GridView) edit.findViewById(R.id.moim_edit_photo_grid);
        // Tapping the first cell, which holds the only photo, opens its menu.
        grid.getAdapter().getView(0, null, grid).performClick();
        idle();
        choose(2, edit.getString(R.string.action_delete_photo));
        // After the deletion only the add cell remains, so the form counts as having no photo.
        assertEquals(1, grid.getAdapter().getCount());
        post(edit, "모임 사진을 반드시 업로드 하셔야 합니다.");
        addPhoto(edit);

        // A title of spaces only counts as missing.
        fill(edit, "  ", "", "0");
        post(edit, "모임 제목을 입력해주세요.");
        fill(edit, "산책", " ", "0");
        post(edit, "모임 내용을 입력해주세요.");
        StringBuilder longBody = new StringBuilder();
        // 4001 characters is one over the limit, and the alert quotes that count.
        for (int i = 0; i < 4001; i++) {
            longBody.append('가');
        }
        fill(edit, "산책", longBody.toString(), "0");
        post(edit, "모임 내용은 4000자 까지만 입력 가능 합니다. 현재 4001자 입력 하셨습니다.");
        fill(edit, "산책", "같이 걸어요", "0");
        post(edit, "모임 장소를 입력해주세요.");
        ((EditText) edit.findViewById(R.id.moim_edit_address)).setText("동네 공원");
        post(edit, "모임 인원은 0명 이상이어야 합니다.");
        fill(edit, "산책", "같이 걸어요", "");
        // An empty limit gets the same alert as "0", so no value counts as 0. The value 21 goes
        // over the cap of 20.
        post(edit, "모임 인원은 0명 이상이어야 합니다.");
        fill(edit, "산책", "같이 걸어요", "21");
        post(edit, "모임 인원은 20명을 초과할 수 없습니다.");
        // Every post was refused, so the editor stays open and the server holds no moim.
        assertFalse(edit.isFinishing());
        synchronized (server.store()) {
            assertTrue(server.store().moims.isEmpty());
        }
    }

    // A store's limits: its seats left, its limit per moim and its hours (both ends allowed).
    @Test
    public void aStoresSeatsLimitAndHoursAreChecked() throws Exception {
        synchronized (server.store()) {
            for (int id = 1; id <= 2; id++) {
                // Both stores get an image (bytes 1 and 2), so either one can be picked with a
                // photo.
                server.store().places.get(id).img[0] = server.store().upload(new byte[]{(byte) id});
            }
            // Store 1 has 3 seats left, so asking for 4 attendees is refused with the remaining 3
            // quoted.
            server.store().places.get(1).seats = 3;
        }
        MainActivity main = launchAs(member("me@example.com", "나"));
        moimTab(main, 0);
        click(main, R.id.btn_main_moim_post);
        MoimEditActivity edit = follow(main, MoimEditActivity.class);
        pickStore(edit, 0);
        fill(edit, "카페 모임", "커피", "4");
        pickDateAndTime(edit, 2031, 4, 1, 12, 0);
        post(edit, "현재 추천업체에 할당된 모임 인원을 초과하였습니다. 현재 남은 인원은 3명 입니다.");

        // Position 1 is the store with id 2, as asserted at the end. It caps a moim at 8 and
        // accepts start times from 12:00 to 23:00: 9 attendees, 11:59 and 23:01 are refused, while
        // 8 attendees at 23:00 is posted.
        pickStore(edit, 1);
        fill(edit, "보드게임", "한 판 해요", "9");
        post(edit, "현재 추천업체는 모임 최대 인원을 8명으로 제한하고 있습니다.");
        fill(edit, "보드게임", "한 판 해요", "8");
        pickDateAndTime(edit, 2031, 4, 1, 11, 59);
        post(edit, "현재 추천업체는 모임을 12시 00분 이후에 시작하도록 하고 있습니다.");
        pickDateAndTime(edit, 2031, 4, 1, 23, 1);
        post(edit, "현재 추천업체는 모임을 23시 00분 이전에 시작하도록 하고 있습니다.");
        pickDateAndTime(edit, 2031, 4, 1, 23, 0);
        click(edit, R.id.moim_edit_btn_post);
        waitFor("the moim to be posted", edit::isFinishing);
        synchronized (server.store()) {
            Store.Moim m = server.store().moims.values().iterator().next();
            assertEquals(2, m.storeId);
            assertEquals("2031-05-01 23:00:00", m.meetAt);
        }
    }

    /** Taps the post button and dismisses the alert that refuses it. */
    private static void post(MoimEditActivity edit, String alert) {
        click(edit, R.id.moim_edit_btn_post);
        ok(alert);
    }

    /** Taps the detail's edit button and returns the editor once it shows the moim. */
    private MoimEditActivity openEditor(MainActivity main, View detail) {
        // The edit button must be showing before it is tapped.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_moim_detail_ab_edit).getVisibility());
        detail.findViewById(R.id.btn_moim_detail_ab_edit).performClick();
        idle();
        MoimEditActivity edit = follow(main, MoimEditActivity.class);
        // The content field becomes visible once the moim's data have filled the form.
        waitFor("the moim in the form", () -> edit.findViewById(R.id.moim_edit_content).getVisibility() == View.VISIBLE);
        return edit;
    }

    /** Takes a photo into the first free slot of the grid; returns its bytes once uploaded. */
    private byte[] addPhoto(MoimEditActivity edit) throws Exception {
        GridView grid = (GridView) edit.findViewById(R.id.moim_edit_photo_grid);
        // The last cell is the one for adding a photo, so an empty grid of one cell gives slot 0.
        int slot = grid.getAdapter().getCount() - 1;
        grid.getAdapter().getView(slot, null, grid).performClick();
        idle();
        choose(0, edit.getString(R.string.action_take_photo));
        CameraActivity camera = follow(edit, CameraActivity.class);
        // The last byte is the slot number, so photos added in turn have different contents.
        byte[] photo = {1, 2, 3, (byte) slot};
        File file = new File(app.getFilesDir(), "moim" + slot + ".jpg");
        Files.write(file.toPath(), photo);
        // The result is built from the camera's own intent plus the file path in "filepath",
        // standing in for a real capture.
        camera.setResult(Activity.RESULT_OK, new Intent(camera.getIntent()).putExtra("filepath", file.getPath()));
        camera.finish();
        returnResult(edit, camera);
        // The grid grows by exactly one: slot + 2 counts the photos up to this one plus the add
        // cell.
        waitFor("the uploaded photo", () -> grid.getAdapter().getCount() == slot + 2);
        return photo;
    }

    /** Picks the store at {@code position} of the store picker's list, through its page. */
    private void pickStore(MoimEditActivity edit, int position) throws Exception {
        click(edit, R.id.moim_edit_btn_store);
        StorePickerActivity picker = follow(edit, StorePickerActivity.class);
        ListView stores = (ListView) picker.findViewById(R.id.list_moim_store_list);
        // The store list is expected to hold three entries before one is tapped.
        waitFor("the stores", () -> stores.getAdapter().getCount() == 3);
        stores.getAdapter().getView(position, null, stores).performClick();
        // Until the store data come, the page can't be picked.
        assertFalse(picker.findViewById(R.id.moim_store_detail_btn_select).isEnabled());
        idle();
        MoimStoreDetailFragment page = (MoimStoreDetailFragment) picker.getSupportFragmentManager().findFragmentById(R.id.container);
        // The page's select button hands on the store data once they are loaded (nothing shows them).
        Field store = MoimStoreDetailFragment.class.getDeclaredField("mMoimStore");
        store.setAccessible(true);
        waitFor("the store data", () -> {
            try {
                return store.get(page) != null;
            } catch (IllegalAccessException e) {
                // The checked exception is wrapped so that the lambda can throw it.
                throw new IllegalStateException(e);
            }
        });
        click(picker, R.id.moim_store_detail_btn_select);
        // Select finishes the picker, and its result is handed back to the editor.
        assertTrue(picker.isFinishing());
        returnResult(edit, picker);
    }

    private static void fill(MoimEditActivity edit, String title, String body, String max) {
        ((EditText) edit.findViewById(R.id.moim_edit_title)).setText(title);
        ((EditText) edit.findViewById(R.id.moim_edit_body)).setText(body);
        ((EditText) edit.findViewById(R.id.moim_edit_max_attendee)).setText(max);
    }

    /** Sets the date (month 0-based, as the picker has it) and the time through their pickers. */
    private static void pickDateAndTime(MoimEditActivity edit, int year, int month, int day, int hour, int minute) {
        click(edit, R.id.moim_edit_btn_date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate sets the picker's value, and pressing the positive button applies it to the
        // form; the time picker works the same way.
        date.updateDate(year, month, day);
        press(date, DialogInterface.BUTTON_POSITIVE);
        click(edit, R.id.moim_edit_btn_time);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        press(time, DialogInterface.BUTTON_POSITIVE);
    }
}
