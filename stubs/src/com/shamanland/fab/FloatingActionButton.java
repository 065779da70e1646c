/*
 * Stand-in for com.shamanland.fab.FloatingActionButton (com.shamanland:fab), which no registry
 * here serves: a plain image button that can be inflated from a layout.
 */
package com.shamanland.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
