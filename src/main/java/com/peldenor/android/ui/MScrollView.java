package com.peldenor.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports scrolling and tells whether it is at its top or bottom.
 */
public class MScrollView extends ScrollView {

    public interface OnScrollListener {
        void onScrollChanged(MScrollView v, int x, int y, int oldx, int oldy);
    }

    private OnScrollListener mListener;

    public MScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mListener = listener;
    }

    /**
     * The largest scroll position: content height minus the visible height, at least 0.
     */
    public int getScrollHeight() {
        if (getChildCount() == 0)
            return 0;
        return Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    public boolean isTop() {
        return getScrollY() <= 0;
    }

    public boolean isBottom() {
        return getScrollY() >= getScrollHeight();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null)
            mListener.onScrollChanged(this, l, t, oldl, oldt);
    }
}
