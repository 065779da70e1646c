/*
 * Drives the post editor end to end through Robolectric by clicking views, menu items and dialog
 * rows the way a user would. Each test opens the main screen, waits for its timeline, and then
 * moves between screens. After each click it builds the activity it expects with startNext, and
 * when that activity finishes, returnResult hands its result back to the caller. Dialogs are
 * reached through ShadowAlertDialog's latest dialog, so nearly every step idles the main looper
 * before reading a dialog or a list row. Several tests recreate an activity through its controller
 * and check that lists, fragments and dialogs carry over.
 */
package com.lanranor.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanranor.android.AppTestCase;
import com.lanranor.android.OBActivity;
import com.lanranor.android.R;
import com.lanranor.android.activities.BlogItemActivity;
import com.lanranor.android.activities.EditActivity;
import com.lanranor.android.activities.EditBlogItemActivity;
import com.lanranor.android.activities.EditMapSectionActivity;
import com.lanranor.android.activities.PublishOptionsActivity;
import com.lanranor.android.activities.TagsActivity;
import com.lanranor.android.model.DatabaseManager;
import com.lanranor.android.model.WebServicesManager;
import com.lanranor.android.model.objects.BlogItem;
import com.lanranor.android.model.objects.ImagesSection;
import com.lanranor.android.model.objects.Section;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The post editor as a user reaches it from the main screen: new and existing posts, the title,
 * the sections list, the publish options with their tags, and leaving with changes.
 */
public class EditBlogItemTest extends AppTestCase {

    /**
     * Controller of the main screen, replaced by every openTimeline call; kept so a test can
     * deliver a new intent to the same main activity.
     */
    private ActivityController<OBActivity> mMain;

    @Test
    public void newAndExistingPostsOpenInTheEditor() throws Exception {
        // The opening part checks two ways into the editor on a saved post, and the last part
        // checks the editor for a new post.
        OBActivity main = openTimeline();

        // Row menu "edit" on the timeline
        EditBlogItemActivity editor = editFromTimeline(main, "Notes on a quiet book");
        // The row menu's first item is edit. This seeded post opens with its title and two
        // sections.
        assertEquals("Notes on a quiet book", title(editor).getText().toString());
        assertEquals(2, count(editor));

        // The post screen's edit button
        ListView timeline = timeline(main);
        // Here the editor is started from the post screen, not from the main screen, so startNext
        // is given the post activity.
        row(timeline, rowOf(timeline, "Spring in the garden")).performClick();
        BlogItemActivity post = startNext(main, BlogItemActivity.class);
        post.findViewById(R.id.settings).performClick();
        clickItem(0);
        editor = startNext(post, EditBlogItemActivity.class);
        assertEquals("Spring in the garden", title(editor).getText().toString());

        // Its images section, read from the server, takes a new description
        sections(editor).performItemClick(row(sections(editor), 1), 1, 1);
        EditActivity images = startNext(editor, EditActivity.class);
        images.findViewById(R.id.description_layout).performClick();
        typeInDialog("Roses in May");
        // The confirm item is checked as enabled before it is clicked, after the description
        // changed in the dialog.
        assertTrue(shadowOf(images).getOptionsMenu().findItem(R.id.action_confirlm).isEnabled());
        shadowOf(images).clickMenuItem(R.id.action_confirlm);
        returnResult(editor, images);
        // The second entry is cast to ImagesSection, so this also checks that the edited section
        // came back with its class.
        assertEquals("Roses in May", ((ImagesSection) sections(editor).getItemAtPosition(1)).getDescription());

        // The timeline's button for a new post
        main.findViewById(R.id.fab).performClick();
        // Idling lets the fragment transaction started by the button run before the container is
        // read.
        idle();
        // The new post is edited in the main screen's container, so title() and count() are given
        // the main activity here.
        assertTrue(container(main) instanceof EditBlogItemFragment);
        assertEquals("", title(main).getText().toString());
        assertEquals(0, count(main));
    }

