package fr.obdelor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SoftKeyboardLayout extends LinearLayout {

    /**
     * Default constructor from code
     */
    public SoftKeyboardLayout(final Context context) {
        this(context, null);
    }

    /**
     * Default constructor from xml
     */
    public SoftKeyboardLayout(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /*---------*
     * Members *
     *-------------------------------------------------------------------------------------------*/

    private SoftKeyboardListener mListener;

    @Override
    protected void onMeasure(final int widthMeasuredSpec, final int heightMeasuredSpec) {

        // Compares the incoming height with the last laid-out height. Going from 1800 to 1100
        // reports a 700 px keyboard, growing reports it hidden, and an equal height reports
        // nothing.
        final int futureHeight = MeasureSpec.getSize(heightMeasuredSpec);
        final int heightBefore = getHeight();

        if (heightBefore > futureHeight) {
            if (mListener != null) {
                mListener.onKeyboardShown(heightBefore - futureHeight);
            }
        } else if (heightBefore < futureHeight) {
            if (mListener != null) {
                mListener.onKeyboardHidden();
            }
        }

        // Listeners run before measuring, while getHeight still holds the previous layout's value.
        // On the first pass that value is 0, so any positive height reports the keyboard as
        // hidden.
        super.onMeasure(widthMeasuredSpec, heightMeasuredSpec);
    }

    /*----------------------*
     * Getters and setters *
     *-------------------------------------------------------------------------------------------*/

    /**
     * Sets the soft keyboard listener.
     *
     * @param listener the listener
     */
    public void setListener(final SoftKeyboardListener listener) {
        mListener = listener;
    }

    /*--------------*
     * Nested types *
     *-------------------------------------------------------------------------------------------*/

    /**
     * Listener for handling soft keyboard visibility.
     */
    public interface SoftKeyboardListener {

        /**
         * Called when the soft keyboard is displayed.
         *
         * @param keyboardHeight    the height of the soft keyboard
         */
        void onKeyboardShown(int keyboardHeight);

        /**
         * Called when the soft keyboard is hidden.
         */
        void onKeyboardHidden();
    }
}
