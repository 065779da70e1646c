/*
 * Drives the post editor end to end under Robolectric against the stub server kept by AppTestCase,
 * then checks what UploadManager leaves on the server, in the local database, on the timeline and
 * in the notifications. The step helpers work in a fixed order. openNewPost or openFromTimeline
 * sets up the editor host and root. setTitle and the add-section helpers fill the post, handing
 * each section editor's result back to the host. publish() then feeds every UploadManager start
 * intent to one ServiceController. The state helpers poll the stub server, the timeline list and
 * the notification manager through waitFor, because the service's work finishes asynchronously.
 */
package com.lanranor.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lanranor.android.AppTestCase;
import com.lanranor.android.OBActivity;
import com.lanranor.android.R;
import com.lanranor.android.activities.EditActivity;
import com.lanranor.android.activities.EditBlogItemActivity;
import com.lanranor.android.activities.MenuActivity;
import com.lanranor.android.activities.PublishOptionsActivity;
import com.lanranor.android.activities.SignInActivity;
import com.lanranor.android.model.objects.BlogItem;
import com.lanranor.android.model.objects.FileSection;
import com.lanranor.android.model.objects.Image;
import com.lanranor.android.model.objects.MapSection;
import com.lanranor.android.model.objects.VideoSection;
import com.lanranor.stubs.server.Records.Item;
import com.lanranor.stubs.server.Records.Upload;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;

/**
 * Publishing from the post editor (issue 12): the editor starts UploadManager, which uploads the
 * post's files and then creates or edits the post on the server. Signed in as alice.
 */
public class UploadManagerTest extends AppTestCase {

    /**
     * Kept so that showTimeline and the failure test can deliver new intents to the same running
     * main screen instead of building another one.
     */
    private ActivityController<OBActivity> mMainController;
    private OBActivity mMain;
    /**
     * Activity hosting the post editor: the main screen itself for a new post, or an
     * EditBlogItemActivity for an item opened from the timeline. Menu clicks, started intents and
     * section results all go through it.
     */
    private Activity mEditorHost;
    /**
     * Root view of the editor fragment, where the title field and the add-section buttons are
     * looked up.
     */
    private View mEditorRoot;
    /**
     * Timeline index of the row opened by openFromTimeline, later used to read that item's id.
     */
    private int mPosition;
    /**
     * Last intent the editor started. confirm and the direct add helpers pass it back with
     * receiveResult, so the editor receives the result for the request it made.
     */
    private Intent mSectionEditorIntent;
    /**
     * Stays null until publish meets the first UploadManager intent; later intents reuse it, so
     * the stopped-by-self checks look at the instance that did the work.
     */
    private ServiceController<UploadManager> mService;

    @Test
    public void newPostUploadsItsImageThenIsCreatedAndShownInTimeline() throws Exception {
        openNewPost();
        setTitle("Tulips");
        addTextSection("The tulips are out.", "Bulbs");
        addImagesSection(pngFile("tulips.png"), true);
        addImagesSection(pngFile("crocus.png"), false);
        // Counted before publishing, so the later check sees only the uploads this post causes.
        int uploads = mServer.getUploads().size();

        publish();
        // Read straight after publish, before any wait, while the upload notice is still posted.
        assertTrue(notificationTitles().contains("Uploading image…"));
        showTimeline();
        Item post = waitForServerPost("Tulips");
        assertTrue(((String) section(post, 0).get("text")).contains("The tulips are out."));
        // The heading line was formatted as a second-level heading in the section editor and
        // reaches the server as an h4 closing the section text.
        assertTrue(((String) section(post, 0).get("text")).endsWith("<h4>Bulbs</h4>"));
        // Section 1 is the first images section; its filepath is matched against the stub uploads
        // by upload(), which compares it with a slash plus the upload name.
        String filepath = (String) ((Map<?, ?>) ((List<?>) section(post, 1).get("images")).get(0)).get("filepath");
        assertNotNull(upload(filepath));
        assertNotNull(upload((String) ((Map<?, ?>) ((List<?>) section(post, 2).get("images")).get(0)).get("filepath")));
        // Only the first images section was added with cover true, so its image, not the second
        // one, becomes the post cover.
        assertEquals(filepath, post.mCover.get("filepath"));
        // Each new image is uploaded once
        waitFor("service stopped", () -> shadowOf(mService.get()).isStoppedBySelf());
        // Two images were added, so exactly two new uploads must exist once the service has
        // stopped itself.
        assertEquals(uploads + 2, mServer.getUploads().size());
        waitFor("timeline row", () -> timelineTitles().contains("Tulips"));
        // The local copy is read under the current blog and the server's id for the post, and must
        // now be marked published.
        BlogItem stored = DatabaseManager.getInstance(mMain).getBlogItem(
                WebServicesManager.getInstance(mMain).getCurrentBlog().getId(), post.mId, 2);
        assertTrue(stored.isPublished());
        // Once publishing succeeds, every notification, including the upload notice seen earlier,
        // is removed.
        waitFor("notifications cleared", () -> notificationTitles().isEmpty());
    }

