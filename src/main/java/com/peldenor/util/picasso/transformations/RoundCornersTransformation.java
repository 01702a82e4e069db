/*
 * Picasso transformation that paints the source, through a bitmap shader, into a same-sized round
 * rectangle on a new transparent bitmap. Pixels outside the corners stay clear, and the source is
 * freed.
 */
package com.peldenor.util.picasso.transformations;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Rounds the corners of the image with the given radius in px.
 */
public class RoundCornersTransformation implements Transformation {
    private final int mRadius;

    public RoundCornersTransformation(int radius) {
        mRadius = radius;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader makes the round-rect fill use the source's pixels. CLAMP only matters outside
        // the bitmap's edges.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The same radius is used for the x and y corner curves.
        new Canvas(result).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), mRadius, mRadius, paint);
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // The radius is in the key, so each radius is cached separately.
        return "roundcorners(" + mRadius + ")";
    }
}
