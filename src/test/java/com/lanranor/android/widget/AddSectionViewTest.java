/*
 * Lays out AddSectionView at a 411dp-wide configuration with native graphics, so labels are
 * measured with real fonts. It checks that every button label in the view's first child fits on
 * one line. The test runs under its own RobolectricTestRunner rather than AppTestCase.
 */
package com.lanranor.android.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Apart from the server-backed tests: real fonts need a sandbox of their own. */
@RunWith(RobolectricTestRunner.class)
public class AddSectionViewTest {

    @Test
    @Config(qualifiers = "w411dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void labelsFitOnOneLineOnANarrowPhone() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AddSectionView view = new AddSectionView(activity);
        activity.setContentView(view);
        // Runs the pending main-looper work so layout is done before line counts are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The first child of the view is taken to be the row holding the add-section buttons.
        ViewGroup buttons = (ViewGroup) view.getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            assertEquals(1, ((TextView) buttons.getChildAt(i)).getLineCount());
        }
    }
}
