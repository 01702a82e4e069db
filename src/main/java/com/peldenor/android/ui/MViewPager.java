/*
 * Gates touch handling behind a swipe flag: while the flag is false, the pager neither takes
 * touches from its pages nor handles drags itself.
 */
package com.peldenor.android.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off; pages then change only through setCurrentItem.
 */
public class MViewPager extends ViewPager {

    private boolean mSwipeable = true;

    public MViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeable(boolean swipeable) {
        mSwipeable = swipeable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuits, so the superclass never sees the event and never starts a drag while
        // swiping is off.
        return mSwipeable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false leaves the event unconsumed.
        return mSwipeable && super.onTouchEvent(ev);
    }
}
