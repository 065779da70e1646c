/*
 * Tests the post screen and the timeline's item menus against the test server in mServer: showing
 * a post, deleting, sharing, opening comments, and acting on dialogs kept across recreation. Each
 * test first calls openTimeline, which stores the main activity and its timeline list. position
 * and row then find an item's row by title, scrolling it into view. openPost clicks the row and
 * builds the post activity from the intent the main screen started, keeping that intent so a
 * result can later be passed back with receiveResult. Server and database effects happen after the
 * click, so checks on them go through waitFor.
 */
package com.lanranor.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanranor.android.AppTestCase;
import com.lanranor.android.OBActivity;
import com.lanranor.android.R;
import com.lanranor.android.activities.BlogItemActivity;
import com.lanranor.android.activities.BlogItemCommentsActivity;
import com.lanranor.android.activities.EditBlogItemActivity;
import com.lanranor.android.model.DatabaseManager;
import com.lanranor.android.model.SocialNetworksManager;
import com.lanranor.android.model.WebServicesManager;
import com.lanranor.android.model.objects.BlogItem;
import com.lanranor.android.model.objects.Comment;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class BlogItemTest extends AppTestCase {

    /**
     * Title of the post the tests open; openTimeline also waits for it as the sign that loading
     * finished.
     */
    private static final String WELCOME = "Welcome to Alice's notes";

    private OBActivity mMain;
    private ListView mTimeline;
    /**
     * Intent that started the post screen, kept so the post's result can be handed back to mMain.
     */
    private Intent mPostIntent;

    @Test
    public void tappedPostShowsItsTitleDateCommentsCoverAndSections() throws Exception {
        openTimeline();
        BlogItemActivity post = openPost(WELCOME);

        assertEquals(WELCOME, post.getSupportActionBar().getTitle());
        assertEquals(WELCOME, text(post, R.id.title));
        // The expected text is built from the server item's date with the relative-time format at
        // second granularity and no flags, so the check does not depend on how old that date is.
        assertEquals(DateUtils.getRelativeTimeSpanString(mServer.getItem(101).mDate.getTime(), new Date().getTime(),
                DateUtils.SECOND_IN_MILLIS, 0).toString(), text(post, R.id.date));
        // The post's comment count is shown as the text 3.
        assertEquals("3", text(post, R.id.comments));
        final ImageView cover = (ImageView) post.findViewById(R.id.cover_image);
        // The cover loads asynchronously and counts as shown once its drawable is a
        // BitmapDrawable.
        waitFor("cover", () -> cover.getDrawable() instanceof BitmapDrawable);
        // The bar is clear over the cover and fades in as the post scrolls under it.
        View bar = post.findViewById(R.id.action_bar_container);
        // Alpha 0 at the bar's corner means the bar draws nothing over the cover yet.
        assertEquals(0, Color.alpha(pixel(bar)));
        ((View) post.findViewById(R.id.sections).getParent()).scrollTo(0, cover.getHeight());
        // Scrolled by the cover's full height, the bar's pixel is the ob_blue colour.
        assertEquals(post.getResources().getColor(R.color.ob_blue), pixel(bar));

        // Header, then text (image and text), quote, link, video, images and map; the file is counted.
        LinearLayout sections = (LinearLayout) post.findViewById(R.id.sections);
        // Eight children: 0 header, 1 image and 2 text of the text section, 3 quote, 4 link, 5
        // video, 6 images, 7 map. The file section adds no child and appears only in the count
        // below.
        assertEquals(8, sections.getChildCount());
        assertTrue(((TextView) sections.getChildAt(2)).getText().toString().startsWith("Hello and welcome!"));
        assertEquals("A garden is a grand teacher.\nGertrude Jekyll", ((TextView) sections.getChildAt(3)).getText().toString());
        assertEquals("https://www.rhs.org.uk/", ((TextView) sections.getChildAt(4).findViewById(R.id.text_url)).getText().toString());
        assertEquals("Royal Horticultural Society", ((TextView) sections.getChildAt(4).findViewById(R.id.snippet_title)).getText().toString());
        assertNotNull(sections.getChildAt(5).findViewById(R.id.play_button));
        assertTrue(sections.getChildAt(6) instanceof ImageView);
        assertEquals(post.getString(R.string.section_map), sections.getChildAt(7).getContentDescription());
        // The one undrawn section gives the singular message, and its view is visible.
        assertEquals("1 section cannot be displayed", text(post, R.id.unrendered_sections));
        assertEquals(View.VISIBLE, post.findViewById(R.id.unrendered_sections).getVisibility());

        // A browser is installed; the play button opens the video.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/embed/M7lc1UVf-VE"));
        // Registering a handler for this exact intent makes it resolve, as when a browser is
        // installed.
        shadowOf(post.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());
        sections.getChildAt(5).findViewById(R.id.play_button).performClick();
        // getNextStartedActivity returns the intent the play button started and removes it from
        // the queue.
        Intent started = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://www.youtube.com/embed/M7lc1UVf-VE", started.getDataString());
    }

    @Test
    public void postDeletedFromItsMenuAndPageFromItsTimelineRowAreGone() throws Exception {
        openTimeline();
        BlogItemActivity post = openPost(WELCOME);
        // Menu entry 1 deletes. confirm() accepts the alert, after which the post screen is
        // finishing.
        chooseInMenu(post.findViewById(R.id.settings), 1);
        confirm();
        assertTrue(post.isFinishing());
        // The finished screen's result code is handed to mMain under the intent that started the
        // post, as on a real return.
        shadowOf(mMain).receiveResult(mPostIntent, shadowOf(post).getResultCode(), null);
        waitFor("post deleted on the server", () -> mServer.getItem(101) == null);
        // After the server delete, the item is gone from the timeline and from the local database.
        assertEquals(-1, position(WELCOME));
        assertNull(DatabaseManager.getInstance(mMain).getBlogItem(blogId(), 101, 2));

        // The page is deleted from its own timeline row, so no result has to be passed back.
        chooseInMenu(row(position("About")).findViewById(R.id.settings), 1);
        confirm();
        waitFor("page deleted on the server", () -> mServer.getItem(107) == null);
        assertEquals(-1, position("About"));
        assertNull(DatabaseManager.getInstance(mMain).getBlogItem(blogId(), 107, 2));
    }

    @Test
    public void postMenuAndDeleteConfirmationOpenWhileTheScreenIsRecreatedActOnTheNewOne() throws Exception {
        openTimeline();
        row(position(WELCOME)).performClick();
        // The post screen is built from the intent the row click started. The controller is kept
        // so recreate() can rebuild it.
        ActivityController<BlogItemActivity> post = Robolectric.buildActivity(BlogItemActivity.class,
                shadowOf(mMain).getNextStartedActivity()).setup();

        post.get().findViewById(R.id.settings).performClick();
        idle();
        // Recreating with the menu open restores it from its DialogFragment. Entry 0 (edit) must
        // then start the editor from the new activity.
        post.recreate();
        shadowOf((AlertDialog) restoredDialog(post.get(), "context_menu_dialog")).clickOnItem(0);
        idle();
        assertEquals(EditBlogItemActivity.class.getName(), shadowOf(post.get()).getNextStartedActivity().getComponent().getClassName());

        chooseInMenu(post.get().findViewById(R.id.settings), 1);
        // The same holds for the delete confirmation: OK on the restored alert finishes the new
        // activity and deletes the post.
        post.recreate();
        ((AlertDialog) restoredDialog(post.get(), "alert_dialog")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(post.get().isFinishing());
        waitFor("post deleted on the server", () -> mServer.getItem(101) == null);
    }

    @Test
    public void postMissingFromTheListOffersNoActions() throws Exception {
        openTimeline();
        // No timeline item sits at position 99, so the post screen has nothing to act on and both
        // buttons are disabled.
        Intent intent = new Intent(mMain, BlogItemActivity.class).putExtra("com.lanranor.android.extra.blog.item.position", 99);
        BlogItemActivity post = Robolectric.buildActivity(BlogItemActivity.class, intent).setup().get();
        assertFalse(post.findViewById(R.id.settings).isEnabled());
        assertFalse(post.findViewById(R.id.comments).isEnabled());
    }

    @Test
    public void postSharedOnTwitterFromTimelineAndOnFacebookFromPostAfterLinking() throws Exception {
        // Clearing item 102's title before loading gives the timeline an untitled row, which
        // position("") finds later.
        mServer.getItem(102).mTitle = "";
        openTimeline();
        // Entry 3 shares on Twitter, and assertSharesWelcome checks the chooser it starts.
        chooseInMenu(row(position(WELCOME)).findViewById(R.id.settings), 3);
        assertTrue(SocialNetworksManager.isTwitterAuthorized(mMain));
        assertSharesWelcome(shadowOf(mMain).getNextStartedActivity());

        BlogItemActivity post = openPost(WELCOME);
        assertFalse(SocialNetworksManager.isFacebookAuthorized(post));
        // Entry 2 shares on Facebook, linking the account first because it was not yet authorized.
        chooseInMenu(post.findViewById(R.id.settings), 2);
        assertTrue(SocialNetworksManager.isFacebookAuthorized(post));
        assertSharesWelcome(shadowOf(post).getNextStartedActivity());

        // An untitled post shares its address alone.
        chooseInMenu(row(position("")).findViewById(R.id.settings), 3);
        // The chooser wraps the send intent in EXTRA_INTENT. With no title there is no subject,
        // and the text is the address alone.
        Intent untitled = shadowOf(mMain).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(untitled.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://alice.localhost/post/102", untitled.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void postOpensItsComments() throws Exception {
        openTimeline();
        BlogItemActivity post = openPost(WELCOME);
        post.findViewById(R.id.comments).performClick();
        BlogItemCommentsActivity comments = startNext(post, BlogItemCommentsActivity.class);
        final ListView list = (ListView) comments.findViewById(android.R.id.list);
        // Comments load asynchronously; the wait ends once all three are in the adapter.
        waitFor("comments", () -> list.getAdapter().getCount() == 3);
        assertEquals("Dave", ((Comment) list.getAdapter().getItem(0)).getAuthor());
        assertEquals("alice", ((Comment) list.getAdapter().getItem(1)).getAuthor());
        assertEquals("Carol", ((Comment) list.getAdapter().getItem(2)).getAuthor());
    }

    /** Opens the main screen signed in as alice, with the timeline loaded. */
    private void openTimeline() throws Exception {
        // The timeline list is the one in the container fragment. Loading is asynchronous, so the
        // wait ends once the welcome post is listed.
        mMain = startMainScreen().get();
        mTimeline = (ListView) mMain.getFragmentManager().findFragmentById(R.id.container).getView()
                .findViewById(android.R.id.list);
        waitFor("timeline", () -> position(WELCOME) != -1);
    }

    /** Taps the timeline row of the item and shows the post screen it starts. */
    private BlogItemActivity openPost(String title) {
        row(position(title)).performClick();
        // Takes the started intent off the queue and keeps it in mPostIntent for receiveResult.
        mPostIntent = shadowOf(mMain).getNextStartedActivity();
        return Robolectric.buildActivity(BlogItemActivity.class, mPostIntent).setup().get();
    }

    /** Picks the entry of the item menu (0 edit, 1 delete, 2 Facebook, 3 Twitter) its button opens. */
    private static void chooseInMenu(View settingsButton, int entry) {
        // The click shows the menu, and idle() lets it open before the latest alert dialog is
        // taken. The second idle runs the chosen action.
        settingsButton.performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        idle();
    }

    private static android.app.Dialog restoredDialog(android.app.Activity activity, String tag) {
        // Dialogs restored after recreate are found by fragment tag. If the tag is absent,
        // findFragmentByTag returns null and this call throws.
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void confirm() {
        // Presses OK on the most recent alert, which is the confirmation the menu entry opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void assertSharesWelcome(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(WELCOME, send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is the title, one space, then the post address.
        assertEquals(WELCOME + " http://alice.localhost/post/101", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The colour the view draws at its top-left corner. */
    private static int pixel(View view) {
        // Needs a laid-out view, because a zero width or height makes createBitmap throw. The
        // whole view is drawn, and pixel (1,1) is read.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(1, 1);
    }

    private long blogId() {
        // Id of the blog the services manager holds as current, used to look items up in the local
        // database.
        return WebServicesManager.getInstance(mMain).getCurrentBlog().getId();
    }

    private int position(String title) {
        // Linear scan by title: the first match wins, and -1 means no item has that title.
        for (int i = 0; i < mTimeline.getAdapter().getCount(); i++) {
            if (title.equals(((BlogItem) mTimeline.getAdapter().getItem(i)).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    /** The row on screen at the position, scrolled to if needed. */
    private View row(int position) {
        // Idles first so the list has laid out recent adapter changes before positions are read.
        idle();
        if (position < mTimeline.getFirstVisiblePosition() || position > mTimeline.getLastVisiblePosition()) {
            mTimeline.setSelection(position);
            idle();
        }
        // Children cover only the visible rows, so the index is offset: position 12 with row 10
        // first visible is child 2.
        return mTimeline.getChildAt(position - mTimeline.getFirstVisiblePosition());
    }

    private static String text(android.app.Activity activity, int id) {
        // Reads the text of a TextView found on the activity.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
