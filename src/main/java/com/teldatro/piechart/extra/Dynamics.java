package com.teldatro.piechart.extra;

/**
 * Moves a position by a velocity over time. Subclasses say how in onUpdate.
 * Position and velocity are in the caller's units, e.g. degrees and degrees per second.
 */
public abstract class Dynamics {

    protected float mPosition;
    protected float mVelocity;

    private long mLastTime; // time of the last update, in milliseconds

    public void setState(float position, float velocity, long now) {
        mPosition = position;
        mVelocity = velocity;
        mLastTime = now;
    }

    public void update(long now) {
        onUpdate((int) (now - mLastTime));
        mLastTime = now;
    }

    public float getPosition() {
        return mPosition;
    }

    public float getVelocity() {
        return mVelocity;
    }

    public boolean isAtRest(float velocityTolerance) {
        return Math.abs(mVelocity) < velocityTolerance;
    }

    /** dt is the time since the last update, in milliseconds. */
    protected abstract void onUpdate(int dt);
}
