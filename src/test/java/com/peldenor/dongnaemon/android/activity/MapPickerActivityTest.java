/*
 * Drives the map picker from a running MainActivity. A Robolectric shadow replaces Geocoder so
 * that every lookup returns a copy of the shared static ANSWER list. deviceInYeoksam fills that
 * list and sets the network provider's last known location. The steps must run in order, because
 * the town shown after a move depends on whether ANSWER was filled before the move button was
 * tapped. The @After method empties the list, so each test starts with no town.
 */
package com.peldenor.dongnaemon.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.peldenor.dongnaemon.android.AppTest;
import com.peldenor.dongnaemon.android.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Config(shadows = MapPickerActivityTest.TownGeocoder.class)
public class MapPickerActivityTest extends AppTest {

    /** The geocoder's answer for any place (Robolectric's keeps one per instance; the app makes a new one each time). */
    @Implements(Geocoder.class)
    public static class TownGeocoder {
        /**
         * Static because the app builds a fresh Geocoder for each lookup, so an answer kept per
         * instance would be lost. While the list is empty, every lookup yields an empty list,
         * which the picker shows as no town found.
         */
        static final List<Address> ANSWER = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // A copy is returned, so changes made by the caller never reach ANSWER.
            return new ArrayList<>(ANSWER);
        }
    }

    /** The device is at Yeoksam-dong; the geocoder names the town there. */
    static void deviceInYeoksam(Context context) {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(37.5006);
        here.setLongitude(127.0364);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The provider is enabled and given its last fix on the shadow of the same LocationManager
        // the app gets from the context.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        Address town = new Address(Locale.KOREA);
        town.setSubLocality("역삼동");
        town.setAddressLine(0, "서울특별시 강남구 역삼동");
        TownGeocoder.ANSWER.add(town);
    }

    @After
    public void forgetTheTown() {
        TownGeocoder.ANSWER.clear();
    }

    // Town: without a known location the user is told; typed coordinates are checked, a
    // place without a town can't be picked, and a town found there is handed back.
    @Test
    public void picksATownFromTypedCoordinates() {
        MainActivity main = launch();
        main.startActivityForResult(new Intent(main, MapPickerActivity.class), 500);
        MapPickerActivity picker = follow(main, MapPickerActivity.class);
        ok(picker.getString(R.string.error_location_unknown));

        EditText latitude = (EditText) picker.findViewById(R.id.map_picker_txt_latitude);
        EditText longitude = (EditText) picker.findViewById(R.id.map_picker_txt_longitude);
        // 137.5 is outside the valid latitude range of -90 to 90, so the move is refused with
        // error_invalid_location before any lookup.
        latitude.setText("137.5");
        longitude.setText("127.0");
        click(picker, R.id.map_picker_btn_move);
        ok(picker.getString(R.string.error_invalid_location));

        latitude.setText("37.5006");
        click(picker, R.id.map_picker_btn_move);
        waitFor("no town there", () -> picker.getString(R.string.error_town_not_found)
                .equals(text(picker.getWindow().getDecorView(), R.id.map_picker_txt_town)));
        click(picker, R.id.map_picker_btn_select);
        ok(picker.getString(R.string.error_town_not_found));
        assertFalse(picker.isFinishing());

        // From here the geocoder names a town. The typed fields are unchanged, so the longitude
        // handed back is the typed 127.0, not the device's 127.0364.
        deviceInYeoksam(app);
        click(picker, R.id.map_picker_btn_move);
        waitFor("the town", () -> "역삼동".equals(text(picker.getWindow().getDecorView(), R.id.map_picker_txt_town)));
        click(picker, R.id.map_picker_btn_select);
        // Select only finishes the picker once a town is shown; earlier, with no town, the same
        // tap left it open.
        assertTrue(picker.isFinishing());
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("역삼동", picked.getStringExtra("town"));
        // Doubles are compared within 1e-9, because the extras carry parsed text.
        assertEquals(37.5006, picked.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(127.0, picked.getDoubleExtra("longitude", 0), 1e-9);
    }
}
