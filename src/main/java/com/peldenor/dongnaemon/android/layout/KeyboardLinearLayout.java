package com.peldenor.dongnaemon.android.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells when the soft keyboard opens or closes: the window shrinks the
 * layout's height when the keyboard shows and gives it back when the keyboard hides.
 */
public class KeyboardLinearLayout extends LinearLayout {

    public interface OnSoftKeyboardListener {
        void onShown();

        void onHidden();
    }

    private OnSoftKeyboardListener mListener;

    public KeyboardLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSoftKeyboardListener(OnSoftKeyboardListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only height changes at the same width count; a rotation changes both.
        if (mListener == null || oldh == 0 || w != oldw)
            return;
        if (h < oldh) {
            mListener.onShown();
        } else if (h > oldh) {
            mListener.onHidden();
        }
    }
}
