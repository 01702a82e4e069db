/*
 * Shrinks the text one pixel at a time, from the size the view had when it was built down to a
 * floor, until the whole string fits the width inside the compound padding. fitText runs when the
 * text changes, when the width changes and when the floor is set. Each run starts again from the
 * largest size, so text that gets shorter grows back.
 */
package com.peldenor.android.ui;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line TextView that shrinks its text, down to a minimum size, until it fits its width.
 */
public class AutoResizeTextView extends TextView {

    /**
     * This is the layout's text size in px, read at construction, and every fit starts from it.
     */
    private final float mMaxTextSize;
    /**
     * It starts equal to the maximum, so the text never shrinks until setMinTextSize is called.
     */
    private float mMinTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
        mMinTextSize = mMaxTextSize;
    }

    /**
     * Smallest text size, in sp.
     */
    public void setMinTextSize(float minTextSize) {
        // Converted from sp to px because fitText compares it with px sizes; for example, 12 sp at
        // a scaled density of 2 becomes 24 px.
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, minTextSize,
                getResources().getDisplayMetrics());
        fitText(getWidth());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw)
            fitText(w);
    }

    private void fitText(int width) {
        // Before the first layout the width is 0, so the fit waits for onSizeChanged.
        int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (available <= 0)
            return;

        String text = getText().toString();
        // A copy, so the trial sizes never touch the view's own paint.
        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        paint.setTextSize(size);
        // One pixel at a time, from the layout's size down to the minimum.
        while (size > mMinTextSize && paint.measureText(text) > available) {
            // Clamped so the last step lands exactly on the floor: with a max of 30 px and a min
            // of 24.5 px the sizes run 30, 29 … 25, 24.5, and the loop stops there even if the
            // text is still too wide.
            size = Math.max(mMinTextSize, size - 1);
            paint.setTextSize(size);
        }
        if (size != getTextSize())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
