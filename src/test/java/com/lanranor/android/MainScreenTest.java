/*
 * Drives the main screen end to end against a local blog server reseeded for each test. The tests
 * cover the timeline's rows and filters, the drawer and floating button, the slide menu, switching
 * blogs, and a newly published post appearing. Each test signs in through openMainScreen and
 * records every controller it opens in mControllers, so closeScreens ends them all afterwards.
 * Helpers read list rows by building each adapter view fresh. Because server answers come back on
 * the main looper, results are polled with waitFor rather than read at once.
 */
package com.lanranor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanranor.android.activities.MenuActivity;
import com.lanranor.android.fragments.BlogCommentsFragment;
import com.lanranor.android.fragments.BlogItemsFragment;
import com.lanranor.android.fragments.BlogsFragment;
import com.lanranor.android.fragments.EditBlogItemFragment;
import com.lanranor.android.fragments.MenuFragment;
import com.lanranor.android.fragments.StatsFragment;
import com.lanranor.android.model.WebServicesManager;
import com.lanranor.stubs.server.Records.Item;
import com.lanranor.stubs.server.Records.Visit;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The main screen (issue 7): timeline, drawer, slide menu, blog switch and overview, after a
 * publish. Signed in as alice, whose current blog at start is alice.localhost.
 */
public class MainScreenTest extends AppTestCase {

    /**
     * Kept so the main screen can be paused, stopped and restarted around the slide menu as the
     * system would.
     */
    private ActivityController<OBActivity> mMainController;
    private OBActivity mMain;
    /**
     * Every controller opened in a test is added here, so none is left alive for the next test.
     */
    private List<ActivityController<?>> mControllers = new ArrayList<ActivityController<?>>();

