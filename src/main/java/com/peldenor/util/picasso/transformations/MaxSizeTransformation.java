/*
 * Picasso transformation that shrinks a bitmap, keeping its aspect ratio, whenever its longer side
 * is larger than the limit. Smaller images pass through untouched.
 */
package com.peldenor.util.picasso.transformations;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Scales the image down so that its longer side is at most maxSize px.
 */
public class MaxSizeTransformation implements Transformation {
    private final int mMaxSize;

    public MaxSizeTransformation(int maxSize) {
        mMaxSize = maxSize;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int longer = Math.max(source.getWidth(), source.getHeight());
        if (longer <= mMaxSize) {
            // The same bitmap is returned, so it must not be recycled.
            return source;
        }
        // Worked example: 2000x1000 with maxSize 500 gives a scale of 0.25, so the result is
        // 500x250.
        float scale = (float) mMaxSize / longer;
        Bitmap result = Bitmap.createScaledBitmap(source,
                Math.max(1, Math.round(source.getWidth() * scale)),
                Math.max(1, Math.round(source.getHeight() * scale)), true);
        // createScaledBitmap may return the source itself, so it is recycled only when a new
        // bitmap came back.
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "maxsize(" + mMaxSize + ")";
    }
}
