/*
 * Checks the stats screen reached from the main screen's drawer: the chart of daily visits, the
 * tops of pages and referrers, the social pie and the month picker, each against the records the
 * test server holds. openStats must run first; it keeps the controller, activity and StatsFragment
 * that view() and the tab and month helpers read. Expected values come from ranking(), which sums
 * the server's visits of the seeded blog per key, and from chartValues(), which pulls the JSON
 * points out of the page loaded into the WebView. Steps that load data end in waitForLoad, which
 * waits for the progress view to hide.
 */
package com.lanranor.android.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanranor.android.AppTestCase;
import com.lanranor.android.OBActivity;
import com.lanranor.android.R;
import com.lanranor.android.widget.MonthYearPickerDialog;
import com.lanranor.stubs.server.Records.Visit;
import com.teldatro.piechart.views.PieChartView;
import com.teldatro.piechart.views.PieSliceDrawable;

import java.lang.reflect.Method;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Month;
import java.time.Year;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class StatsFragmentTest extends AppTestCase {

    private ActivityController<OBActivity> mController;
    private OBActivity mActivity;
    private StatsFragment mStats;

    @Test
    public void openingStatsChartsTheMonthsDailyVisits() throws Exception {
        openStats();
        WebView web = (WebView) view(R.id.metrics_web_view);
        TextView total = (TextView) view(R.id.metrics_label);
        // One chart point per day of the current month, for example 30 points in April.
        assertEquals(YearMonth.now().lengthOfMonth(), chartValues(web).size());
        // Today alice.localhost has visitors v1, v2, v4 and v5 with 3 + 2 + 1 + 2 hits.
        assertEquals("4", chartValues(web).get(LocalDate.now().toString()));
        // The label's total must equal the sum of the plotted points, here counted in unique
        // visits.
        assertEquals(sum(web) + " unique visits", total.getText().toString());

        // Switching to page views replots the day with hits instead of visitors: 3 + 2 + 1 + 2
        // gives 8.
        view(R.id.metrics_views).performClick();
        assertEquals("8", chartValues(web).get(LocalDate.now().toString()));
        assertEquals(sum(web) + " page views", total.getText().toString());
    }

    @Test
    public void pickingAnotherMonthReloadsItsTopsAndStats() throws Exception {
        openStats();
        // Tab 1 holds the pages list.
        ListView pages = (ListView) showTab(1, R.id.list_pages);
        YearMonth last = YearMonth.now().minusMonths(1);
        // The month before last is picked first so that the second pick changes the month again,
        // and the rows then checked come from the reload for last month.
        pickMonth(last.minusMonths(1));
        pickMonth(last);
        assertEquals(expectedRows(last, "pages"), rows(pages));
        // The label is "Month", six spaces, the full month name in the default locale, and the
        // year.
        assertEquals("Month      " + last.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault()) + " " + last.getYear(),
                ((TextView) view(R.id.month_text)).getText().toString());

        WebView web = (WebView) showTab(0, R.id.metrics_web_view);
        Map<String, String> values = chartValues(web);
        assertEquals(last.lengthOfMonth(), values.size());
        // The chart's keys are ISO days, so the month's first day must be among them.
        assertTrue(values.containsKey(last.atDay(1).toString()));
    }

    @Test
    public void topsRankPagesAndReferrersAndOfferToOpenOrCopyOne() throws Exception {
        openStats();
        YearMonth month = YearMonth.now();
        ListView pages = (ListView) showTab(1, R.id.list_pages);
        assertEquals(expectedRows(month, "pages"), rows(pages));
        // Row 0 is the top page; opening it starts a view intent on that page's address.
        tapRow(pages, 0, "Open in browser");
        Intent browser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(ranking(month, "pages").get(0).getKey(), browser.getDataString());

        // Tab 2 lists referrers; copying row 1 puts the second-ranked referrer on the clipboard.
        ListView referrers = (ListView) showTab(2, R.id.list_sources);
        assertEquals(expectedRows(month, "referers"), rows(referrers));
        tapRow(referrers, 1, "Copy address");
        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(ranking(month, "referers").get(1).getKey(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void socialPieTurnsWhenFlungAndSnapsASliceToTheBottom() throws Exception {
        openStats();
        // Tab 3 holds the social pie.
        PieChartView pie = (PieChartView) showTab(3, R.id.stats_social_pie_chart);
        // Last month has every seeded source, whatever today's date.
        YearMonth last = YearMonth.now().minusMonths(1);
        pickMonth(last);
        List<Map.Entry<String, Integer>> social = ranking(last, "social");
        // Slices are numbered from 0, so a slice at the last ranking index and none after it means
        // one slice per social source.
        assertNotNull(pie.getSlice(social.size() - 1));
        assertNull(pie.getSlice(social.size()));
        // Index 0 of centre() is the first text drawn, the title of the slice shown.
        String before = centre(pie).get(0);

        fling(pie);
        List<String> centre = centre(pie);
        // The fling must have brought another slice to the centre text.
        assertNotEquals(before, centre.get(0));
        int index = 0;
        // Finds which ranked source the new title names; the loop relies on the title being one of
        // them.
        while (!social.get(index).getKey().equals(centre.get(0))) {
            index++;
        }
        // The amount under the title is that source's hits followed by " VU".
        assertEquals(social.get(index).getValue() + " VU", centre.get(1));
        PieSliceDrawable slice = pie.getSlice(index);
        // The chart's rotation plus the slice's start and half its sweep gives the slice's middle
        // on screen; the double modulo folds it into 0 to 360, so -270 becomes 90. Canvas angles
        // grow clockwise from the right, so 90 is straight down.
        float middle = Float.parseFloat(centre.get(3)) + slice.getStartAngle() + slice.getSweepAngle() / 2;
        assertEquals(90f, (middle % 360 + 360) % 360, 0.01f);
    }

    @Test
    public void monthWithoutVisitsShowsTheEmptyViews() throws Exception {
        openStats();
        showTab(3, R.id.stats_social_pie_chart);
        // Three months back the server holds no visits, so each tab should show its empty view.
        pickMonth(YearMonth.now().minusMonths(3));
        assertEquals(View.VISIBLE, view(R.id.social_no_data).getVisibility());
        showTab(1, R.id.list_pages);
        assertEquals(View.VISIBLE, view(R.id.pages_no_data).getVisibility());
        showTab(2, R.id.list_sources);
        assertEquals(View.VISIBLE, view(R.id.sources_no_data).getVisibility());
        showTab(0, R.id.metrics_web_view);
        // The label still states a total when there is nothing to plot.
        assertEquals("0 unique visits", ((TextView) view(R.id.metrics_label)).getText().toString());
    }

    @Test
    public void linkDialogOpenWhileTheScreenIsRecreatedOpensTheLinkFromTheNewOne() throws Exception {
        openStats();
        ListView pages = (ListView) showTab(1, R.id.list_pages);
        // performItemClick needs a row view, so one is built from the adapter for position 0.
        pages.performItemClick(pages.getAdapter().getView(0, null, pages), 0, 0);
        idle();
        // The context menu is open during recreate(); it is looked up in the new activity, and its
        // "open" item must start the browser from that activity.
        mController.recreate();
        DialogFragment dialog = (DialogFragment) mController.get().getFragmentManager().findFragmentByTag("context_menu_dialog");
        shadowOf((AlertDialog) dialog.getDialog()).clickOnItem(0);
        idle();
        Intent browser = shadowOf(mController.get()).getNextStartedActivity();
        assertEquals(ranking(YearMonth.now(), "pages").get(0).getKey(), browser.getDataString());
    }

    @Test
    public void monthPickerEndsAtDecemberAndDescribesItselfToAccessibility() throws Exception {
        openStats();
        view(R.id.month_text).performClick();
        idle();
        MonthYearPickerDialog dialog = (MonthYearPickerDialog) ShadowDialog.getLatestDialog();
        // The date picker must report itself enabled and with screen bounds that are not empty.
        AccessibilityNodeInfo info = dialog.getDatePicker().createAccessibilityNodeInfo();
        Rect bounds = new Rect();
        info.getBoundsInScreen(bounds);
        assertTrue(info.isEnabled());
        assertFalse(bounds.isEmpty());

        // The month wheel scrolled to its last entry.
        NumberPicker months = (NumberPicker) dialog.getDatePicker().findViewById(R.id.month);
        // setValueInternal is reached through reflection because it is not public; it moves the
        // month wheel to its highest value with true as its flag.
        Method scrolledTo = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        scrolledTo.setAccessible(true);
        scrolledTo.invoke(months, months.getMaxValue(), true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForLoad();
        // The month's wheel ends at December, so the label shows December of the current year.
        assertEquals("Month      " + Month.DECEMBER.getDisplayName(TextStyle.FULL, Locale.getDefault()) + " " + Year.now(),
                ((TextView) view(R.id.month_text)).getText().toString());
    }

    /**
     * Drawer position 3 opens the stats screen, whose fragment sits in the container.
     */
    private void openStats() throws Exception {
        mController = startMainScreen();
        mActivity = mController.get();
        ListView drawer = (ListView) mActivity.findViewById(R.id.navigation_drawer).findViewById(android.R.id.list);
        drawer.performItemClick(null, 3, 3);
        idle();
        mStats = (StatsFragment) mActivity.getFragmentManager().findFragmentById(R.id.container);
        waitForLoad();
    }

    /**
     * mStats is set only by openStats, so view() reads the fragment of that opening.
     */
    private View view(int id) {
        return mStats.getView().findViewById(id);
    }

    private void waitForLoad() throws Exception {
        // Loading is over once stats_progress is no longer visible.
        waitFor("stats", () -> view(R.id.stats_progress).getVisibility() != View.VISIBLE);
    }

    /** Shows the tab as tapping it does (Robolectric's TabHost draws no tab indicators) and waits for what it loads. */
    private View showTab(int index, int viewId) throws Exception {
        ((TabHost) view(android.R.id.tabhost)).setCurrentTab(index);
        // Each tab may load on first show, so the wait comes before its view is read.
        waitForLoad();
        return view(viewId);
    }

    private void pickMonth(YearMonth month) throws Exception {
        view(R.id.month_text).performClick();
        MonthYearPickerDialog dialog = (MonthYearPickerDialog) ShadowDialog.getLatestDialog();
        // Its wheels show on every opening, not only the first.
        assertTrue(dialog.getDatePicker().isShown());
        // updateDate takes a zero-based month, so March, value 3, is passed as 2.
        dialog.getDatePicker().updateDate(month.getYear(), month.getMonthValue() - 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForLoad();
    }

    private void tapRow(ListView list, int position, String action) {
        // The position serves as both position and id of the click.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Every row offers the same two actions in this order, so index 0 opens and index 1
        // copies.
        assertArrayEquals(new CharSequence[] {"Open in browser", "Copy address"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(action.equals("Open in browser") ? 0 : 1);
        idle();
    }

    /** Rows as the list shows them: rank and address, then hits. */
    private static List<String> rows(ListView list) {
        // Each row is built fresh from the adapter, so rows off screen are read too.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.stats_list_item_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.stats_list_item_description)).getText());
        }
        return rows;
    }

    /**
     * Builds the rows the list should show for the month: rank, a period, three spaces, the
     * address, then hits. Addresses longer than 40 characters keep their first 40 and gain "...",
     * so a 50-character address shows 40 plus the dots.
     */
    private List<String> expectedRows(YearMonth month, String kind) {
        List<String> rows = new ArrayList<>();
        for (Map.Entry<String, Integer> top : ranking(month, kind)) {
            String url = top.getKey().length() <= 40 ? top.getKey() : top.getKey().substring(0, 40) + "...";
            rows.add((rows.size() + 1) + ".   " + url + " | " + top.getValue() + " VU");
        }
        // At least two rows are required, so the ranking order is really exercised.
        assertTrue(month + " " + kind, rows.size() > 1);
        return rows;
    }

    /** Hits of alice.localhost's pages, referrers or social sources in the month, as the server holds them, most first. */
    private List<Map.Entry<String, Integer>> ranking(YearMonth month, String kind) {
        // Visits of other blogs are left out by comparing against this blog's id.
        long blog = mServer.getBlog("alice.localhost").mId;
        Map<String, Integer> hits = new TreeMap<>();
        for (Visit visit : mServer.getVisits()) {
            // Page keys get the blog's address prefixed, as the list shows full page addresses;
            // visits with no referrer or social source give a null key and are skipped.
            String key = kind.equals("pages") ? "http://alice.localhost" + visit.mPage
                    : kind.equals("referers") ? visit.mReferer : visit.mSocial;
            if (visit.mBlogId == blog && key != null && YearMonth.from(visit.mDay).equals(month)) {
                // merge adds up hits per key: visits of 3 and 2 hits to one page give 5.
                hits.merge(key, visit.mHits, Integer::sum);
            }
        }
        List<Map.Entry<String, Integer>> ranking = new ArrayList<>(hits.entrySet());
        // Sorted by hits, most first; the sort is stable, so ties keep the TreeMap's alphabetical
        // order.
        ranking.sort((a, b) -> b.getValue() - a.getValue());
        return ranking;
    }

    /** The chart's points by day, as the page hands them to Morris. */
    private static Map<String, String> chartValues(WebView web) {
        // The chart is read from the HTML last loaded into the WebView.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The JSON object between "new Morris.Line(" and the following ");}" holds the chart
        // options, whose "data" array lists day and value strings.
        int start = html.indexOf("new Morris.Line(") + "new Morris.Line(".length();
        JSONObject options = (JSONObject) JSONValue.parse(html.substring(start, html.indexOf(");}", start)));
        // A TreeMap keeps the days in order and one value per day.
        Map<String, String> values = new TreeMap<>();
        for (Object point : (JSONArray) options.get("data")) {
            values.put((String) ((Map<?, ?>) point).get("day"), (String) ((Map<?, ?>) point).get("value"));
        }
        return values;
    }

    private static int sum(WebView web) {
        int sum = 0;
        for (String value : chartValues(web).values()) {
            sum += Integer.parseInt(value);
        }
        // A positive sum keeps the label checks from passing on an empty chart.
        assertTrue(sum > 0);
        return sum;
    }

    /**
     * A downward swipe on the right of the chart, then the frames until it rests: with Robolectric's
     * frames 15 ms apart it turns the chart about half a turn, so a slice other than the largest
     * comes to the bottom.
     */
    private static void fling(View pie) {
        // Touches at five sixths of the width, on the right of the centre, where moving down turns
        // the chart.
        float x = pie.getWidth() / 2f + pie.getWidth() / 3f;
        float y = pie.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Four events 10 ms and 12 pixels apart, so the finger moves from y to y plus 36
            // pixels within 30 ms.
            MotionEvent event = MotionEvent.obtain(down, down + 10 * i, actions[i], x, y + 12 * i, 0);
            pie.dispatchTouchEvent(event);
            event.recycle();
        }
        // Ten seconds of main looper time let the fling's frames run until the chart rests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** What the chart draws in its centre (title, amount, subtitle) and how far it is turned. */
    private static List<String> centre(View pie) {
        // A Canvas whose drawText records each text in order and whose rotate adds up the degrees;
        // the total is appended last, so with title, amount and subtitle drawn it sits at index 3.
        final List<String> drawn = new ArrayList<>();
        final float[] rotation = {0};
        pie.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }

            @Override
            public void rotate(float degrees) {
                rotation[0] += degrees;
            }
        });
        drawn.add(String.valueOf(rotation[0]));
        return drawn;
    }
}
