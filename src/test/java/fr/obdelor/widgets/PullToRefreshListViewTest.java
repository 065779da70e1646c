/*
 * Checks both ways the pull-to-refresh list's header starts a refresh: a click on the header row,
 * and a drag downward that is released far enough below the touch point. The header text is
 * expected to go from "Tap to refresh…" through "Pull" and "Release" to "Loading…", and back to
 * "Tap" after onRefreshComplete. showList builds a fresh activity holding the list with 40 rows
 * and a listener that counts refreshes in mRefreshes, and it keeps the header's TextView. touch
 * sends one event at x = 100 and then gives the main looper 10 ms.
 */
package fr.obdelor.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {

    private PullToRefreshListView mList;
    private TextView mHeaderText;
    /**
     * Counts onRefresh calls, so each test can assert exactly one refresh per gesture and none
     * before release.
     */
    private int mRefreshes;

    @Test
    public void tapOnHeaderRefreshesUntilComplete() {
        showList();
        assertEquals("Tap to refresh…", mHeaderText.getText().toString());

        ((android.view.View) mHeaderText.getParent()).performClick();
        // The listener is expected to run during performClick itself, with no looper idling
        // needed.
        assertEquals(1, mRefreshes);
        assertEquals("Loading…", mHeaderText.getText().toString());

        mList.onRefreshComplete();
        assertEquals("Tap to refresh…", mHeaderText.getText().toString());
    }

    @Test
    public void pullingTheHeaderDownAndReleasingRefreshes() {
        showList();
        // The header row stays hidden above the first item until pulled.
        assertEquals(1, mList.getFirstVisiblePosition());

        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, 100);
        // Moving 30 px down from the down point is expected to bring header row 0 into view.
        touch(down, MotionEvent.ACTION_MOVE, 130);
        assertEquals(0, mList.getFirstVisiblePosition());
        assertEquals("Pull to refresh…", mHeaderText.getText().toString());
        // At 300, 200 px below the down point, the text is expected to switch to "Release".
        touch(down, MotionEvent.ACTION_MOVE, 300);
        assertEquals("Release to refresh…", mHeaderText.getText().toString());
        // No refresh starts while the finger is still down.
        assertEquals(0, mRefreshes);
        // Pulled further, the header's top padding grows under the finger; its text stays in sight.
        touch(down, MotionEvent.ACTION_MOVE, 400);
        Rect shown = new Rect();
        assertTrue(mHeaderText.getLocalVisibleRect(shown));
        // A visible rect as tall as the text view means none of it is clipped above the list's
        // top.
        assertEquals(mHeaderText.getHeight(), shown.height());

        touch(down, MotionEvent.ACTION_UP, 400);
        // The refresh is expected to fire on the up event of the drag.
        assertEquals(1, mRefreshes);
        assertEquals("Loading…", mHeaderText.getText().toString());

        mList.onRefreshComplete();
        // Runs the posted work that follows completion, after which the header should be hidden
        // again, with position 1 first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tap to refresh…", mHeaderText.getText().toString());
        assertEquals(1, mList.getFirstVisiblePosition());
    }

    /** The list as a screen shows it, with more rows than fit, and a listener counting refreshes. */
    private void showList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mList = new PullToRefreshListView(activity);
        List<String> rows = new ArrayList<>();
        // Forty rows are more than fit on screen, so the list can scroll with the header kept
        // above the first item.
        for (int i = 0; i < 40; i++) {
            rows.add("Row " + i);
        }
        mList.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        mList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mRefreshes++;
            }
        });
        activity.setContentView(mList);
        // Lets the first layout run, so positions and the header view exist before the tests read
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        mHeaderText = (TextView) mList.findViewById(R.id.text);
    }

    private void touch(long down, int action, int y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 100, y, 0);
        if (action == MotionEvent.ACTION_MOVE) {
            // A move carries the samples since the last one, which the header's padding follows.
            event.addBatch(SystemClock.uptimeMillis(), 100, y, 1, 1, 0);
        }
        mList.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
}
