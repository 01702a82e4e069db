/*
 * Lets the user pick a coordinate from the intent, the last known location or typed fields, then
 * looks up its town name and address with a Geocoder on a background task. Every move goes through
 * moveTo, which clears the previous town and address and replaces any running lookup, so a shown
 * result never belongs to an older coordinate. select returns the latitude, longitude, town and
 * address with RESULT_OK, but only once a town has been found.
 */
package com.peldenor.dongnaemon.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peldenor.dongnaemon.android.R;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.geo.LocationFinder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * 위치 선택 화면. 고른 좌표와 그 동네 이름, 주소를 돌려준다.
 */
public class MapPickerActivity extends Activity {

    private EditText mTxtLatitude;
    private EditText mTxtLongitude;
    private TextView mTxtTown;
    private TextView mTxtAddress;

    private double mLatitude;
    private double mLongitude;
    /**
     * Null until the lookup for the current coordinate finds a name; select refuses while it is
     * null.
     */
    private String mTown;
    private String mAddress;

    // 진행 중인 주소 찾기 (이동하면 이전 것은 취소)
    private GeocodeTask mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_picker);

        mTxtLatitude = (EditText) findViewById(R.id.map_picker_txt_latitude);
        mTxtLongitude = (EditText) findViewById(R.id.map_picker_txt_longitude);
        mTxtTown = (TextView) findViewById(R.id.map_picker_txt_town);
        mTxtAddress = (TextView) findViewById(R.id.map_picker_txt_address);

        View.OnClickListener btnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.map_picker_btn_ab_back) {
                    finish();
                } else if (id == R.id.map_picker_btn_current) {
                    moveToCurrentLocation();
                } else if (id == R.id.map_picker_btn_move) {
                    moveToInput();
                } else if (id == R.id.map_picker_btn_select) {
                    select();
                }
            }
        };
        findViewById(R.id.map_picker_btn_ab_back).setOnClickListener(btnClickListener);
        findViewById(R.id.map_picker_btn_current).setOnClickListener(btnClickListener);
        findViewById(R.id.map_picker_btn_move).setOnClickListener(btnClickListener);
        findViewById(R.id.map_picker_btn_select).setOnClickListener(btnClickListener);

        // 넘겨받은 좌표가 없으면 현재 위치에서 시작한다.
        double latitude = getIntent().getDoubleExtra("latitude", 0.0);
        double longitude = getIntent().getDoubleExtra("longitude", 0.0);
        // 0.0 is the default for a missing extra, so an exact 0,0 passed in counts as no
        // coordinate.
        if (latitude != 0.0 || longitude != 0.0) {
            moveTo(latitude, longitude);
        } else {
            moveToCurrentLocation();
        }
    }

    private void moveToCurrentLocation() {
        Location location = LocationFinder.getLastLocation();
        // A null location is treated as no known position, and the picker stays where it is.
        if (location == null) {
            MDialog.alert(this, getString(R.string.error_location_unknown));
            return;
        }
        moveTo(location.getLatitude(), location.getLongitude());
    }

    // 입력한 좌표로 이동
    private void moveToInput() {
        double latitude, longitude;
        try {
            latitude = Double.parseDouble(mTxtLatitude.getText().toString());
            longitude = Double.parseDouble(mTxtLongitude.getText().toString());
        } catch (NumberFormatException e) {
            // NaN fails every comparison, so unparsable input falls through to the range check
            // below and is rejected there.
            latitude = Double.NaN;
            longitude = Double.NaN;
        }
        // Written as a negated range test so that NaN is rejected too; latitude 91 or longitude
        // -180.5 is refused, while 90 and -180 pass.
        if (!(Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180)) {
            MDialog.alert(this, getString(R.string.error_invalid_location));
            return;
        }
        moveTo(latitude, longitude);
    }

    private void moveTo(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
        // Cleared before the lookup, so select can't return the old town for the new point.
        mTown = null;
        mAddress = null;

        // Writes the fields back, so the current coordinate shows even when it came from the
        // intent or the location.
        mTxtLatitude.setText(String.valueOf(latitude));
        mTxtLongitude.setText(String.valueOf(longitude));
        mTxtTown.setText("");
        mTxtAddress.setText("");

        // cancel(false) lets the old lookup finish its network call, but a cancelled AsyncTask
        // gets onCancelled instead of onPostExecute, so its answer is dropped.
        if (mTask != null)
            mTask.cancel(false);
        mTask = new GeocodeTask();
        // Both coordinates go in as varargs; doInBackground reads them as params[0] and params[1].
        mTask.execute(latitude, longitude);
    }

    private void select() {
        if (mTown == null) {
            MDialog.alert(this, getString(R.string.error_town_not_found));
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("latitude", mLatitude);
        intent.putExtra("longitude", mLongitude);
        intent.putExtra("town", mTown);
        // Only town is checked before returning; address is whatever the lookup stored.
        intent.putExtra("address", mAddress);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 좌표로 주소를 찾는다. Geocoder 는 네트워크를 쓰므로 별도 스레드에서 한다.
     */
    private class GeocodeTask extends AsyncTask<Double, Void, Address> {

        @Override
        protected Address doInBackground(Double... params) {
            try {
                // Locale.KOREA asks for Korean place names.
                Geocoder geocoder = new Geocoder(MapPickerActivity.this, Locale.KOREA);
                // Asks for at most one match, and only that one is used.
                List<Address> list = geocoder.getFromLocation(params[0], params[1], 1);
                if (list != null && !list.isEmpty()) {
                    return list.get(0);
                }
            } catch (IOException e) {
                // A network or service failure is handled the same as no match.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Address address) {
            if (address == null) {
                // mTown stays null, so select keeps refusing until a later move finds a town.
                mTxtTown.setText(R.string.error_town_not_found);
                return;
            }

            // 동네 이름: 가장 작은 행정 단위부터
            String town = address.getSubLocality();
            // For example, an address with no sub-locality but a thoroughfare uses the street
            // name.
            if (town == null)
                town = address.getThoroughfare();
            if (town == null)
                town = address.getLocality();

            mTown = town;
            mAddress = address.getAddressLine(0);
            // If all three are null, mTown stays null and the label shows the not-found message,
            // while the address line still shows.
            mTxtTown.setText(town != null ? town : getString(R.string.error_town_not_found));
            mTxtAddress.setText(mAddress);
        }
    }
}