    @Test
    public void postWithoutCoverIsPublishedOnceItsSectionImageIsUploaded() throws Exception {
        openNewPost();
        setTitle("No cover");
        addImagesSection(pngFile("beans.png"), false);

        publish();
        Item post = waitForServerPost("No cover");
        // The only image was added with cover false, so the post reaches the server with no cover,
        // yet its section image is still uploaded.
        assertNull(post.mCover);
        assertNotNull(upload((String) ((Map<?, ?>) ((List<?>) section(post, 0).get("images")).get(0)).get("filepath")));
        waitFor("waiting notification gone", () -> notificationTitles().isEmpty());
    }

    @Test
    public void editedPostIsUpdatedOnTheServerNotDuplicated() throws Exception {
        openFromTimeline("Spring in the garden");
        setTitle("Spring in the garden, week two");
        // Counted before publishing; an unchanged count afterwards shows the edit did not add a
        // second server item.
        int items = mServer.getItems().size();

        publish();
        // Polls the stub server's item 102 until the new title arrives.
        waitFor("post 102 edited", () -> "Spring in the garden, week two".equals(mServer.getItem(102).mTitle));
        assertEquals(items, mServer.getItems().size());
        // The item keeps its two sections; only the title was changed.
        assertEquals(2, mServer.getItem(102).mSections.size());
        showTimeline();
        waitFor("timeline row", () -> timelineTitles().contains("Spring in the garden, week two"));
        // The old title is gone from the timeline, so the row was replaced rather than a new one
        // added.
        assertFalse(timelineTitles().contains("Spring in the garden"));
    }

    @Test
    public void pageOpenedFromTimelineIsUpdatedAsAPage() throws Exception {
        openFromTimeline("About");
        setTitle("About me");
        // Its publish options confirmed, it stays a page
        shadowOf(mEditorHost).clickMenuItem(R.id.action_option);
        // The publish-options screen started by the menu item is built from this intent, and
        // confirm hands its result back to the editor.
        mSectionEditorIntent = shadowOf(mEditorHost).getNextStartedActivity();
        confirm(Robolectric.buildActivity(PublishOptionsActivity.class, mSectionEditorIntent).setup().get());
        int items = mServer.getItems().size();

        publish();
        waitFor("page 107 edited", () -> "About me".equals(mServer.getItem(107).mTitle));
        // mPost false on the server item means it is still stored as a page after the edit.
        assertFalse(mServer.getItem(107).mPost);
        assertEquals(items, mServer.getItems().size());
    }

    @Test
    public void postWithVideosFromUrlAndFileIsPublishedWithBoth() throws Exception {
        openNewPost();
        setTitle("Bulbs");
        // A video section resolved from a URL through the editor's lookup.
        addVideoSection("https://www.youtube.com/watch?v=M7lc1UVf-VE");
        // A second video section that holds a local file, which must be uploaded before the post
        // is sent.
        addLocalVideoSection(videoFile("bulbs.mp4"));

        publish();
        Item post = waitForServerPost("Bulbs");
        // The failure message prints the embed, so a mismatch shows what was actually sent.
        assertTrue((String) section(post, 0).get("embed"),
                ((String) section(post, 0).get("embed")).contains("src=\"https://www.youtube.com/embed/M7lc1UVf-VE\""));
        String embed = (String) section(post, 1).get("embed");
        Upload video = null;
        // Finds the upload whose file URL appears as the src of the second section's embed; if
        // several match, the last one wins.
        for (Upload upload : mServer.getUploads()) {
            if (embed.contains("src=\"http://localhost:8089/files/" + upload.mName + "\"")) {
                video = upload;
            }
        }
        assertNotNull(embed, video);
        // The uploaded bytes must equal exactly what videoFile wrote.
        assertEquals("fake movie", new String(video.mData, "UTF-8"));
    }

