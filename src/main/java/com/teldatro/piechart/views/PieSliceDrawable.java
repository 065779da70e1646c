/*
 * Draws one filled wedge of the circle inscribed in its bounds, from a fixed start angle through a
 * fixed sweep, in a color given at construction. The getters let callers read the wedge's angles
 * and color back, for example to find which slice lies at a given angle.
 */
package com.teldatro.piechart.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * One slice of the pie: a wedge of the circle inscribed in the bounds. Angles are in degrees,
 * clockwise from 3 o'clock, as Canvas.drawArc takes them.
 */
public class PieSliceDrawable extends Drawable {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private float mStartAngle;
    private float mSweepAngle;

    public PieSliceDrawable(int color, float startAngle, float sweepAngle) {
        mPaint.setColor(color);
        mStartAngle = startAngle;
        mSweepAngle = sweepAngle;
    }

    public int getSliceColor() {
        return mPaint.getColor();
    }

    public float getStartAngle() {
        return mStartAngle;
    }

    public float getSweepAngle() {
        return mSweepAngle;
    }

    @Override
    public void draw(Canvas canvas) {
        // The oval is reused and refilled from the current bounds on every draw, so new bounds
        // take effect on the next draw without allocating.
        mOval.set(getBounds());
        // With useCenter true the arc is closed through the centre, which fills a pie wedge rather
        // than a bare arc.
        canvas.drawArc(mOval, mStartAngle, mSweepAngle, true, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
