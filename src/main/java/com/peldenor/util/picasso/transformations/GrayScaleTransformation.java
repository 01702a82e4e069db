/*
 * Picasso transformation that redraws the source bitmap through a zero-saturation colour filter
 * into a new bitmap and frees the source.
 */
package com.peldenor.util.picasso.transformations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

/**
 * Draws the image in shades of grey.
 */
public class GrayScaleTransformation implements Transformation {
    /**
     * Used only to build the cache key.
     */
    private final Picasso mPicasso;

    public GrayScaleTransformation(Picasso picasso) {
        mPicasso = picasso;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // ARGB_8888 keeps the source's alpha, and the size is unchanged.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 leaves only each pixel's grey level.
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        // The source is recycled because a new bitmap is returned in its place.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // The identity hash of the Picasso instance is in the key, so different instances do not
        // share cached results.
        return "grayscale(" + System.identityHashCode(mPicasso) + ")";
    }
}