    @Test
    public void presetSectionOpensItsEditor() throws Exception {
        openTimeline();
        // The section class extra makes the editor open the editor for that kind of section at
        // once, with no click.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditBlogItemActivity.class);
        intent.putExtra("com.lanranor.android.extra.section.class", "quote");
        EditBlogItemActivity editor = Robolectric.buildActivity(EditBlogItemActivity.class, intent).setup().get();

        EditActivity quote = startNext(editor, EditActivity.class);
        // The default of -1 makes a missing position extra fail the check. Position 0 is the first
        // slot of an empty list.
        assertEquals(0, quote.getIntent().getIntExtra("com.lanranor.android.extra.section.position", -1));
        ((EditText) quote.findViewById(R.id.text)).setText("Less is more");
        shadowOf(quote).clickMenuItem(R.id.action_confirlm);
        returnResult(editor, quote);
        assertEquals(1, count(editor));
        assertEquals("Less is more", rowText(sections(editor), 0));
    }

    @Test
    public void titleCanBeSetBackToItsSavedValue() throws Exception {
        EditBlogItemActivity editor = editFromTimeline(openTimeline(), "Notes on a quiet book");

        // Setting the title back to its saved text must show it again, not keep the changed one.
        editTitle(editor, "A louder book");
        assertEquals("A louder book", title(editor).getText().toString());
        editTitle(editor, "Notes on a quiet book");
        assertEquals("Notes on a quiet book", title(editor).getText().toString());
    }

    @Test
    public void sectionsAreAddedEditedAndDeleted() throws Exception {
        EditBlogItemActivity editor = editFromTimeline(openTimeline(), "Notes on a quiet book");
        ListView list = sections(editor);

        // The quote button appends. The post had two sections, so the new quote is the third, at
        // index 2.
        editor.findViewById(R.id.btn_quote_section).performClick();
        EditActivity quote = startNext(editor, EditActivity.class);
        ((EditText) quote.findViewById(R.id.text)).setText("A new quote");
        shadowOf(quote).clickMenuItem(R.id.action_confirlm);
        returnResult(editor, quote);
        assertEquals(3, count(editor));
        assertEquals("A new quote", rowText(list, 2));

        // Long press on the seeded quote: edit
        row(list, 1).performLongClick();
        // In the section menu item 0 edits and item 1 deletes, as this test and the delete step
        // below use them.
        clickItem(0);
        quote = startNext(editor, EditActivity.class);
        EditText text = (EditText) quote.findViewById(R.id.text);
        assertEquals("To plant a garden is to believe in tomorrow.", text.getText().toString());
        text.setText("To plant a garden");
        shadowOf(quote).clickMenuItem(R.id.action_confirlm);
        returnResult(editor, quote);
        // The row shows the quote text, then a line break and more text, so only the start is
        // compared.
        assertTrue(rowText(list, 1).startsWith("To plant a garden\n"));

        // Long press on the new quote: delete
        row(list, 2).performLongClick();
        clickItem(1);
        idle();
        // Deleting the added quote leaves the two seeded sections.
        assertEquals(2, count(editor));
    }

