/*
 * Lets the user pick a store and hands its details back to the caller as an activity result. A
 * list fragment fills the container first. openMoimStoreDetailFragment stacks detail fragments
 * over it on the back stack, and closeFragment pops the top one. The choice arrives on the event
 * bus: MoimStoreSelectedEvent returns RESULT_OK with the store fields as extras, and
 * MoimStorePickerCloseEvent returns RESULT_CANCELED. Both events finish the activity.
 */
package com.peldenor.dongnaemon.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.event.MoimStorePickerCloseEvent;
import com.peldenor.dongnaemon.android.event.MoimStoreSelectedEvent;
import com.peldenor.dongnaemon.android.fragments.MoimStoreDetailFragment;
import com.peldenor.dongnaemon.android.fragments.MoimStoreListFragment;
import com.peldenor.dongnaemon.android.model.MoimStore;
import com.peldenor.util.eventbus.MyBus;

import java.util.Date;

public class StorePickerActivity extends FragmentActivity {

    private static final String TAG = StorePickerActivity.class.getSimpleName();

    public StorePickerActivity() {
    }

    private String mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store_picker);

        Intent intent = getIntent();
        if (intent != null) {
            if(intent.hasExtra("type")) {
                mType = intent.getStringExtra("type");
            }
        }

        // Only on a fresh start; after recreation the fragment manager restores the list, so
        // adding it again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, MoimStoreListFragment.newInstance(mType))
                    .commit();
        }

        // Registered here and unregistered in onDestroy, so bus events reach this activity for its
        // whole lifetime, including while it is paused.
        MyBus.register(this);

    }

    public void openMoimStoreDetailFragment(int store_id, String type) {
        Fragment storeDetail = MoimStoreDetailFragment.newInstance(store_id, type);
        this.openFragment(storeDetail, "moim_store_list_" + type);
    }

    private void openFragment(Fragment fragment, String tag) {
        try {
            // The timestamp keeps tags distinct when the same store is opened twice: type "x" at
            // time 123 gives moim_store_list_x_123.
            long timestamp = new Date().getTime();
            String new_tag = tag + "_" + timestamp;
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right).add(R.id.container, fragment, new_tag).addToBackStack(new_tag).commitAllowingStateLoss();
            // Runs the add at once, so the fragment exists when this method returns.
            getSupportFragmentManager().executePendingTransactions();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void closeFragment(Fragment fragment) {
        try {
            // The argument is ignored; whatever fragment is on top of the back stack is popped.
            getSupportFragmentManager().popBackStackImmediate();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyBus.unregister(this);
    }

    //////////////////// Event Bus Subscribe Start /////////////////////

    public void onEventMainThread(MoimStoreSelectedEvent e) {
        MoimStore store = e.getMoimStore();

        // Each store field becomes a named extra that the caller reads back.
        Intent intent = new Intent();
        intent.putExtra("latitude", store.getLatitude());
        intent.putExtra("longitude", store.getLongitude());
        intent.putExtra("town", store.getTown());
        intent.putExtra("address", store.getAddress());
        intent.putExtra("store_id", store.getId());
        intent.putExtra("store_seat", store.getSeat());
        intent.putExtra("store_max_attend", store.getMaxAttend());
        intent.putExtra("store_time_start_at", store.getTimeStart());
        intent.putExtra("store_time_end_at", store.getTimeEnd());
        intent.putExtra("img1", store.getImg1());
        intent.putExtra("img2", store.getImg2());
        intent.putExtra("img3", store.getImg3());
        intent.putExtra("img4", store.getImg4());
        intent.putExtra("img5", store.getImg5());
        intent.putExtra("img6", store.getImg6());

        setResult(RESULT_OK, intent);
        finish();
    }

    public void onEventMainThread(MoimStorePickerCloseEvent e) {
        setResult(RESULT_CANCELED);
        finish();
    }

}
