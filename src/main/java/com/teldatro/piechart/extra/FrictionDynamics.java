/*
 * Moves the position by velocity over dt milliseconds, then scales velocity by the friction factor
 * once per update, whatever dt is.
 */
package com.teldatro.piechart.extra;

public class FrictionDynamics extends Dynamics {

    private float mFrictionFactor; // velocity's decay multiplier

    public FrictionDynamics(float frictionFactor) {
        mFrictionFactor = frictionFactor;
    }

    @Override
    protected void onUpdate(int dt) {
        mPosition += mVelocity * dt / 1000;
        mVelocity *= mFrictionFactor;
    }
}
