package com.peldenor.dongnaemon.android.activity;

import android.content.Intent;
import android.os.Bundle;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.peldenor.dongnaemon.android.R;

/**
 * An activity with a sliding side menu.
 */
public class BaseSlidingFragmentActivity extends SlidingFragmentActivity {

    private final int mTitleRes;

    public BaseSlidingFragmentActivity(int titleRes) {
        mTitleRes = titleRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(mTitleRes);
    }

    /**
     * Starts for result with request code 500 and slides the new screen in from the right.
     */
    public void startActivityWithAnimation(Intent intent) {
        startActivityForResult(intent, 500);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
