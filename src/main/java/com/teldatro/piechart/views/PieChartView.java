package com.teldatro.piechart.views;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.teldatro.piechart.adapter.PieChartAdapter;
import com.teldatro.piechart.extra.Dynamics;

/**
 * A pie chart the user can turn. A drag rotates it; on release the finger's speed goes to the
 * Dynamics, which turns the chart until it is at rest. Then the slice under the anchor is turned
 * so that its middle faces the anchor, and the listener hears its index.
 * Angles are in degrees, clockwise from 3 o'clock (screen coordinates).
 */
public class PieChartView extends View {

    public enum PieChartAnchor {
        BOTTOM(90);

        private final float mAngle;

        PieChartAnchor(float angle) {
            mAngle = angle;
        }
    }

    public interface OnPieChartChangeListener {
        void onSelectionChanged(int slice);
    }

    // Below this speed, in degrees per second, the chart is at rest.
    private static final float REST_VELOCITY = 5f;

    private final List<PieSliceDrawable> mSlices = new ArrayList<PieSliceDrawable>();
    private final PieInfoDrawable mInfoDrawable = new PieInfoDrawable();
    private Dynamics mDynamics;
    private PieChartAnchor mAnchor = PieChartAnchor.BOTTOM;
    private OnPieChartChangeListener mListener;
    private int mSelection = -1; // -1 when there is nothing to show
    private float mRotation; // how far the chart is turned clockwise
    private float mTouchAngle; // angle of the last touch point
    private VelocityTracker mVelocityTracker;

    private final Runnable mAnimator = new Runnable() {
        @Override
        public void run() {
            mDynamics.update(AnimationUtils.currentAnimationTimeMillis());
            mRotation = mDynamics.getPosition();
            if (mDynamics.isAtRest(REST_VELOCITY)) {
                snapToAnchor();
            } else {
                postOnAnimation(this);
            }
            invalidate();
        }
    };

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPieChartChangeListener(OnPieChartChangeListener listener) {
        mListener = listener;
    }

    public void setDynamics(Dynamics dynamics) {
        mDynamics = dynamics;
    }

    public void setSnapToAnchor(PieChartAnchor anchor) {
        mAnchor = anchor;
    }

    public void setAdapter(PieChartAdapter adapter) {
        removeCallbacks(mAnimator);
        mSlices.clear();
        float start = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A NaN fraction (all hits 0) fails the test and gives an empty slice.
            float sweep = adapter.getItem(i) > 0 ? adapter.getItem(i) * 360 : 0;
            mSlices.add(new PieSliceDrawable(adapter.getColor(i), start, sweep));
            start += sweep;
        }
        mRotation = 0;
        snapToAnchor();
        invalidate();
    }

    public PieSliceDrawable getSlice(int index) {
        return index >= 0 && index < mSlices.size() ? mSlices.get(index) : null;
    }

    public PieInfoDrawable getInfoDrawable() {
        return mInfoDrawable;
    }

    /** Stops the running animation, if any. */
    public void onPause() {
        removeCallbacks(mAnimator);
    }

    /** Goes on with an animation onPause stopped. */
    public void onResume() {
        if (mDynamics != null && !mDynamics.isAtRest(REST_VELOCITY)) {
            mDynamics.setState(mRotation, mDynamics.getVelocity(), AnimationUtils.currentAnimationTimeMillis());
            postOnAnimation(mAnimator);
        }
    }

    /**
     * Selects the slice under the anchor and turns its middle to face the anchor.
     */
    private void snapToAnchor() {
        // The anchor's angle in the chart's own frame, in [0, 360).
        float angle = ((mAnchor.mAngle - mRotation) % 360 + 360) % 360;
        mSelection = -1;
        // Starts ascend, so the last non-empty slice starting before the angle holds it.
        for (int i = 0; i < mSlices.size(); i++) {
            PieSliceDrawable slice = mSlices.get(i);
            if (slice.getSweepAngle() > 0 && slice.getStartAngle() <= angle) {
                mSelection = i;
            }
        }
        if (mSelection < 0) {
            return;
        }
        PieSliceDrawable slice = mSlices.get(mSelection);
        mRotation = (mAnchor.mAngle - slice.getStartAngle() - slice.getSweepAngle() / 2 + 360) % 360;
        if (mListener != null) {
            mListener.onSelectionChanged(mSelection);
        }
    }

    private float touchAngle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mSelection < 0 || mDynamics == null) {
            return false;
        }
        float angle = touchAngle(event);
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            removeCallbacks(mAnimator);
            mVelocityTracker = VelocityTracker.obtain();
            mVelocityTracker.addMovement(event);
            break;
        case MotionEvent.ACTION_MOVE:
            mVelocityTracker.addMovement(event);
            // The shorter way round, e.g. from 170 to -170 is +20.
            mRotation += ((angle - mTouchAngle) % 360 + 540) % 360 - 180;
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mVelocityTracker.addMovement(event);
            mVelocityTracker.computeCurrentVelocity(1000);
            // Angular speed of the finger around the centre: (r x v) / |r|^2, in radians per second.
            float x = event.getX() - getWidth() / 2f;
            float y = event.getY() - getHeight() / 2f;
            float cross = x * mVelocityTracker.getYVelocity() - y * mVelocityTracker.getXVelocity();
            float velocity = (float) Math.toDegrees(cross / Math.max(x * x + y * y, 1f));
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            mDynamics.setState(mRotation, velocity, AnimationUtils.currentAnimationTimeMillis());
            postOnAnimation(mAnimator);
            break;
        }
        mTouchAngle = angle;
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mSelection < 0) {
            return;
        }
        int x = getWidth() / 2;
        int y = getHeight() / 2;
        int radius = Math.min(x, y);
        canvas.save();
        canvas.rotate(mRotation, x, y);
        for (PieSliceDrawable slice : mSlices) {
            slice.setBounds(x - radius, y - radius, x + radius, y + radius);
            slice.draw(canvas);
        }
        canvas.restore();
        mInfoDrawable.setBounds(x - radius, y - radius, x + radius, y + radius);
        mInfoDrawable.draw(canvas);
    }
}