    @Test
    public void postWithAMapSectionIsPublishedWithItsPlace() throws Exception {
        openNewPost();
        setTitle("Market");
        addPlaceSection(48.85, 2.35, "Market square");

        publish();
        // The map is the post's only section, so it sits at index 0, and its center carries the
        // place title given in addPlaceSection.
        Map<?, ?> map = section(waitForServerPost("Market"), 0);
        assertEquals("map", map.get("class"));
        assertEquals("Market square", ((Map<?, ?>) map.get("center")).get("title"));
    }

    /** The timeline's copy of the post, with its map section, is read back from the local database. */
    @Test
    public void welcomePostReadFromTheDatabaseIsPublishedAgainWithItsMap() throws Exception {
        openFromTimeline("Welcome to Alice's notes");
        setTitle("Welcome, again");

        publish();
        waitFor("post 101 edited", () -> "Welcome, again".equals(mServer.getItem(101).mTitle));
        // In the seeded welcome post the map section is at index 5, and it must survive the round
        // trip through the local database.
        Map<?, ?> map = section(mServer.getItem(101), 5);
        assertEquals("map", map.get("class"));
        assertEquals("Home", ((Map<?, ?>) map.get("center")).get("title"));
        assertEquals(2, ((List<?>) map.get("coordinates")).size());
    }

    @Test
    public void refusedPublishShowsFailureWhoseActionOpensMainScreen() throws Exception {
        openFromTimeline("Spring in the garden");
        setTitle("Spring, refused");
        // Read before publishing, so the failure notification's intent can be checked against this
        // item's id.
        long id = WebServicesManager.getInstance(mMain).getBlogItem(mPosition).getId();
        // With the tokens revoked, the server refuses the edit, so publishing fails.
        mServer.revokeTokens("alice");

        publish();
        Intent action = assertFailureOpensMainScreen(id);
        // The refused edit leaves the server title unchanged.
        assertEquals("Spring in the garden", mServer.getItem(102).mTitle);

        // Tapped: the timeline's 401 signs out to sign-in. Tapped again: a main screen without a
        // current blog, whose slide menu opens and lays its rows out.
        mMainController.newIntent(action);
        waitFor("sign out", () -> mMain.isFinishing());
        startNext(mMain, SignInActivity.class);
        // A fresh main screen built from the same intent, since the first one has finished.
        OBActivity main = Robolectric.buildActivity(OBActivity.class, action).setup().get();
        tapSlideMenuButton(main);
        startNext(main, MenuActivity.class);
    }

    /** The failure stays once the service has stopped, and the post never reaches the server. */
    @Test
    public void imageThatCannotBeReadFailsThePublish() throws Exception {
        openNewPost();
        setTitle("Lost");
        File file = pngFile("lost.png");
        addImagesSection(file, true);
        // Id of the item being edited, read before publishing, for the failure intent check.
        long id = WebServicesManager.getInstance(mMain).getEditingBlogItem().getId();
        // Deleting the picked file makes its upload unreadable; the assertion ensures the file
        // really existed and is gone.
        assertTrue(file.delete());

        publish();
        // Waits for the service to stop before checking, so the failure notice is shown to outlast
        // the service.
        waitFor("service stopped", () -> shadowOf(mService.get()).isStoppedBySelf());
        assertFailureOpensMainScreen(id);
        // No server item may carry the title, because the post is never created when its image
        // cannot be uploaded.
        for (Item item : mServer.getItems()) {
            assertFalse("Lost".equals(item.mTitle));
        }
    }

