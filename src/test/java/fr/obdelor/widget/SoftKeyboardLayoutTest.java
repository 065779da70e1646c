/*
 * Inflates the text section editor's layout and simulates a soft keyboard by laying out the root
 * at 800 px high, then 500, then 800 again. The root's listener is expected to report a hidden, a
 * shown carrying the 300 px difference, and a hidden again. A selection on the SelectableEditText
 * is then expected to be reported with its text. Every event goes into one list, so their order is
 * checked as well.
 */
package fr.obdelor.widget;

import static org.junit.Assert.assertEquals;

import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;

import com.lanranor.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardLayoutTest {

    /**
     * Keyboard and selection callbacks append to this one list, so the final assertion also checks
     * their order.
     */
    private final List<String> mEvents = new ArrayList<>();

    @Test
    public void textEditorLayoutReportsTheKeyboardAndTheSelection() {
        // The text section editor's layout, with listeners set as the editor sets them.
        SoftKeyboardLayout root = (SoftKeyboardLayout) LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.edit_section_text_fragment, null);
        root.setListener(new SoftKeyboardLayout.SoftKeyboardListener() {
            @Override
            public void onKeyboardShown(int keyboardHeight) {
                mEvents.add("shown " + keyboardHeight);
            }

            @Override
            public void onKeyboardHidden() {
                mEvents.add("hidden");
            }
        });
        SelectableEditText text = (SelectableEditText) root.findViewById(R.id.text);
        text.setText("Hello garden");
        text.setListener(new SelectableEditText.SelectionChangedListener() {
            @Override
            public void onSelectionChanged(Editable editable, int start, int end) {
                mEvents.add("selected " + editable.subSequence(start, end));
            }
        });

        // The first layout, at full height, is expected to report "hidden".
        layout(root, 800);
        layout(root, 500); // the keyboard opens: the window shrinks
        // A repeat layout at the same height is expected to add no event, hence a single "shown
        // 300".
        layout(root, 500);
        layout(root, 800); // and closes
        // Characters 6 to 12 of "Hello garden" are "garden".
        text.setSelection(6, 12);

        assertEquals(List.of("hidden", "shown 300", "hidden", "selected garden"), mEvents);
    }

    private static void layout(View root, int height) {
        // The width is fixed at 480 for every pass, so only the height changes between layouts.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, height);
    }
}
