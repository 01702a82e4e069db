/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which is not on
 * Maven Central. Only the members the app calls: a menu view that lies under the content view
 * and shows when the content slides aside.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;

    public SlidingMenu(Context context) {
        super(context);
        mBehind = new FrameLayout(context);
        mBehind.setVisibility(View.INVISIBLE);
        mAbove = new FrameLayout(context);
        addView(mBehind, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mAbove, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setContent(int layoutResId) {
        mAbove.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, mAbove);
    }

    public void setMenu(int layoutResId) {
        mBehind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, mBehind);
    }

    /**
     * This stand-in has no swipe gestures, which is TOUCHMODE_NONE, the only mode the app sets.
     */
    public void setTouchModeAbove(int mode) {
    }

    public boolean isMenuShowing() {
        return mBehind.getVisibility() == View.VISIBLE;
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    /**
     * Slides the content right by the menu's width, so the menu shows at the left.
     */
    public void showMenu() {
        mBehind.setVisibility(View.VISIBLE);
        mAbove.setTranslationX(mBehind.getMeasuredWidth());
    }

    public void showContent() {
        showContent(true);
    }

    /**
     * The content moves back at once; this stand-in does not animate.
     */
    public void showContent(boolean animate) {
        mAbove.setTranslationX(0);
        mBehind.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The menu takes four fifths of the width; the rest of the content stays in sight.
        mBehind.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() * 4 / 5, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        if (isMenuShowing()) {
            mAbove.setTranslationX(mBehind.getMeasuredWidth());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the menu shows, a touch on the strip of content only closes the menu.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && isMenuShowing()
                && ev.getX() >= mAbove.getTranslationX()) {
            showContent();
            return true;
        }
        return false;
    }
}