    /**
     * Drops the local broadcast manager, a singleton of the support library that still holds the
     * receivers of screens earlier tests left open.
     */
    @Before
    public void dropLocalBroadcasts() throws Exception {
        // The field is private and static; clearing it makes the next getInstance build a fresh
        // manager for this test's application.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Ends the screens, so that their receivers hear no broadcast of the next test. */
    @After
    public void closeScreens() {
        for (ActivityController<?> controller : mControllers) {
            controller.close();
        }
    }

    @Test
    public void timelineListsPostsFiltersKeepsItsChoiceAndRefreshes() throws Exception {
        openMainScreen();
        // Row 0 is the newest post under the default filter; its cover must be visible and its
        // comment count is shown as text.
        View first = row(0);
        assertEquals("Welcome to Alice's notes", text(first, R.id.title));
        assertEquals("Hello and welcome! This blog collects my notes on gardening, books and the odd trip.",
                text(first, R.id.snippet));
        assertEquals("3", text(first, R.id.comments));
        assertEquals(View.VISIBLE, first.findViewById(R.id.cover).getVisibility());

        Spinner spinner = (Spinner) mMain.findViewById(R.id.toolbar_spinner);
        // Spinner positions 1 to 3 are the other filters, and each inner array lists, in order,
        // the titles that filter should show.
        String[][] expected = {{"Guest post: balcony herbs"}, {"Summer plans"}, {"Contact", "Ideas for next week"}};
        for (int position = 1; position <= 3; position++) {
            spinner.setSelection(position);
            waitForTitles(expected[position - 1]);
        }
        // Under the last filter, the second row's date is shown relative to now.
        assertEquals("5 hours ago", text(row(1), R.id.date));

        // Rebuilding the options menu must keep the chosen filter: the spinner stays at position 3
        // and the list keeps that filter's titles.
        mMain.invalidateOptionsMenu();
        idle();
        assertEquals(3, spinner.getSelectedItemPosition());
        waitForTitles("Contact", "Ideas for next week");

        // The draft is published on the server; pulling the list down shows it under published.
        spinner.setSelection(0);
        waitForTitles("Welcome to Alice's notes", "Spring in the garden", "Notes on a quiet book", "About");
        // Post 104 is the one the last filter listed; once published with the current date it
        // heads the default list as the newest.
        publishOnServer(104);
        pullToRefresh();
        waitForTitles("Ideas for next week", "Welcome to Alice's notes", "Spring in the garden", "Notes on a quiet book", "About");
    }

    @Test
    public void drawerAndFabMoveBetweenTimelineNewPostCommentsAndStats() throws Exception {
        openMainScreen();

        // Drawer rows are 0 timeline, 1 new post, 2 comments and 3 statistics, as the assertions
        // after each click check.
        clickDrawerRow(1);
        assertTitled(EditBlogItemFragment.class, "New post");

        clickDrawerRow(2);
        assertFiltered(BlogCommentsFragment.class, "All");
        // Comments load asynchronously, so the test waits until the authors shown include all the
        // expected ones.
        waitFor("comments", () -> texts(R.id.author).containsAll(Arrays.asList("Carol", "Dave", "Erin")));

        clickDrawerRow(3);
        assertTitled(StatsFragment.class, "Statistics");
        waitForStatsOf("alice.localhost");

        clickDrawerRow(0);
        // Back on the timeline, the spinner shows the default filter again and the toolbar title
        // is cleared.
        assertFiltered(BlogItemsFragment.class, "Published");
        waitForTitles("Welcome to Alice's notes", "Spring in the garden", "Notes on a quiet book", "About");

        // The floating button on the timeline opens the same new-post editor as drawer row 1.
        content().getView().findViewById(R.id.fab).performClick();
        idle();
        assertTitled(EditBlogItemFragment.class, "New post");
    }

    @Test
    public void slideMenuOpensFromHeaderButtonAndClosesBySnapshotOrBack() throws Exception {
        openMainScreen();

        // openSlideMenu starts the menu activity and stops the main screen behind it.
        MenuActivity menu = openSlideMenu();
        assertEquals("Alice's notes", text(menuRow(menu, 0), R.id.title));
        // Tapping the snapshot finishes the menu; settle lets the closing animation run out before
        // the checks.
        menu.findViewById(R.id.snapshot).performClick();
        settle();
        assertTrue(menu.isFinishing());
        assertTrue(slideMenuButton(mMain).isEnabled());
        closeSlideMenu();

        menu = openSlideMenu();
        menu.onBackPressed();
        settle();
        assertTrue(menu.isFinishing());
        closeSlideMenu();

        // Back from the blog picker returns to the menu.
        menu = openSlideMenu();
        // Row 0 of the menu opens the blog picker in the menu activity's own placeholder.
        clickMenuRow(menu, 0);
        assertTrue(menu.getFragmentManager().findFragmentById(R.id.placeholder) instanceof BlogsFragment);
        menu.onBackPressed();
        settle();
        // Back inside the menu pops the picker rather than finishing the activity.
        assertFalse(menu.isFinishing());
        assertTrue(menu.getFragmentManager().findFragmentById(R.id.placeholder) instanceof MenuFragment);
    }

    @Test
    public void blogPickedInSlideMenuIsShownByTimelineCommentsAndStats() throws Exception {
        openMainScreen();

        MenuActivity menu = openSlideMenu();
        clickMenuRow(menu, 0);
        // Picking a blog finishes the menu and makes that blog current app-wide, which the check
        // on the singleton's current blog below confirms.
        pickBlog(menu.getFragmentManager(), "Alice travels");
        settle();
        assertTrue(menu.isFinishing());
        closeSlideMenu();

        assertEquals("travels.localhost", WebServicesManager.getInstance(mMain).getCurrentBlog().getHostname());
        // The timeline reloads for the new blog with no further action by the test.
        waitForTitles("Lisbon in three days", "About this journal");

        clickDrawerRow(2);
        // equals rather than containsAll: only the new blog's comments may be listed, in this
        // order.
        waitFor("travels comments", () -> texts(R.id.author).equals(Arrays.asList("Grace", "Frank")));

        clickDrawerRow(3);
        waitForStatsOf("travels.localhost");
    }

    @Test
    public void blogPickedWhileStatsShowTheirPagesShowsItsVisitsTab() throws Exception {
        openMainScreen();
        clickDrawerRow(3);
        waitForStatsOf("alice.localhost");
        ((TabHost) content().getView().findViewById(android.R.id.tabhost)).setCurrentTab(1);

        // Opening the slide menu while tab 1 is shown checks that the stats screen keeps the
        // selected tab while it reloads for the new blog.
        MenuActivity menu = openSlideMenu();
        clickMenuRow(menu, 0);
        pickBlog(menu.getFragmentManager(), "Alice travels");
        settle();
        closeSlideMenu();
        waitForStatsOf("travels.localhost");
        // The tab is identified by its tag.
        assertEquals("metrics", ((TabHost) content().getView().findViewById(android.R.id.tabhost)).getCurrentTabTag());
    }

    @Test
    public void overviewInSlideMenuOpensTheBlog() throws Exception {
        openMainScreen();

        MenuActivity menu = openSlideMenu();
        // Row 7 is the overview row; it starts a view intent for the current blog's address over
        // plain http.
        clickMenuRow(menu, 7);
        Intent browser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://alice.localhost", browser.getDataString());
    }

    @Test
    public void completedPublishShowsThePostInTimeline() throws Exception {
        openMainScreen();

        publishOnServer(104);
        // As UploadManager does once the post is saved on the server.
        mMain.getApplicationContext().sendBroadcast(new Intent("com.lanranor.android.intent.publish.complete"));
        // The broadcast alone must make the timeline reload, with the published post first.
        waitForTitles("Ideas for next week", "Welcome to Alice's notes", "Spring in the garden", "Notes on a quiet book", "About");
    }

    /** Signs alice in and goes from the splash screen to the main screen's timeline. */
    private void openMainScreen() throws Exception {
        // Recorded so closeScreens ends it after the test.
        mMainController = startMainScreen();
        mControllers.add(mMainController);
        mMain = mMainController.get();
        waitForTitles("Welcome to Alice's notes", "Spring in the garden", "Notes on a quiet book", "About");
    }

    /** Lets animations run to their end. */
    private static void settle() {
        // idleFor advances the main looper's clock by two seconds, running the delayed tasks that
        // animations post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private Fragment content() {
        // Holds whichever section the drawer last showed.
        return mMain.getFragmentManager().findFragmentById(R.id.container);
    }

    /** The content shown, under a toolbar with the given title. */
    private void assertTitled(Class<? extends Fragment> type, String title) {
        assertTrue(type.getSimpleName() + " expected", type.isInstance(content()));
        assertEquals(title, String.valueOf(mMain.getSupportActionBar().getTitle()));
        // Sections with a plain title hide the filter spinner.
        assertEquals(View.GONE, mMain.findViewById(R.id.toolbar_spinner).getVisibility());
    }

    /** A list shown, under a toolbar whose spinner shows the given filter instead of a title. */
    private void assertFiltered(Class<? extends Fragment> type, String filter) {
        // Idles first so that the fragment transaction started by the drawer click has been
        // applied.
        idle();
        assertTrue(type.getSimpleName() + " expected", type.isInstance(content()));
        Spinner spinner = (Spinner) mMain.findViewById(R.id.toolbar_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(filter, spinner.getSelectedItem());
        // The filter spinner takes the title's place, so the title must be null.
        assertEquals(null, mMain.getSupportActionBar().getTitle());
    }

    private ListView contentList() {
        return (ListView) content().getView().findViewById(android.R.id.list);
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a new row each call, independent of what
        // the list has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private View row(int position) {
        return row(contentList(), position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private List<String> texts(int id) {
        List<String> texts = new ArrayList<String>();
        ListView list = contentList();
        ListAdapter adapter = list.getAdapter();
        // While no adapter is set the result is an empty list rather than an exception, so waits
        // can poll before data arrives.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            texts.add(text(row(list, i), id));
        }
        return texts;
    }

    private List<String> titles() {
        return texts(R.id.title);
    }

    private void waitForTitles(String... titles) throws Exception {
        final List<String> expected = Arrays.asList(titles);
        // All three must hold together: the timeline section shown, its list visible, and the
        // titles equal in order, not merely contained.
        waitFor("timeline " + expected, () -> content() instanceof BlogItemsFragment
                && contentList().getVisibility() == View.VISIBLE && titles().equals(expected));
    }

    /** Waits for the stats of this month, as many unique visits as the server holds for the blog. */
    private void waitForStatsOf(String hostname) throws Exception {
        // The expected label is computed from the server's own records: visits to this blog in the
        // current month up to today.
        long blogId = mServer.getBlog(hostname).mId;
        Set<String> visits = new HashSet<String>();
        for (Visit visit : mServer.getVisits()) {
            if (visit.mBlogId == blogId && YearMonth.from(visit.mDay).equals(YearMonth.now())
                    && !visit.mDay.isAfter(LocalDate.now())) {
                // Day and visitor together form the set key, so repeat visits by one visitor on
                // one day count once; for example, three records on two days by one visitor give
                // 2.
                visits.add(visit.mDay + " " + visit.mVisitor);
            }
        }
        // The count both selects the plural form and fills the placeholder.
        final String label = mMain.getResources().getQuantityString(R.plurals.stats_unique_visits, visits.size(),
                visits.size());
        waitFor("stats of " + hostname, () -> label.equals(
                ((TextView) content().getView().findViewById(R.id.metrics_label)).getText().toString()));
    }

    private ListView drawerList() {
        return (ListView) mMain.findViewById(R.id.navigation_drawer).findViewById(android.R.id.list);
    }

    private void clickDrawerRow(int position) {
        ListView list = drawerList();
        // performItemClick calls the list's item-click listener with this row view; the position
        // also serves as the id.
        list.performItemClick(row(list, position), position, position);
        idle();
    }

    /** Makes a post of alice.localhost published and the newest, on the server. */
    private void publishOnServer(long id) {
        // Holds the server's monitor while the item changes, excluding any server code that
        // synchronizes on the same object.
        synchronized (mServer) {
            Item item = mServer.getItem(id);
            item.mStatus = 2;
            // The current date makes this post the newest of the blog.
            item.mDate = new Date();
        }
    }

    /**
     * Pulls the timeline down. The layout tells its listener once its spinner has slid in, which
     * Robolectric, drawing nothing, never ends; so the listener is told here, as the layout does.
     */
    private void pullToRefresh() throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) content().getView().findViewById(R.id.swipe_container);
        // The listener field is private, so it is read by reflection and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The refresh indicator must now be showing, since onRefresh was called directly rather
        // than by the layout.
        assertTrue(swipe.isRefreshing());
    }

    /** Taps the header's menu button: the main screen goes behind the slide menu, now open. */
    private MenuActivity openSlideMenu() {
        idle();
        tapSlideMenuButton(mMain);
        Intent next = shadowOf(mMain).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        // The order follows a real launch: the old screen pauses, the new one is set up and
        // resumed, then the old one stops.
        mMainController.pause();
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class, next).setup();
        mControllers.add(menu);
        mMainController.stop();
        // Lets the menu's opening animation finish.
        settle();
        return menu.get();
    }

