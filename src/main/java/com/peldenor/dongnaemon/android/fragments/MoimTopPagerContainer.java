package com.peldenor.dongnaemon.android.fragments;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.peldenor.dongnaemon.android.R;

/**
 * Holds moim_view_pager and lets the pages beside the current one show past the pager's edges.
 * Touches on those edges are handed to the pager, so the whole strip swipes.
 */
public class MoimTopPagerContainer extends FrameLayout {

    private ViewPager mPager;
    private final Point mCenter = new Point();
    private final Point mInitialTouch = new Point();

    public MoimTopPagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPager = (ViewPager) findViewById(R.id.moim_view_pager);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCenter.set(w / 2, h / 2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The gesture is moved so that it starts at the pager's centre.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
            mInitialTouch.set((int) ev.getX(), (int) ev.getY());
        ev.offsetLocation(mCenter.x - mInitialTouch.x, mCenter.y - mInitialTouch.y);
        return mPager.dispatchTouchEvent(ev);
    }
}