    @Test
    public void reorderMovesASectionAndIsKeptInTheDraft() throws Exception {
        final OBActivity main = openTimeline();
        EditBlogItemActivity editor = editFromTimeline(main, "Notes on a quiet book");
        DragSortListView list = sections(editor);
        // The drag handle stays hidden until reorder mode is switched on from the menu.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.icon).getVisibility());

        shadowOf(editor).clickMenuItem(R.id.action_reorder);
        idle();
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.icon).getVisibility());

        // Row 1 is the seeded quote, so after the move it must be the first row.
        drag(editor, list, 1, 0);
        assertTrue(rowText(list, 0).startsWith("To plant a garden"));

        // The move is a change: Back asks to save it, and the draft reopens in the new order
        backAsksToSave(editor);
        // The positive button keeps the changes as a draft and finishes the editor.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        returnResult(main, editor);
        ((Spinner) main.findViewById(R.id.toolbar_spinner)).setSelection(3);
        waitFor("drafts", () -> timeline(main).getCount() > 0
                && ((BlogItem) timeline(main).getAdapter().getItem(0)).getStatus() == 1);
        // The draft is opened again from the drafts list, so the order checked here comes from
        // what was saved.
        editor = editFromTimeline(main, "Notes on a quiet book");
        assertTrue(rowText(sections(editor), 0).startsWith("To plant a garden"));

        // A changed draft asks too
        editTitle(editor, "Notes on a slow book");
        // A changed draft asks too, not just a changed published post.
        backAsksToSave(editor);
    }

    @Test
    public void mapRowOpensTheMapEditorAndIsDraggedAndDeleted() throws Exception {
        // This seeded post has seven sections, and the one at position 5 is a map.
        EditBlogItemActivity editor = editFromTimeline(openTimeline(), "Welcome to Alice's notes");
        DragSortListView list = sections(editor);
        list.performItemClick(row(list, 5), 5, 5);
        EditMapSectionActivity map = startNext(editor, EditMapSectionActivity.class);
        // The map editor gets the row's position, 5, in its intent.
        assertEquals(5, map.getIntent().getIntExtra("com.lanranor.android.extra.section.position", -1));

        shadowOf(editor).clickMenuItem(R.id.action_reorder);
        // Dragging the map below the next row swaps them: the map goes to 6 and the file section
        // moves up to 5.
        drag(editor, list, 5, 6);
        assertEquals("map", ((Section) list.getItemAtPosition(6)).getSectionClass());
        row(list, 6).performLongClick();
        // Deleting the map at 6 leaves six sections, with the file section still at 5.
        clickItem(1);
        assertEquals(6, count(editor));
        assertEquals("file", ((Section) list.getItemAtPosition(5)).getSectionClass());
    }

    @Test
    public void publishOptionsAndTagsAreWrittenToThePost() throws Exception {
        EditBlogItemActivity editor = editFromTimeline(openTimeline(), "Spring in the garden");

        shadowOf(editor).clickMenuItem(R.id.action_option);
        PublishOptionsActivity options = startNext(editor, PublishOptionsActivity.class);
        // The options screen shows the post's tags joined with ", ".
        assertEquals("garden, spring", text(options, R.id.tags_value));
        options.findViewById(R.id.postdate_layout).performClick();
        idle();
        // The postdate dialog's item 1 is picked and confirmed; the options shown again below read
        // "Save as draft".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        options.findViewById(R.id.share_on_facebook).performClick();

        options.findViewById(R.id.tags_layout).performClick();
        TagsActivity tags = startNext(options, TagsActivity.class);
        // For the tags screen, editor() returns the fragment's view, which is the tag list itself.
        ListView tagList = (ListView) editor(tags);
        tagList.performItemClick(row(tagList, 0), 0, 0);
        typeInDialog("hello");
        // The second tag's dialog is left with the negative button. The final "hello, roses" shows
        // that this drops that tag.
        tagList.performItemClick(row(tagList, 1), 1, 1);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The view with id 1000 opens the dialog for a new tag. Confirming an empty name adds
        // nothing, as the final list shows.
        tags.findViewById(1000).performClick();
        typeInDialog("roses");
        tags.findViewById(1000).performClick();
        typeInDialog("");
        shadowOf(tags).clickMenuItem(R.id.action_confirlm);
        returnResult(options, tags);
        assertEquals("hello, roses", text(options, R.id.tags_value));
        shadowOf(options).clickMenuItem(R.id.action_confirlm);
        // The options' result goes back to the editor, which keeps it for the post until it is
        // saved or discarded.
        returnResult(editor, options);

        // Opened again, the options show what was confirmed
        shadowOf(editor).clickMenuItem(R.id.action_option);
        options = startNext(editor, PublishOptionsActivity.class);
        assertEquals("hello, roses", text(options, R.id.tags_value));
        // Reopened, the options show the confirmed date choice and share toggles, not the post's
        // saved values.
        assertEquals("Save as draft", text(options, R.id.postdate_value));
        assertTrue(((Checkable) options.findViewById(R.id.share_on_facebook)).isChecked());
        assertFalse(((Checkable) options.findViewById(R.id.share_on_twitter)).isChecked());

        // The confirmed options are a change: Back asks to save them
        backAsksToSave(editor);
    }

    @Test
    public void backWithChangesSavesADraftOrDiscards() throws Exception {
        final OBActivity main = openTimeline();

        // Changes to a saved post discarded
        EditBlogItemActivity editor = editFromTimeline(main, "Spring in the garden");
        // The negative button discards the changes, so the database must still hold the old title.
        editTitle(editor, "Autumn in the garden");
        editor.onBackPressed();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        returnResult(main, editor);
        BlogItem post = (BlogItem) timeline(main).getAdapter().getItem(rowOf(timeline(main), "Spring in the garden"));
        // The title is read from the database by the row's id, not from the timeline row.
        assertEquals("Spring in the garden", DatabaseManager.getInstance(main).getBlogItem(post.getId()).getTitle());

        // A new post with only a title can't be published, as the message says
        main.findViewById(R.id.fab).performClick();
        idle();
        editTitle(main, "Seedlings");
        // Publishing a post with only a title shows this message and publishes nothing.
        shadowOf(main).clickMenuItem(R.id.action_publish);
        idle();
        assertEquals("Add at least one section with content before publishing.", message(ShadowAlertDialog.getLatestAlertDialog()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // It is kept as a draft
        main.onBackPressed();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The main screen itself is not finishing: the new post was edited inside it, so saving
        // starts an activity instead. Its intent is fed back to the same main activity through
        // mMain.
        assertFalse(main.isFinishing());
        mMain.newIntent(shadowOf(main).getNextStartedActivity());
        // The timeline comes back after the new intent and has to load again before the spinner is
        // set.
        waitFor("timeline", () -> timeline(main) != null && timeline(main).getCount() > 0);
        ((Spinner) main.findViewById(R.id.toolbar_spinner)).setSelection(3);
        waitFor("drafts", () -> timeline(main).getCount() > 0
                && ((BlogItem) timeline(main).getAdapter().getItem(0)).getStatus() == 1);
        // rowOf fails the test when no row has the title, so these two calls are the checks: the
        // old draft and the new one both appear.
        rowOf(timeline(main), "Ideas for next week");
        rowOf(timeline(main), "Seedlings");
    }

    @Test
    public void savedPostKeptAsDraftIsUnderDrafts() throws Exception {
        final OBActivity main = openTimeline();
        EditBlogItemActivity editor = editFromTimeline(main, "Spring in the garden");
        // Keeping a changed saved post as a draft must list it under drafts with its new title.
        editTitle(editor, "Autumn in the garden");
        editor.onBackPressed();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        returnResult(main, editor);

        ((Spinner) main.findViewById(R.id.toolbar_spinner)).setSelection(3);
        waitFor("drafts", () -> timeline(main).getCount() > 0
                && ((BlogItem) timeline(main).getAdapter().getItem(0)).getStatus() == 1);
        rowOf(timeline(main), "Autumn in the garden");
    }

    @Test
    public void recreatedEditorKeepsOneSectionListAndItsSectionMenu() throws Exception {
        OBActivity main = openTimeline();
        // The menu's edit item only starts an intent. The editor is built from it by hand so the
        // test holds its controller and can recreate it.
        row(timeline(main), rowOf(timeline(main), "Notes on a quiet book")).findViewById(R.id.settings).performClick();
        clickItem(0);
        ActivityController<EditBlogItemActivity> controller = Robolectric.buildActivity(EditBlogItemActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // A long press shows the section menu as a dialog fragment, which must still be shown
        // after the recreation.
        row(sections(controller.get()), 1).performLongClick();
        idle();

        controller.recreate();
        idle();
        EditBlogItemActivity editor = controller.get();
        // The recreated editor's container holds one child, so no second copy of the editor view
        // is added.
        assertEquals(1, ((ViewGroup) editor.findViewById(R.id.fragment)).getChildCount());
        // The section menu shown before is restored and deletes from the list on screen
        DialogFragment menu = (DialogFragment) editor.getFragmentManager().findFragmentByTag("context_menu_dialog");
        // Item 1 is delete. The post had two sections, so one is left in the recreated list.
        shadowOf((AlertDialog) menu.getDialog()).clickOnItem(1);
        idle();
        assertEquals(1, count(editor));
    }

    @Test
    public void keysDownToTheEndOpenTheLastSectionNotTheFooter() throws Exception {
        EditBlogItemActivity editor = editFromTimeline(openTimeline(), "Notes on a quiet book");
        DragSortListView list = sections(editor);
        // The list gets focus first so the key events move its selection. Three downs pass the
        // last of the two sections.
        list.requestFocus();
        for (int i = 0; i < 3; i++) {
            key(list, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        key(list, KeyEvent.KEYCODE_DPAD_CENTER);

        EditActivity quote = startNext(editor, EditActivity.class);
        // Position 1, the last section, is opened and not the row below it.
        assertEquals(1, quote.getIntent().getIntExtra("com.lanranor.android.extra.section.position", -1));
    }

    @Test
    public void mapEditorLeavesAnotherImageAsCover() throws Exception {
        EditBlogItemActivity editor = editFromTimeline(openTimeline(), "Welcome to Alice's notes");
        DragSortListView list = sections(editor);
        list.performItemClick(row(list, 5), 5, 5);
        EditMapSectionActivity map = startNext(editor, EditMapSectionActivity.class);
        // The map section's cover box starts unchecked, and the right button leaves it so.
        assertFalse(((Checkable) map.findViewById(R.id.cover_picture)).isChecked());
        map.findViewById(R.id.right_button).performClick();
        returnResult(editor, map);
        // The post's cover stays the image it had before the map editor ran.
        assertEquals("/alice-cover.png", WebServicesManager.getInstance(editor).getEditingBlogItem().getCoverImage().getFilepath());
    }

    @Test
    public void recreatedOptionsAndTagsScreensKeepTheirEditsAndDialogs() throws Exception {
        EditBlogItemActivity editor = editFromTimeline(openTimeline(), "Spring in the garden");
        shadowOf(editor).clickMenuItem(R.id.action_option);
        // The options screen is built from the started intent through a controller so it can be
        // recreated under an open dialog.
        ActivityController<PublishOptionsActivity> optionsController = Robolectric.buildActivity(
                PublishOptionsActivity.class, shadowOf(editor).getNextStartedActivity()).setup();

        // The postdate choice reaches the options screen recreated under its dialog
        optionsController.get().findViewById(R.id.postdate_layout).performClick();
        idle();
        optionsController.recreate();
        idle();
        PublishOptionsActivity options = optionsController.get();
        // The dialog is looked up by the tag "postdage_dialog" as it stands; a wrong tag would
        // make this lookup return null.
        AlertDialog postdate = (AlertDialog) ((DialogFragment) options.getFragmentManager()
                .findFragmentByTag("postdage_dialog")).getDialog();
        shadowOf(postdate).clickOnItem(1);
        postdate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Save as draft", text(options, R.id.postdate_value));

        // Tags edited before a recreation stay, and the tag dialog edits the recreated list
        options.findViewById(R.id.tags_layout).performClick();
        ActivityController<TagsActivity> tagsController = Robolectric.buildActivity(TagsActivity.class,
                shadowOf(options).getNextStartedActivity()).setup();
        ListView tagList = (ListView) editor(tagsController.get());
        tagList.performItemClick(row(tagList, 0), 0, 0);
        typeInDialog("hello");
        // The rename made before this recreation must still show in the first row afterwards.
        tagsController.recreate();
        idle();
        tagList = (ListView) editor(tagsController.get());
        assertEquals("hello", ((TextView) row(tagList, 0).findViewById(R.id.text)).getText().toString());
        tagList.performItemClick(row(tagList, 1), 1, 1);
        idle();
        // The second tag's dialog is open during this recreation. It is read back by its tag and
        // must still edit the new list.
        tagsController.recreate();
        idle();
        TagsActivity tags = tagsController.get();
        AlertDialog tag = (AlertDialog) ((DialogFragment) tags.getFragmentManager()
                .findFragmentByTag("edit_tag_dialog")).getDialog();
        findEditText(tag.getWindow().getDecorView()).setText("roses");
        tag.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        tagList = (ListView) editor(tags);
        assertEquals("roses", ((TextView) row(tagList, 1).findViewById(R.id.text)).getText().toString());
        shadowOf(tags).clickMenuItem(R.id.action_confirlm);
        returnResult(options, tags);
        assertEquals("hello, roses", text(options, R.id.tags_value));

        // The delete confirmation reaches the recreated options screen, which goes to the timeline
        Fragment fragment = options.getFragmentManager().findFragmentById(R.id.fragment);
        PublishOptionsFragment.AlertDialogFragment.newInstance(R.string.dialog_message_confirm_delete,
                (PublishOptionsFragment) fragment).show(options.getFragmentManager(), "alert_dialog");
        idle();
        optionsController.recreate();
        idle();
        options = optionsController.get();
        ((AlertDialog) ((DialogFragment) options.getFragmentManager().findFragmentByTag("alert_dialog")).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the delete starts the main screen.
        assertEquals(OBActivity.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
    }

    /** Signs alice in and waits for the main screen's timeline of published posts. */
    private OBActivity openTimeline() throws Exception {
        // More than two rows are awaited so tests can rely on the seeded posts being listed.
        mMain = startMainScreen();
        final OBActivity main = mMain.get();
        waitFor("timeline", () -> timeline(main) != null && timeline(main).getCount() > 2);
        return main;
    }

    /** Opens the editor on a timeline post through its row menu's "edit". */
    private EditBlogItemActivity editFromTimeline(OBActivity main, String title) {
        ListView timeline = timeline(main);
        // Each timeline row has its own settings button, which opens a menu whose first item is
        // edit.
        row(timeline, rowOf(timeline, title)).findViewById(R.id.settings).performClick();
        clickItem(0);
        return startNext(main, EditBlogItemActivity.class);
    }

    /** Drags a row by its handle onto another row with the finger. */
    private static void drag(Activity activity, ListView list, int from, int to) {
        // The gesture starts at the centre of the handle, since a drag only begins on the row's
        // handle.
        View handle = row(list, from).findViewById(R.id.icon);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        float x = at[0] + handle.getWidth() / 2f;
        float y = at[1] + handle.getHeight() / 2f;
        // The target is two pixels below the top of the target row, kept in y of the reused array.
        row(list, to).getLocationInWindow(at);
        // The finger moves 5 pixels per step, downward when the target is below the handle and
        // upward otherwise.
        float step = at[1] + 2 > y ? 5 : -5;
        View window = activity.getWindow().getDecorView();
        // Every event in the gesture uses this down time as its start, as a real touch stream
        // does.
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves stop once within 5 pixels of the target. For example, a handle at y 150 and a
        // target at 100 take nine steps and stop at 105.
        while (Math.abs(at[1] + 2 - y) > 5) {
            y += step;
            // Frames run between moves so the list's drag animations and position updates keep
            // pace with the finger.
            runFrames(20);
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // The drop animation gets up to 300 frames; the assertion fails the test if the looper
        // still has tasks after that.
        runFrames(300);
        assertTrue("still animating the drop", shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * Runs the main looper's tasks one by one with the clock moving on between them: the list's
     * drag animations post themselves again at once until their time is up.
     */
    private static void runFrames(int max) {
        // The cap keeps a task that posts itself again from looping forever. The loop also ends
        // early once the looper is idle.
        for (int i = 0; i < max && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            // The clock moves 5 ms before each task, so 300 frames let about 1.5 seconds of
            // animation time pass.
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** Presses and releases a key on the view. */
    private static void key(View view, int keyCode) {
        // The key goes to the view directly as a down then an up, as a press does; frames and an
        // idle follow so the selection and any click settle.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        runFrames(20);
        idle();
    }

    /** Presses Back and sees the editor ask to save the changes. */
    private static void backAsksToSave(Activity editor) {
        editor.onBackPressed();
        idle();
        // The latest dialog must be showing and carry the changes-made message, so Back must not
        // leave the editor at once.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(editor.getString(R.string.dialog_message_changes_made), message(dialog));
    }

    /** Taps the title and types the new one in its dialog. */
    private void editTitle(Activity activity, String title) {
        // The title view opens a dialog with a text field.
        title(activity).performClick();
        typeInDialog(title);
    }

    /**
     * Fills the first text field of the latest alert dialog and confirms it with the positive
     * button. It fails when the dialog has no text field.
     */
    private void typeInDialog(String text) {
        // Idling first lets the click that opens the dialog finish, so the latest dialog is the
        // new one.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = findEditText(dialog.getWindow().getDecorView());
        assertNotNull("no text field", field);
        field.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search from the given view, returning the first EditText in child order, or null
     * when the tree has none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Picks a row of the latest alert dialog's list by index. Idling before and after lets the
     * dialog show and the picked action run.
     */
    private static void clickItem(int index) {
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    /** Sends the finished activity's result back to the one that started it. */
    private static void returnResult(Activity from, Activity started) {
        // The started activity must have finished, or there is no result to hand back.
        assertTrue(started.isFinishing());
        // The started intent identifies the request, so the caller's result handler gets the code,
        // result intent and request code of the call that started it.
        shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(),
                shadowOf(started).getResultIntent());
        idle();
    }

    /**
     * The fragment currently in the main screen's container, which is either the timeline or the
     * editor for a new post.
     */
    private static Fragment container(OBActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Returns null while the container holds another fragment or one with no view yet, so waitFor
     * conditions test for null first.
     */
    private static ListView timeline(OBActivity main) {
        Fragment fragment = container(main);
        if (!(fragment instanceof BlogItemsFragment) || fragment.getView() == null) {
            return null;
        }
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    /**
     * Searches by adapter position, not visible child, so rows off screen are found too. Items
     * must be BlogItem.
     */
    private static int rowOf(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((BlogItem) list.getAdapter().getItem(i)).getTitle())) {
                return i;
            }
        }
        // fail throws, so -1 is never returned; callers use rowOf alone as a check that a title is
        // listed.
        fail("no row " + title);
        return -1;
    }

    /**
     * Returns the view shown for an adapter position. Off-screen positions are first scrolled into
     * view with setSelection.
     */
    private static View row(ListView list, int position) {
        idle();
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            idle();
        }
        // Children are numbered from the first visible position: with position 3 first on screen,
        // position 5 is child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("no row at " + position, row);
        return row;
    }

    /**
     * Reads the text view with id text inside the row at the given position.
     */
    private static String rowText(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.text)).getText().toString();
    }

    /** The editor's view, in the editor's screen or in the main screen's content. */
    private static View editor(Activity activity) {
        return activity.getFragmentManager().findFragmentById(
                activity instanceof OBActivity ? R.id.container : R.id.fragment).getView();
    }

    /**
     * In the editor, the text view with id text is the title.
     */
    private static TextView title(Activity activity) {
        return (TextView) editor(activity).findViewById(R.id.text);
    }

    private static DragSortListView sections(Activity activity) {
        return (DragSortListView) editor(activity).findViewById(android.R.id.list);
    }

    /**
     * Reads the list's input adapter, so only the editor's section entries are counted.
     */
    private static int count(Activity activity) {
        return sections(activity).getInputAdapter().getCount();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The message text of a dialog shown through the alert dialog shadow.
     */
    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }
}
