/*
 * Drives the sample reorder-list screen with synthetic touches. While reordering is off, a drag
 * held at 7/8 of the list's width leaves the order alone and the row handles stay hidden. Once the
 * check box turns reordering on, the handles show. A drag at mid-width still changes nothing, but
 * the same drag at 7/8 moves Item 1 to index 4. The helpers share mList: drag sends down, two
 * moves and up at a fixed x, touch gives the main looper 10 ms after each event, and rows reads
 * the texts of the laid-out rows.
 */
package fr.obdelor.samples.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lanranor.android.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReorderListViewActivityTest {

    private ListView mList;

    @Test
    public void checkBoxTurnsOnReorderingAndADragOnTheRightMovesTheItem() {
        // The activity is named by class string, so the assertion fails with a clear message if
        // the manifest has no entry for it.
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(),
                "fr.obdelor.samples.activities.ReorderListViewActivity");
        assertNotNull("no manifest entry", RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        // On a device the window gets its focus after the first layout; Robolectric's setup gives none.
        ReorderListViewActivity activity = Robolectric.buildActivity(ReorderListViewActivity.class, intent).setup()
                .windowFocusChanged(true).get();
        mList = activity.getListView();
        List<String> items = Arrays.asList("Item 0", "Item 1", "Item 2", "Item 3", "Item 4", "Item 5", "Item 6");

        // Out of reorder mode a drag only scrolls, and the handles are hidden.
        drag(1, 4, 7 / 8f);
        assertEquals(items, rows());
        assertEquals(View.GONE, mList.getChildAt(1).findViewById(R.id.icon).getVisibility());

        ((CheckBox) activity.findViewById(R.id.check_box)).performClick();
        // Runs the work posted by the click, so the rows are rebound with their handles before
        // visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, mList.getChildAt(1).findViewById(R.id.icon).getVisibility());
        // A drag in the middle of the row is expected to leave the order unchanged; only the drag
        // near the right edge below moves the row.
        drag(1, 4, 1 / 2f);
        assertEquals(items, rows());
        drag(1, 4, 7 / 8f);
        // Item 1 dropped on Item 4's centre lands at index 4, and Items 2 to 4 each shift up by
        // one.
        assertEquals(Arrays.asList("Item 0", "Item 2", "Item 3", "Item 4", "Item 1", "Item 5", "Item 6"), rows());
    }

    /** Drags a row onto another, holding it at the given fraction of the list's width. */
    private void drag(int from, int to, float across) {
        // The same x is used for every event, so the gesture is purely vertical. For example, on a
        // 480 px wide list, 7/8 gives x = 420.
        float x = mList.getWidth() * across;
        long down = SystemClock.uptimeMillis();
        // All four events carry the same down time, which marks them as one gesture.
        touch(down, MotionEvent.ACTION_DOWN, x, centre(from));
        // A move to the halfway point comes first, so the list sees movement before the finger
        // reaches the target row.
        touch(down, MotionEvent.ACTION_MOVE, x, (centre(from) + centre(to)) / 2);
        touch(down, MotionEvent.ACTION_MOVE, x, centre(to));
        touch(down, MotionEvent.ACTION_UP, x, centre(to));
    }

    private float centre(int position) {
        // getChildAt takes an index among the laid-out children, not an adapter position, hence
        // the subtraction; a row that is not laid out gives null here.
        View row = mList.getChildAt(position - mList.getFirstVisiblePosition());
        return (row.getTop() + row.getBottom()) / 2f;
    }

    private void touch(long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        mList.dispatchTouchEvent(event);
        // Dispatch is synchronous, so the event can go back to the pool right after it.
        event.recycle();
        // idleFor advances the looper clock by 10 ms and runs whatever became due, so delayed
        // handlers run between events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Only laid-out children are read, so the assertions expect all seven items to fit on
        // screen.
        for (int i = 0; i < mList.getChildCount(); i++) {
            rows.add(((TextView) mList.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return rows;
    }
}
