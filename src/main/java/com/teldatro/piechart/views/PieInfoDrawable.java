/*
 * Draws the centre of a pie chart: a white disc sized from the bounds, with three centred text
 * lines stacked over its middle, each with its own size, color and weight. The setters only store
 * values, which the next draw uses. A single text paint is reset before each line, so within draw
 * every line's size, color and typeface must be set before its drawText.
 */
package com.teldatro.piechart.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * The centre of the pie: a disc with a title, an amount (in the slice's color) and a subtitle.
 */
public class PieInfoDrawable extends Drawable {

    /**
     * For example, bounds 400 wide and 300 high give a pie radius of 150 and a disc radius of 90.
     */
    private static final float DISC_RATIO = 0.6f; // disc radius over the pie radius

    private final Paint mDiscPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mTitle = "";
    private String mAmount = "";
    private String mSubTitle = "";
    private int mAmountColor = Color.BLACK;

    public PieInfoDrawable() {
        mDiscPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setAmount(String amount) {
        mAmount = amount;
    }

    public void setAmountColor(int color) {
        mAmountColor = color;
    }

    public void setSubTitle(String subTitle) {
        mSubTitle = subTitle;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        float x = bounds.exactCenterX();
        float y = bounds.exactCenterY();
        canvas.drawCircle(x, y, radius * DISC_RATIO, mDiscPaint);

        mTextPaint.setTypeface(Typeface.DEFAULT);
        // Text scales with the radius: at radius 150 the title and subtitle are 18.75 and the
        // amount 37.5.
        mTextPaint.setTextSize(radius / 8);
        mTextPaint.setColor(Color.DKGRAY);
        // The y given to drawText is the baseline, so the title sits 0.2 radius above the centre,
        // the amount just below it and the subtitle 0.3 below.
        canvas.drawText(mTitle, x, y - radius * 0.2f, mTextPaint);
        mTextPaint.setTextSize(radius / 4);
        mTextPaint.setColor(mAmountColor);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText(mAmount, x, y + radius * 0.08f, mTextPaint);
        mTextPaint.setTextSize(radius / 8);
        mTextPaint.setColor(Color.GRAY);
        mTextPaint.setTypeface(Typeface.DEFAULT);
        canvas.drawText(mSubTitle, x, y + radius * 0.3f, mTextPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and color filter reach only the disc paint, not the text paint.
        mDiscPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mDiscPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
