/*
 * Drives each section editor end to end through the post editor. Every test opens a new post and
 * starts an editor from the add-section bar; the two recreate tests build it with a controller
 * they keep. The test fills the editor, confirms it and hands its result back, then checks both
 * the row the post editor's list shows and the section as the database holds it. The recreate
 * tests instead check that a dialog left open keeps reaching the editor after it is rebuilt under
 * it. The private helpers at the end read the shown alert's message, gather a range's StyleSpan
 * styles and find the text editor's image dialog.
 */
package com.lanranor.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanranor.android.R;
import com.lanranor.android.activities.EditActivity;
import com.lanranor.android.model.WebServicesManager;
import com.lanranor.android.model.objects.Image;
import com.lanranor.android.model.objects.ImagesSection;
import com.lanranor.android.model.objects.LinkSection;
import com.lanranor.android.model.objects.QuoteSection;
import com.lanranor.android.model.objects.Section;
import com.lanranor.android.model.objects.TextSection;
import com.lanranor.android.model.objects.VideoSection;

import fr.obdelor.widget.SelectableEditText;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SectionEditorsTest extends SectionEditorTestCase {

    @Test
    public void quoteNeedsItsTextAndIsSavedWithLinkAndAuthor() throws Exception {
        openNewPost();
        EditActivity editor = addSection(R.id.btn_quote_section, EditActivity.class);
        // A fresh quote editor keeps confirm off until its text is filled; link and author are set
        // as well so all three can be checked after saving.
        assertFalse(confirmItem(editor).isEnabled());

        ((EditText) editor.findViewById(R.id.text)).setText("Less is more");
        ((EditText) editor.findViewById(R.id.link)).setText("http://example.com/quote");
        ((EditText) editor.findViewById(R.id.author)).setText("Mies");
        confirm(editor);
        returnTo(editor);

        // The quote row shows text and author joined by a newline, so the author appears on the
        // line under the quote.
        assertEquals("Less is more\nMies", ((TextView) row(0).findViewById(R.id.text)).getText().toString());
        // The section is looked up again through stored(), so these checks read what the database
        // kept rather than the object the post holds in memory.
        QuoteSection saved = (QuoteSection) stored(editingPost().getSections().get(0));
        assertEquals("Less is more", saved.getText());
        assertEquals("http://example.com/quote", saved.getLink());
        assertEquals("Mies", saved.getAuthor());
    }

    @Test
    public void linkEnablesConfirmAndIsSavedWithItsText() throws Exception {
        openNewPost();
        EditActivity editor = addSection(R.id.btn_link_section, EditActivity.class);
        assertFalse(confirmItem(editor).isEnabled());

        ((EditText) editor.findViewById(R.id.link)).setText("http://example.com/");
        ((EditText) editor.findViewById(R.id.text)).setText("An example");
        confirm(editor);
        returnTo(editor);

        // A link row splits its content: the address goes to text_url and the label to text.
        assertEquals("http://example.com/", ((TextView) row(0).findViewById(R.id.text_url)).getText().toString());
        assertEquals("An example", ((TextView) row(0).findViewById(R.id.text)).getText().toString());
        LinkSection saved = (LinkSection) stored(editingPost().getSections().get(0));
        assertEquals("http://example.com/", saved.getLink());
        assertEquals("An example", saved.getText());
    }

    @Test
    public void textKeepsItsOtherStylesAndReopensWithItsHeadingAndImage() throws Exception {
        openNewPost();
        EditActivity editor = addSection(R.id.btn_text_section, EditActivity.class);
        SelectableEditText text = (SelectableEditText) editor.findViewById(R.id.text);
        // Offsets used below: "Title" is 0 to 5, "Some words here" 6 to 21, "Sub" 22 to 25, an
        // empty line at 26 and "Code" 27 to 31, the end of the text.
        text.setText("Title\nSome words here\nSub\n\nCode");

        // Selects "Some words" (6 plus 10 characters gives 16) and turns bold, italic, strike and
        // link on over it; the link's address comes from the prompt answer() fills.
        text.setSelection(6, 16);
        click(editor, R.id.bold_button);
        click(editor, R.id.italic_button);
        click(editor, R.id.strike_button);
        click(editor, R.id.link_button);
        answer("http://example.com/");
        // Bold off: the link button is still on, so the link is asked for again; cancel it.
        click(editor, R.id.bold_button);
        press(DialogInterface.BUTTON_NEGATIVE);
        // With bold turned off again, italic must be the only style left among the StyleSpans,
        // while the strike and the one link set earlier survive.
        Editable s = text.getText();
        // styles() collects styles into a set, so two italic spans over the range still compare
        // equal to a single ITALIC.
        assertEquals(Collections.singleton(Typeface.ITALIC), styles(s, 6, 16));
        assertTrue(s.getSpans(6, 16, StrikethroughSpan.class).length > 0);
        URLSpan[] links = s.getSpans(6, 16, URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("http://example.com/", links[0].getURL());

        // After switch_button, heading 2 is applied to "Title"; the same heading then goes on
        // "Sub" and preformatted on "Code".
        text.setSelection(0, 5);
        click(editor, R.id.switch_button);
        click(editor, R.id.format_heading2_button);
        text.setSelection(22, 25); // a heading on a later line too
        click(editor, R.id.format_heading2_button);
        text.setSelection(27, 31);
        click(editor, R.id.format_preformatted_button);

        // The image source list's entry 1 leads to an address prompt, as in the images test, and
        // then to the dialog with position and size choices.
        click(editor, R.id.image_button);
        pick(1);
        answer("http://localhost:8089/files/garden-1.png");
        // The image dialog is found by its OK button, since it is no plain AlertDialog that
        // latestAlert() could reach.
        Dialog imageDialog = imageDialog();
        ((RadioButton) imageDialog.findViewById(R.id.image_position_right)).setChecked(true);
        ((RadioButton) imageDialog.findViewById(R.id.image_size_large)).setChecked(true);
        imageDialog.findViewById(R.id.text_section_image_ok_button).performClick();
        confirm(editor);
        returnTo(editor);

        View row = row(0);
        assertTrue(((TextView) row.findViewById(R.id.text)).getText().toString().contains("Some words here"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.image).getVisibility());
        TextSection saved = (TextSection) stored(editingPost().getSections().get(0));
        // Heading 2 is stored as an h4 tag and preformatted as pre; the reopen checks below must
        // map them back to the same buttons.
        assertTrue(saved.getText().startsWith("<h4>Title</h4>"));
        assertTrue(saved.getText().contains("<h4>Sub</h4>"));
        assertTrue(saved.getText().endsWith("<pre>Code</pre>"));
        Image image = saved.getFirstImage();
        assertEquals("http://localhost:8089/files/garden-1.png", image.getUrl());
        assertEquals("right", image.getAlignment());
        // The large size choice is saved as 600 and the right position as "right".
        assertEquals(600, image.getSize());

        // Tapping the row makes the post editor start a new editor for the saved section, which
        // openEditor picks up from its started intents.
        ListView list = (ListView) mMain.findViewById(R.id.container).findViewById(android.R.id.list);
        list.performItemClick(row, 0, 0);
        EditActivity reopened = openEditor(EditActivity.class);
        text = (SelectableEditText) reopened.findViewById(R.id.text);
        // Moving the selection updates which format buttons show as selected: on the title's line
        // only heading 2 is, and the image button too since the section has an image.
        text.setSelection(0, 5);
        assertTrue(reopened.findViewById(R.id.format_heading2_button).isSelected());
        assertFalse(reopened.findViewById(R.id.format_heading1_button).isSelected());
        assertFalse(reopened.findViewById(R.id.format_heading3_button).isSelected());
        assertTrue(reopened.findViewById(R.id.image_button).isSelected());
        text.setSelection(22, 25);
        assertTrue(reopened.findViewById(R.id.format_heading2_button).isSelected());
        // The last four characters are "Code", the preformatted line.
        text.setSelection(text.length() - 4, text.length());
        assertTrue(reopened.findViewById(R.id.format_preformatted_button).isSelected());
    }

    @Test
    public void imagesRefusesAPageAddressAndSavesAGalleryImageWithItsDescriptionAsCover() throws Exception {
        openNewPost();
        EditActivity editor = addSection(R.id.btn_images_section, EditActivity.class);
        pick(1); // From an address (no camera here)
        // An address with no scheme pointing at a page is answered with the invalid-address alert,
        // and confirm stays off.
        answer("example.com/page.html");
        assertInvalidUrl(editor);
        assertFalse(confirmItem(editor).isEnabled());

        // Tapping the image area brings back the source list, whose entry 0 starts a content pick.
        click(editor, R.id.image);
        pick(0); // Choose from gallery
        Intent gallery = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // A real 480 by 360 PNG is written to the cache so the URI handed back points at a
        // readable image.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tulips.png");
        ImageIO.write(new BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB), "png", file);
        // receiveResult delivers the pick to the editor as the system would after the gallery
        // returns.
        shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        click(editor, R.id.description_layout);
        answer("Tulips");
        assertEquals("Tulips", ((TextView) editor.findViewById(R.id.description_value)).getText().toString());
        // cover_picture is checked without being tapped; the last check ties this to the post's
        // cover being this section's first image.
        assertTrue(((CheckedTextView) editor.findViewById(R.id.cover_picture)).isChecked());
        confirm(editor);
        returnTo(editor);

        assertNotNull(row(0).findViewById(R.id.image));
        Section section = editingPost().getSections().get(0);
        ImagesSection saved = (ImagesSection) stored(section);
        assertEquals("Tulips", saved.getDescription());
        assertEquals(Uri.fromFile(file), saved.getFirstImage().getUri());
        // assertSame requires the very object, not an equal copy.
        assertSame(section.getFirstImage(), editingPost().getCoverImage());
    }

    @Test
    public void videoAddressIsLookedUpThroughEmbedlyAndSavedWithItsThumbnailAsCover() throws Exception {
        openNewPost();
        EditActivity editor = addSection(R.id.btn_video_section, EditActivity.class);
        // An address without scheme fails; the invalid alert's positive button retries and the
        // prompt opens again.
        answer("www.example.com/clip");
        assertInvalidUrl(editor);
        press(DialogInterface.BUTTON_POSITIVE); // Retry
        answer("https://www.youtube.com/watch?v=tulips42");
        // The test waits until the manager holds an Embedly object, then idle() lets the main
        // looper run what the answer posts, after which the progress view must be gone.
        final WebServicesManager manager = WebServicesManager.getInstance(editor);
        waitFor("Embedly", () -> manager.getEmbedlyObject() != null);
        idle();
        assertEquals(View.GONE, editor.findViewById(R.id.progress).getVisibility());
        click(editor, R.id.description_layout);
        answer("Tulips in the wind");
        confirm(editor);
        returnTo(editor);

        assertNotNull(row(0).findViewById(R.id.play_button));
        Section section = editingPost().getSections().get(0);
        VideoSection saved = (VideoSection) stored(section);
        // The watch address is saved in its embed form, and the thumbnail address is the test
        // server's file for that clip.
        assertEquals("https://www.youtube.com/embed/tulips42", saved.getUrl());
        assertEquals("http://localhost:8089/files/embed-youtube-tulips42.png", saved.getFirstImage().getUrl());
        assertEquals("Tulips in the wind", saved.getDescription());
        assertSame(section.getFirstImage(), editingPost().getCoverImage());
    }

    @Test
    public void videoRetryReachesTheEditorRecreatedUnderIt() throws Exception {
        openNewPost();
        mMain.findViewById(R.id.btn_video_section).performClick();
        // The editor is built here with a controller kept by the test, not through openEditor, so
        // it can be recreated.
        ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class,
                shadowOf(mMain).getNextStartedActivity()).setup();
        idle();
        answer("www.example.com/clip");
        assertInvalidUrl(controller.get());

        // recreate() rebuilds the activity; the alert lives in a DialogFragment tagged
        // alert_dialog, so it is found in the new activity's fragment manager and its Retry must
        // reach the new editor.
        controller.recreate();
        idle();
        EditActivity editor = controller.get();
        ((AlertDialog) ((DialogFragment) editor.getFragmentManager().findFragmentByTag("alert_dialog")).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Retry
        idle();
        answer("https://www.youtube.com/watch?v=tulips42");
        final WebServicesManager manager = WebServicesManager.getInstance(editor);
        waitFor("Embedly", () -> manager.getEmbedlyObject() != null);
        idle();
        // Confirm turning on shows the address reached the recreated editor rather than the
        // destroyed one.
        assertTrue(confirmItem(editor).isEnabled());
    }

    @Test
    public void imagesSourceMenuReachesTheEditorRecreatedUnderIt() throws Exception {
        openNewPost();
        mMain.findViewById(R.id.btn_images_section).performClick();
        ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class,
                shadowOf(mMain).getNextStartedActivity()).setup();
        idle();

        controller.recreate();
        idle();
        EditActivity editor = controller.get();
        // The source menu is restored as the DialogFragment tagged context_menu_dialog; item 0
        // starts the gallery pick from the new editor.
        DialogFragment menu = (DialogFragment) editor.getFragmentManager().findFragmentByTag("context_menu_dialog");
        shadowOf((AlertDialog) menu.getDialog()).clickOnItem(0); // Choose from gallery
        idle();
        Intent gallery = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tulips.png");
        ImageIO.write(new BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB), "png", file);
        shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Confirm enabled after the result shows the image reached the rebuilt editor.
        assertTrue(confirmItem(editor).isEnabled());
    }

    /** The invalid address dialog is shown. */
    private static void assertInvalidUrl(Activity editor) {
        // Compares the shown alert's message with the resource text, so a change of wording in the
        // resource does not break the test.
        assertEquals(editor.getString(R.string.dialog_message_invalid_url),
                shadowOf(latestAlert()).getMessage().toString());
    }

    /** The styles of the StyleSpans over the range. */
    private static Set<Integer> styles(Spanned text, int start, int end) {
        // A TreeSet keeps the styles sorted and without repeats, so the result compares by content
        // with any other set.
        Set<Integer> styles = new TreeSet<Integer>();
        for (StyleSpan span : text.getSpans(start, end, StyleSpan.class)) {
            styles.add(span.getStyle());
        }
        return styles;
    }

    /** The text editor's image dialog. */
    private static Dialog imageDialog() {
        // Dialogs already closed, such as the prompts before it, are passed over through
        // isShowing, and only a dialog holding the image OK button is returned.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.text_section_image_ok_button) != null) {
                return dialog;
            }
        }
        // Failing here names the missing dialog instead of giving a null pointer later.
        throw new AssertionError("no image dialog");
    }
}