    /** A map section given its map image, and a file section holding no file, stored and updated. */
    @Test
    public void sectionsAreStoredWithTheirMapImageAndUpdatedWithoutAFile() throws Exception {
        openMainScreen();
        DatabaseManager database = DatabaseManager.getInstance(mMain);
        BlogItem blogItem = WebServicesManager.getInstance(mMain).getCurrentBlog().createBlogItem(database, true, 1);
        database.addBlogItem(blogItem);
        MapSection map = new MapSection();
        map.setCoordinate(48.85, 2.35, "Market square", null);
        // Gives the map section its map image before the section is stored.
        map.setImageMap();
        map.setBlogItemId(blogItem.getId());
        database.addSection(map);
        // Reading the sections back shows the map section's images were stored with it.
        assertEquals(2, database.getSections(blogItem.getId()).get(0).getImages().size());

        FileSection file = new FileSection();
        file.setBlogItemId(blogItem.getId());
        database.addSection(file);
        // A file section added with no file set must still update, with updateSection returning 1.
        assertEquals(1, database.updateSection(file));
    }

    /** A gallery image's rotation is read from the media store, whose cursor is closed again. */
    @Test
    public void galleryImageRotationClosesItsCursor() {
        // A one-element array, so the anonymous cursor can record from inside that close was
        // called.
        final boolean[] closed = new boolean[1];
        Uri uri = Uri.parse("content://com.lanranor.gallery/images/1");
        // The fake cursor is registered for this URI; moveToFirst returning false means no row is
        // found.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return false;
            }

