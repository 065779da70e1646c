package fr.obdelor.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {

    @Test
    public void tapOnHeaderRefreshesUntilComplete() {
        PullToRefreshListView list = new PullToRefreshListView(RuntimeEnvironment.getApplication());
        final boolean[] refreshed = {false};
        list.setOnRefreshListener(() -> refreshed[0] = true);
        View header = list.findViewById(R.id.text).getRootView();
        TextView text = (TextView) list.findViewById(R.id.text);
        assertEquals("Tap to refresh…", text.getText().toString());

        header.performClick();
        assertTrue(refreshed[0]);
        assertEquals("Loading…", text.getText().toString());

        list.onRefreshComplete();
        assertEquals("Tap to refresh…", text.getText().toString());
    }
}
