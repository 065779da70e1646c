/*
 * Stand-in for com.shamanland.fab.ShowHideOnScroll (com.shamanland:fab), which no registry here
 * serves. Set as the touch listener of a scrolling view, it hides the given view while the content
 * is dragged towards its end (finger moving up) and shows it again when dragged back (finger
 * moving down). It never consumes the touch, so the scrolling view still scrolls.
 */
package com.shamanland.fab;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class ShowHideOnScroll implements View.OnTouchListener {

    private final View mView;
    private final int mTouchSlop;
    private float mLastY;

    public ShowHideOnScroll(View view) {
        mView = view;
        mTouchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = event.getY() - mLastY;
                if (deltaY < -mTouchSlop) {
                    mView.setVisibility(View.GONE);
                    mLastY = event.getY();
                } else if (deltaY > mTouchSlop) {
                    mView.setVisibility(View.VISIBLE);
                    mLastY = event.getY();
                }
                break;
        }
        return false;
    }
}
