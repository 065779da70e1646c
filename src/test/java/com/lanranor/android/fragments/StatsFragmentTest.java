package com.lanranor.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanranor.android.AppTestCase;
import com.lanranor.android.OBActivity;
import com.lanranor.android.R;
import com.lanranor.android.activities.SplashscreenActivity;

import java.time.LocalDate;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StatsFragmentTest extends AppTestCase {

    private OBActivity mActivity;
    private StatsFragment mStats;

    @Test
    public void openingStatsChartsTheMonthsDailyVisits() throws Exception {
        openStats();
        final WebView web = (WebView) mStats.getView().findViewById(R.id.metrics_web_view);
        waitFor("chart", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        TextView total = (TextView) mStats.getView().findViewById(R.id.metrics_label);
        // Today alice.localhost has visitors v1, v2, v4 and v5 with 3 + 2 + 1 + 2 hits.
        assertEquals("4", todaysValue(web));
        assertEquals(sum(web) + " unique visits", total.getText().toString());

        mStats.getView().findViewById(R.id.metrics_views).performClick();
        assertEquals("8", todaysValue(web));
        assertEquals(sum(web) + " page views", total.getText().toString());
    }

    private void openStats() throws Exception {
        storeSession("alice");
        final SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        waitFor("main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        mActivity = startNext(splash, OBActivity.class);
        ListView drawer = (ListView) mActivity.findViewById(R.id.navigation_drawer).findViewById(android.R.id.list);
        // Drawer item 3, after the blog row and the blog section header.
        drawer.performItemClick(null, 2 + 3, 2 + 3);
        idle();
        mStats = (StatsFragment) mActivity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** The chart's data points, as the page hands them to Morris. */
    private static JSONArray chartData(WebView web) {
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        int start = html.indexOf("new Morris.Line(") + "new Morris.Line(".length();
        JSONObject options = (JSONObject) JSONValue.parse(html.substring(start, html.indexOf(");}", start)));
        return (JSONArray) options.get("data");
    }

    private static String todaysValue(WebView web) {
        for (Object point : chartData(web)) {
            if (LocalDate.now().toString().equals(((Map<?, ?>) point).get("day"))) {
                return (String) ((Map<?, ?>) point).get("value");
            }
        }
        return null;
    }

    private static int sum(WebView web) {
        int sum = 0;
        for (Object point : chartData(web)) {
            sum += Integer.parseInt((String) ((Map<?, ?>) point).get("value"));
        }
        assertTrue(sum > 0);
        return sum;
    }
}