            @Override
            public void close() {
                closed[0] = true;
            }
        });
        // The rotation result is ignored; the test only checks that the cursor is closed even when
        // it has no row.
        Image.rotationForImage(RuntimeEnvironment.getApplication(), uri);
        assertTrue(closed[0]);
    }

    /** Waits for the "Publishing failed" notice and checks that tapping it opens the main screen. */
    private Intent assertFailureOpensMainScreen(long id) throws Exception {
        waitFor("failure notification", () -> notificationTitles().contains("Publishing failed"));
        // notificationTitles builds its list in the same order as getAllNotifications, so the
        // title's index selects the matching notification.
        Notification failure = shadowOf(notificationManager()).getAllNotifications()
                .get(notificationTitles().indexOf("Publishing failed"));
        assertEquals("Tap to try again.", String.valueOf(failure.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The intent wrapped by the notification's PendingIntent, that is, what a tap would start.
        Intent action = shadowOf(failure.contentIntent).getSavedIntent();
        assertEquals(OBActivity.class.getName(), action.getComponent().getClassName());
        // The extra must carry the failed item's id; it reads 0 if the extra is missing.
        assertEquals(id, action.getLongExtra("com.lanranor.android.extra.blog.item.id", 0));
        return action;
    }

    /***** STEPS *****/

    /** Signs alice in, opens the main screen and taps the new-post button of the timeline. */
    private void openNewPost() throws Exception {
        openMainScreen();
        mMain.findViewById(R.id.fab).performClick();
        idle();
        // The new-post editor is a fragment in the main screen's container, so the main screen
        // itself hosts it.
        mEditorHost = mMain;
        mEditorRoot = mMain.getFragmentManager().findFragmentById(R.id.container).getView();
    }

    /** Signs alice in and opens the main screen on the timeline. */
    private void openMainScreen() throws Exception {
        mMainController = startMainScreen();
        mMain = mMainController.get();
        // An empty title list means the timeline adapter has not yet loaded BlogItem rows.
        waitFor("timeline", () -> !timelineTitles().isEmpty());
    }

    /** Opens the main screen and edits the timeline row with the title through its settings menu. */
    private void openFromTimeline(String title) throws Exception {
        openMainScreen();
        mPosition = timelineTitles().indexOf(title);
        assertTrue(title + " in timeline", mPosition >= 0);
        ListView list = timeline();
        // The row's view is built from the adapter for that position, so its settings button can
        // be clicked even when the row is not laid out on screen.
        list.getAdapter().getView(mPosition, null, list).findViewById(R.id.settings).performClick();
        idle();
        // The first item of the row's settings dialog starts the editor.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        // The started intent is turned into a real EditBlogItemActivity, which becomes the editor
        // host.
        mEditorHost = Robolectric.buildActivity(EditBlogItemActivity.class, intent).setup().get();
        idle();
        mEditorRoot = mEditorHost.getFragmentManager().findFragmentById(R.id.fragment).getView();
    }

    /** Taps the post title and types it in the dialog. */
    private void setTitle(String title) {
        mEditorRoot.findViewById(R.id.text).performClick();
        idle();
        answerTextDialog(title);
    }

    private static void answerTextDialog(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Adds a text section whose last line, the heading, is an H2. */
    private void addTextSection(String text, String heading) {
        EditActivity editor = addSection(R.id.btn_text_section);
        EditText field = (EditText) editor.findViewById(R.id.text);
        field.setText(text + "\n" + heading);
        // Selects only the heading line, from just after the newline to the end. For "The tulips
        // are out." (19 characters) the selection runs from 20 to the field's length.
        field.setSelection(text.length() + 1, field.length());
        editor.findViewById(R.id.switch_button).performClick();
        editor.findViewById(R.id.format_heading2_button).performClick();
        confirm(editor);
    }

    /** Adds an images section whose image is picked from the gallery. */
    private void addImagesSection(File file, boolean cover) {
        EditActivity editor = addSection(R.id.btn_images_section);
        // The first item of the source dialog starts the gallery pick.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        // Answers the pick with the file's URI, as the gallery would.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        idle();
        // cover_picture is clicked only when the image is not meant to be the cover.
        if (!cover) {
            editor.findViewById(R.id.cover_picture).performClick();
        }
        confirm(editor);
    }

    /** Adds a video section from a URL the editor looks up through Embedly. */
    private void addVideoSection(String url) throws Exception {
        EditActivity editor = addSection(R.id.btn_video_section);
        answerTextDialog(url);
        final WebServicesManager manager = WebServicesManager.getInstance(mMain);
        // Waits until the lookup result belongs to this section's URL, so a result left over from
        // an earlier lookup is not taken.
        waitFor("embedly", () -> manager.getEmbedlyObject() != null && manager.getEmbedlyObject().getUrl()
                .equals(((VideoSection) manager.getEditingSection()).getUrl()));
        confirm(editor);
    }

    /**
     * Adds a video section holding a local file. The video editor's gallery pick cannot be reached,
     * so the section is stored in the post being edited as the editor's done button does.
     */
    private void addLocalVideoSection(File file) {
        mEditorRoot.findViewById(R.id.btn_video_section).performClick();
        mSectionEditorIntent = shadowOf(mEditorHost).getNextStartedActivity();
        WebServicesManager manager = WebServicesManager.getInstance(mMain);
        // Position the editor reserved for the new section; -1 if the extra is missing.
        int position = mSectionEditorIntent.getIntExtra("com.lanranor.android.extra.section.position", -1);
        VideoSection section = (VideoSection) manager.getEditingSection();
        section.setUri(Uri.fromFile(file));
        section.setBlogItemId(manager.getEditingBlogItem().getId());
        // The section is stored both in the database and in the editing item at the reserved
        // position before the result is delivered, as the editor's done button would do.
        DatabaseManager.getInstance(mMain).addSection(section);
        manager.getEditingBlogItem().getSections().set(position, section);
        // The result carries the position back, so the editor knows which section changed.
        shadowOf(mEditorHost).receiveResult(mSectionEditorIntent, Activity.RESULT_OK,
                new Intent().putExtra("com.lanranor.android.extra.section.position", position));
        idle();
    }

    /**
     * Adds a map section with one place, stored in the post being edited as the map editor's done
     * button does once the place is found.
     */
    private void addPlaceSection(double latitude, double longitude, String title) {
        mEditorRoot.findViewById(R.id.btn_map_section).performClick();
        mSectionEditorIntent = shadowOf(mEditorHost).getNextStartedActivity();
        WebServicesManager manager = WebServicesManager.getInstance(mMain);
        int position = mSectionEditorIntent.getIntExtra("com.lanranor.android.extra.section.position", -1);
        MapSection section = (MapSection) manager.getEditingSection();
        section.setCoordinate(latitude, longitude, title, null);
        // The map's first image is marked as already uploaded, matching the state the map editor
        // leaves once a place is found.
        section.getImages().get(0).setUploaded(true);
        section.setBlogItemId(manager.getEditingBlogItem().getId());
        DatabaseManager.getInstance(mMain).addSection(section);
        manager.getEditingBlogItem().getSections().set(position, section);
        shadowOf(mEditorHost).receiveResult(mSectionEditorIntent, Activity.RESULT_OK, null);
        idle();
    }

    /** Taps a button of the add-section bar and creates the section editor it starts. */
    private EditActivity addSection(int buttonId) {
        mEditorRoot.findViewById(buttonId).performClick();
        mSectionEditorIntent = shadowOf(mEditorHost).getNextStartedActivity();
        // Built and set up from the started intent, so the section editor reads the extras the
        // post editor sent.
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, mSectionEditorIntent).setup().get();
        idle();
        return editor;
    }

    /** Taps the section editor's confirm item and hands its result back to the post editor. */
    private void confirm(Activity editor) {
        shadowOf(editor).clickMenuItem(R.id.action_confirlm);
        idle();
        // A section editor that has not finished has no final result to forward.
        assertTrue("editor finished", editor.isFinishing());
        // The result code and data go back to the host under the intent that started the editor.
        shadowOf(mEditorHost).receiveResult(mSectionEditorIntent, shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
        idle();
    }

    /** Taps publish, then runs the services the editor started, in order, in one UploadManager. */
    private void publish() {
        shadowOf(mEditorHost).clickMenuItem(R.id.action_publish);
        idle();
        Intent intent;
        // Start ids count up from 1 within one publish call.
        int startId = 1;
        // Drains every service the editor started; intents for other services are skipped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!UploadManager.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (mService == null) {
                // The first UploadManager intent creates the service, and later ones only swap the
                // intent, so all commands run in one instance.
                mService = Robolectric.buildService(UploadManager.class, intent).create();
            } else {
                mService.withIntent(intent);
            }
            // Each start runs onStartCommand with no flags and the next start id.
            mService.startCommand(0, startId++);
        }
        assertNotNull("no upload started", mService);
    }

    /** Shows the timeline the editor went back to. */
    private void showTimeline() {
        // The editor's next started activity is the main-screen intent, delivered as a new intent
        // to the existing main screen.
        mMainController.newIntent(shadowOf(mEditorHost).getNextStartedActivity());
        idle();
    }

    /***** STATE *****/

    private Item waitForServerPost(final String title) throws Exception {
        final Item[] found = new Item[1];
        waitFor("post " + title + " on the server", () -> {
            for (Item item : mServer.getItems()) {
                if (title.equals(item.mTitle)) {
                    // If several items share the title, the last one listed is returned.
                    found[0] = item;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static Map<?, ?> section(Item item, int position) {
        return (Map<?, ?>) item.mSections.get(position);
    }

    private Upload upload(String filepath) {
        for (Upload upload : mServer.getUploads()) {
            // Server filepaths are the upload name with a leading slash.
            if (filepath.equals("/" + upload.mName)) {
                return upload;
            }
        }
        return null;
    }

    private ListView timeline() {
        return (ListView) mMain.findViewById(R.id.container).findViewById(android.R.id.list);
    }

    private List<String> timelineTitles() {
        List<String> titles = new ArrayList<String>();
        ListView list = timeline();
        if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0
                && list.getAdapter().getItem(0) instanceof BlogItem) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                titles.add(((BlogItem) list.getAdapter().getItem(i)).getTitle());
            }
        }
        return titles;
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(
                Context.NOTIFICATION_SERVICE);
    }

    private static List<String> notificationTitles() {
        List<String> titles = new ArrayList<String>();
        for (Notification notification : shadowOf(notificationManager()).getAllNotifications()) {
            // String.valueOf turns a missing title into the text "null" instead of throwing.
            titles.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    /** Writes a small real PNG to the app's files directory. */
    private static File pngFile(String name) throws Exception {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 320; x++) {
            for (int y = 0; y < 240; y++) {
                // A gradient, so the file is a real non-trivial PNG. Red runs from 0 up to
                // 319*255/320 = 254, green up to 239*255/240 = 253, and blue stays at 120.
                image.setRGB(x, y, new Color(x * 255 / 320, y * 255 / 240, 120).getRGB());
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        ImageIO.write(image, "png", file);
        return file;
    }

    private static File videoFile(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // The video test compares the uploaded bytes with this exact text.
        Files.write(file.toPath(), "fake movie".getBytes("UTF-8"));
        return file;
    }
}
