/*
 * Tests the comment lists against the test server in mServer. One is the blog-wide list opened
 * from the drawer, filtered by a toolbar spinner and refreshed by pull; the other is the per-post
 * list opened from a timeline row. The tests cover approving, hiding, deleting, adding and
 * replying. openTimeline stores the main activity and timeline used by position and row, and
 * openComment keeps the intent it started in mCommentIntent so the comment screen's result can be
 * passed back. Menus and text dialogs are driven through the latest alert dialog, and every server
 * or list effect is awaited with waitFor.
 */
package com.lanranor.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanranor.android.AppTestCase;
import com.lanranor.android.OBActivity;
import com.lanranor.android.R;
import com.lanranor.android.activities.BlogItemCommentsActivity;
import com.lanranor.android.activities.CommentActivity;
import com.lanranor.android.model.objects.BlogItem;
import com.lanranor.android.model.objects.Comment;
import com.lanranor.stubs.server.Records;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CommentsTest extends AppTestCase {

    private static final String WELCOME = "Welcome to Alice's notes";

    private OBActivity mMain;
    private ListView mTimeline;
    /**
     * Intent that started the comment screen, kept so its result code and data can be handed to
     * mMain.
     */
    private Intent mCommentIntent;

    @Test
    public void blogCommentsAreFilteredByStateAndPullToRefreshReloadsThem() throws Exception {
        openTimeline();
        final ListView list = openBlogComments();
        // Dave's comment is dimmed and alice's is not, which assertDimmed checks by the author's
        // text colour.
        waitFor("all comments", () -> authors(list).equals(Arrays.asList("Dave", "alice", "Carol", "Erin")));
        assertDimmed(true, row(list, 0));
        assertDimmed(false, row(list, 1));

        Spinner spinner = (Spinner) mMain.findViewById(R.id.toolbar_spinner);
        // Spinner position 1 keeps alice, Carol and Erin; position 2 keeps only Dave.
        spinner.setSelection(1);
        waitFor("online comments", () -> authors(list).equals(Arrays.asList("alice", "Carol", "Erin")));
        spinner.setSelection(2);
        waitFor("offline comments", () -> authors(list).equals(Arrays.asList("Dave")));
        // The menu prepared again, as when the drawer opens or closes, keeps the filter.
        mMain.invalidateOptionsMenu();
        idle();
        assertEquals(2, spinner.getSelectedItemPosition());

        // Approved elsewhere, then pulled: the offline list is empty.
        mServer.getComment(1003).mState = 1;
        // Dave's comment 1003 is marked approved on the server, so the refreshed offline filter
        // lists nothing. The empty view, two levels above the list, is then visible.
        pullToRefresh(mMain);
        waitFor("refreshed offline comments", () -> authors(list).isEmpty());
        assertEquals(View.VISIBLE, ((View) list.getParent().getParent()).findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void failedRefreshKeepsTheCommentsListed() throws Exception {
        openTimeline();
        final ListView list = openBlogComments();
        waitFor("all comments", () -> authors(list).equals(Arrays.asList("Dave", "alice", "Carol", "Erin")));
        final Object listed = list.getAdapter().getItem(0);

        // The server no longer knows the blog: the request fails with a 404.
        mServer.getBlog("alice.localhost").mHostname = "gone.localhost";
        pullToRefresh(mMain);
        // Waits until the adapter was read back, either emptied or holding a new first object. The
        // assertion then requires the same four authors, so an emptied list fails.
        waitFor("comments read back", () -> authors(list).isEmpty() || list.getAdapter().getItem(0) != listed);
        assertEquals(Arrays.asList("Dave", "alice", "Carol", "Erin"), authors(list));
    }

    @Test
    public void postCommentMenuOpenWhileTheScreenIsRecreatedRepliesFromTheNewOne() throws Exception {
        openTimeline();
        row(mTimeline, position(WELCOME)).findViewById(R.id.comments).performClick();
        // The controller is kept so recreate() can rebuild the comments screen.
        ActivityController<BlogItemCommentsActivity> comments = Robolectric.buildActivity(BlogItemCommentsActivity.class,
                shadowOf(mMain).getNextStartedActivity()).setup();
        ListView list = (ListView) comments.get().findViewById(android.R.id.list);
        waitFor("post comments", () -> authors(list).equals(Arrays.asList("Dave", "alice", "Carol")));
        // Calls the list's long-click listener directly on row 2, Carol's comment, opening her
        // menu.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 2), 2, 2);
        idle();

        comments.recreate();
        final ListView recreated = (ListView) comments.get().findViewById(android.R.id.list);
        waitFor("post comments again", () -> authors(recreated).equals(Arrays.asList("Dave", "alice", "Carol")));
        // After recreation the menu is restored as the tagged DialogFragment. Entry 1 is reply,
        // because Carol's comment is approved.
        DialogFragment menu = (DialogFragment) comments.get().getFragmentManager().findFragmentByTag("context_menu_dialog");
        shadowOf((AlertDialog) menu.getDialog()).clickOnItem(1);
        enterText("Thanks, after turning.");
        waitFor("reply listed", () -> texts(recreated).contains("Thanks, after turning."));
        // Exactly one server comment on item 101 with parent 1001 contains the reply text.
        assertEquals(1, serverComments(101, 1001, "Thanks, after turning.").size());
    }

    @Test
    public void postCommentsOpenFromTheTimelineRow() throws Exception {
        openTimeline();
        final ListView list = openPostComments(WELCOME);
        waitFor("post comments", () -> authors(list).equals(Arrays.asList("Dave", "alice", "Carol")));
        // The text is trimmed before comparing, so surrounding whitespace in the row does not
        // matter.
        assertEquals("Which tulips do you recommend?", text(row(list, 0), R.id.text).trim());
        assertDimmed(true, row(list, 0));
    }

    @Test
    public void commentsAreApprovedOnTheirScreenHiddenAndDeletedFromTheirMenu() throws Exception {
        openTimeline();
        final ListView list = openBlogComments();
        waitFor("all comments", () -> authors(list).equals(Arrays.asList("Dave", "alice", "Carol", "Erin")));

        CommentActivity comment = openComment(list, 0);
        View screen = comment.findViewById(android.R.id.content);
        assertEquals("Dave", text(screen, R.id.author));
        // The pattern gives day and hour without a leading zero and two-digit month, minute and
        // second, in the default time zone.
        assertEquals(new SimpleDateFormat("d/MM/yyyy H:mm:ss").format(mServer.getComment(1003).mDate), text(screen, R.id.date));
        // An unapproved comment offers no hide button.
        assertEquals(View.GONE, comment.findViewById(R.id.hide_button).getVisibility());
        comment.findViewById(R.id.approve_button).performClick();
        assertTrue(comment.isFinishing());
        // The finished screen's result code and data go to mMain under mCommentIntent.
        shadowOf(mMain).receiveResult(mCommentIntent, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
        waitFor("approved on the server", () -> mServer.getComment(1003).mState == 1);
        // Once approved, the first row is no longer dimmed.
        assertDimmed(false, row(list, 0));

        // On row 2, Carol's approved comment, entry 0 hides it: the server state becomes 0 and the
        // row dims.
        chooseInLongPressMenu(list, 2, 0);
        waitFor("hidden on the server", () -> mServer.getComment(1001).mState == 0);
        assertDimmed(true, row(list, 2));

        // On row 3, Erin's comment, entry 2 deletes it: the server state becomes 2 and Erin leaves
        // the list.
        chooseInLongPressMenu(list, 3, 2);
        waitFor("deleted on the server", () -> mServer.getComment(1005).mState == 2);
        assertEquals(Arrays.asList("Dave", "alice", "Carol"), authors(list));
    }

    @Test
    public void commentAddedToAPostIsListed() throws Exception {
        openTimeline();
        final ListView list = openPostComments("Spring in the garden");
        waitFor("post comments", () -> authors(list).equals(Arrays.asList("Erin")));

        // The add action is clicked on the activity that hosts the list.
        shadowOf((Activity) list.getContext()).clickMenuItem(R.id.action_add);
        enterText("Which beans are they?");
        // The toast confirms the add; the list is checked for the new text after it.
        waitFor("toast", () -> "Your comment has been added.".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("new comment listed", () -> texts(list).contains("Which beans are they?"));
        // The new comment sits on item 102 with parent id 0.
        assertEquals(1, serverComments(102, 0, "Which beans are they?").size());
    }

    @Test
    public void repliesFromTheCommentScreenAndItsMenuAreListed() throws Exception {
        openTimeline();
        final ListView list = openPostComments(WELCOME);
        waitFor("post comments", () -> authors(list).equals(Arrays.asList("Dave", "alice", "Carol")));

        CommentActivity comment = openComment(list, 2);
        comment.findViewById(R.id.reply_button).performClick();
        enterText("Thanks again!");
        // Sending the reply finishes the comment screen.
        assertTrue(comment.isFinishing());
        waitFor("reply listed", () -> texts(list).contains("Thanks again!"));
        assertEquals(1, serverComments(101, 1001, "Thanks again!").size());

        // The reply is now in the list, so Carol's row is looked up again rather than assumed to
        // be at 2.
        int position = authors(list).indexOf("Carol");
        // Entry 1 of an approved comment's menu is reply.
        chooseInLongPressMenu(list, position, 1);
        enterText("And once more.");
        waitFor("second reply listed", () -> texts(list).contains("And once more."));
        assertEquals(1, serverComments(101, 1001, "And once more.").size());
    }

    /** Opens the main screen signed in as alice, with the timeline loaded. */
    private void openTimeline() throws Exception {
        mMain = startMainScreen().get();
        mTimeline = (ListView) mMain.getFragmentManager().findFragmentById(R.id.container).getView()
                .findViewById(android.R.id.list);
        waitFor("timeline", () -> position(WELCOME) != -1);
    }

    /** Picks "comments" in the drawer. */
    private ListView openBlogComments() {
        // The drawer list lives in the navigation_drawer fragment; row 2 is the comments entry.
        ListView drawer = (ListView) mMain.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView()
                .findViewById(android.R.id.list);
        drawer.performItemClick(row(drawer, 2), 2, 2);
        idle();
        // After the click, the container fragment holds the comments list.
        return (ListView) mMain.getFragmentManager().findFragmentById(R.id.container).getView()
                .findViewById(android.R.id.list);
    }

    /** Taps the comments button of the post's timeline row. */
    private ListView openPostComments(String title) {
        row(mTimeline, position(title)).findViewById(R.id.comments).performClick();
        // The comments activity the button started is built, and its list is returned.
        BlogItemCommentsActivity comments = startNext(mMain, BlogItemCommentsActivity.class);
        return (ListView) comments.findViewById(android.R.id.list);
    }

    private CommentActivity openComment(ListView list, int position) {
        Activity activity = (Activity) list.getContext();
        list.performItemClick(row(list, position), position, position);
        // Takes the started intent off the queue and keeps it for receiveResult.
        mCommentIntent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(CommentActivity.class, mCommentIntent).setup().get();
    }

    /** Long-presses the row and picks the entry (approved: 0 hide, 1 reply, 2 delete; else 0 approve, 1 delete). */
    private static void chooseInLongPressMenu(ListView list, int position, int entry) {
        // The long-click listener is called with the row view, and position and id both set to
        // position; idle() then shows the menu.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        idle();
    }

    /** Types the text in the text dialog shown and presses OK. */
    private static void enterText(String text) {
        // Idles first so the dialog is showing. Its view must be the EditText, or the cast fails.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** What the SwipeRefreshLayout does once pulled far enough: calls its listener. */
    private static void pullToRefresh(Activity activity) throws Exception {
        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh);
        // The refresh listener is read by reflection from the private mListener field; if that
        // field does not exist, getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefresh)).onRefresh();
    }

    private List<Records.Comment> serverComments(long itemId, long parentId, String text) {
        List<Records.Comment> found = new ArrayList<Records.Comment>();
        for (Records.Comment comment : mServer.getComments()) {
            // Matches by item, by parent and by the text being contained. Callers expect one
            // match, showing the comment was sent exactly once.
            if (comment.mItemId == itemId && comment.mParentId == parentId && comment.mText.contains(text)) {
                found.add(comment);
            }
        }
        return found;
    }

    private static List<String> authors(ListView list) {
        List<String> authors = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Authors in adapter order, compared in the waits to tell which comments are listed.
            authors.add(((Comment) list.getAdapter().getItem(i)).getAuthor());
        }
        return authors;
    }

    /** The texts of the listed comments, joined. */
    private static String texts(ListView list) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each text is followed by a newline, so a contains() check searches all listed
            // comments at once.
            texts.append(((Comment) list.getAdapter().getItem(i)).getText()).append('\n');
        }
        return texts.toString();
    }

    private int position(String title) {
        // Returns the first timeline item with the title, or -1 if none has it.
        for (int i = 0; i < mTimeline.getAdapter().getCount(); i++) {
            if (title.equals(((BlogItem) mTimeline.getAdapter().getItem(i)).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    /** The row on screen at the position, scrolled to if needed. */
    private static View row(ListView list, int position) {
        idle();
        // Scrolls only when the position is off screen; the child index is then taken relative to
        // the first visible row.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            idle();
        }
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void assertDimmed(boolean dimmed, View row) {
        // Dimmed rows show the author in blue_color_alpha and others in blue_color; the check
        // compares the current text colour.
        int color = row.getResources().getColor(dimmed ? R.color.blue_color_alpha : R.color.blue_color);
        assertEquals(color, ((TextView) row.findViewById(R.id.author)).getCurrentTextColor());
    }
}
