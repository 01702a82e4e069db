/*
 * Sets the measured height from the measured width: square by default, 4:3 when square is off and
 * plaza is on, and otherwise the superclass's size. Drawing can clip the image to 6 dp rounded
 * corners and then strokes a 3 dp border, whose colour comes from the first flag set among
 * auction, friend and following. The setters relayout or redraw the view themselves; the public
 * flags don't, so callers must invalidate after changing them.
 */
package com.peldenor.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that is square by default (height = width). Plaza mode gives it a 4:3 box
 * instead, corner mode rounds its corners, and the public flags draw a coloured border: auction
 * (orange) over friend (green) over following (blue), the colours of the say borders.
 */
public class SquareImageView extends ImageView {

    private static final int COLOR_AUCTION = 0xFFFFA726;
    private static final int COLOR_FRIEND = 0xFF66BB6A;
    private static final int COLOR_FOLLOWING = 0xFF42A5F5;

    public boolean isFriend = false;
    public boolean isFollowing = false;
    public boolean isAuction = false;

    /**
     * Square takes priority over plaza, so plaza only applies after setSquare(false).
     */
    private boolean mSquare = true;
    private boolean mCorner = false;
    private boolean mPlaza = false;

    private final float mDensity;
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();

    public SquareImageView(Context context) {
        this(context, null);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mBorderPaint.setStyle(Paint.Style.STROKE);
        // 3 dp converted to px; at density 2 that is 6 px.
        mBorderPaint.setStrokeWidth(3 * mDensity);
    }

    public void setSquare(boolean square) {
        mSquare = square;
        requestLayout();
    }

    public void setCorner(boolean corner) {
        mCorner = corner;
        invalidate();
    }

    public void setPlaza(boolean plaza) {
        mPlaza = plaza;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures first, so the width follows the parent's spec; only the height
        // is replaced.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        if (mSquare) {
            setMeasuredDimension(width, width);
        } else if (mPlaza) {
            // For example, a width of 400 gives a height of 300.
            setMeasuredDimension(width, width * 3 / 4);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is 0 when corners are off, so the border is then a plain rectangle.
        float radius = mCorner ? 6 * mDensity : 0;
        mRect.set(0, 0, getWidth(), getHeight());
        if (mCorner) {
            mClipPath.reset();
            mClipPath.addRoundRect(mRect, radius, radius, Path.Direction.CW);
            // Saving and restoring around the clip limits it to the image, so the border drawn
            // afterwards is not clipped.
            canvas.save();
            canvas.clipPath(mClipPath);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }

        if (isAuction || isFriend || isFollowing) {
            mBorderPaint.setColor(isAuction ? COLOR_AUCTION : isFriend ? COLOR_FRIEND : COLOR_FOLLOWING);
            // A stroke is centred on its path, so insetting by half the stroke width keeps the
            // whole border inside the view; a 6 px stroke is inset by 3 px.
            float inset = mBorderPaint.getStrokeWidth() / 2;
            mRect.inset(inset, inset);
            canvas.drawRoundRect(mRect, radius, radius, mBorderPaint);
        }
    }
}