    /** The slide menu has finished: the main screen comes back. */
    private void closeSlideMenu() {
        // restart and resume bring the stopped main screen back to the foreground.
        mMainController.restart().resume();
        idle();
    }

    private static ListView menuList(MenuActivity menu) {
        // The menu fragment is looked up by its tag.
        return ((MenuFragment) menu.getFragmentManager().findFragmentByTag("menu")).getListView();
    }

    private static View menuRow(MenuActivity menu, int position) {
        return row(menuList(menu), position);
    }

    private static void clickMenuRow(MenuActivity menu, int position) {
        ListView list = menuList(menu);
        list.performItemClick(row(list, position), position, position);
        idle();
    }

    /** Picks the blog with this name in the blog picker, once it lists the user's blogs. */
    private static void pickBlog(FragmentManager fragmentManager, String name) throws Exception {
        idle();
        BlogsFragment picker = null;
        // The last BlogsFragment among the manager's fragments is used as the picker.
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof BlogsFragment) {
                picker = (BlogsFragment) fragment;
            }
        }
        final ListView list = (ListView) picker.getView().findViewById(android.R.id.list);
        // The picker is expected to list exactly two blogs for this user once loading is done.
        waitFor("blogs", () -> list.getAdapter().getCount() == 2);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by their name text, and the first match is clicked.
            if (name.equals(text(row(list, i), R.id.name))) {
                list.performItemClick(row(list, i), i, i);
                idle();
                return;
            }
        }
        // Reached only when no row shows the given name.
        throw new AssertionError("no blog " + name);
    }
}
