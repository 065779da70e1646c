package com.lanranor.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.lanranor.android.AppTestCase;
import com.lanranor.android.OBActivity;
import com.lanranor.android.R;
import com.lanranor.android.model.DatabaseManager;
import com.lanranor.android.model.WebServicesManager;
import com.lanranor.android.model.objects.BlogItem;
import com.lanranor.android.model.objects.Section;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared steps of the section editor tests: alice opens a new post from the drawer, adds a section
 * with the add-section bar, and the editor's result is handed back to the post editor.
 */
public abstract class SectionEditorTestCase extends AppTestCase {

    protected OBActivity mMain;
    private Intent mEditorIntent;

    /** Signs alice in and opens "new post" in the main screen's drawer. */
    protected void openNewPost() throws Exception {
        mMain = startMainScreen().get();
        ListView drawer = (ListView) mMain.findViewById(R.id.navigation_drawer).findViewById(android.R.id.list);
        drawer.performItemClick(null, 1, 1);
        idle();
    }

    /** Taps a button of the add-section bar and creates the editor it starts. */
    protected <T extends Activity> T addSection(int buttonId, Class<T> editorClass) {
        mMain.findViewById(buttonId).performClick();
        return openEditor(editorClass);
    }

    /** Creates the editor the post editor started last. */
    protected <T extends Activity> T openEditor(Class<T> editorClass) {
        mEditorIntent = shadowOf(mMain).getNextStartedActivity();
        assertNotNull("no editor started", mEditorIntent);
        assertEquals(editorClass.getName(), mEditorIntent.getComponent().getClassName());
        T editor = Robolectric.buildActivity(editorClass, mEditorIntent).setup().get();
        idle();
        return editor;
    }

    /** Hands the finished editor's result back to the post editor, as the system does. */
    protected void returnTo(Activity editor) {
        assertEquals("editor finished", true, editor.isFinishing());
        shadowOf(mMain).receiveResult(mEditorIntent, shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
        idle();
    }

    /** The row the post editor's section list shows at the position. */
    protected View row(int position) {
        ListView list = (ListView) mMain.findViewById(R.id.container).findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The editor's confirm item as the toolbar shows it. */
    protected static MenuItem confirmItem(Activity editor) {
        idle();
        return shadowOf(editor).getOptionsMenu().findItem(R.id.action_confirlm);
    }

    /** Taps the editor's confirm item. */
    protected static void confirm(Activity editor) {
        assertTrue("confirm enabled", confirmItem(editor).isEnabled());
        shadowOf(editor).clickMenuItem(R.id.action_confirlm);
        idle();
    }

    /** Clicks the view of the activity. */
    protected static void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    /** The dialog shown last. */
    protected static AlertDialog latestAlert() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the text field of the dialog shown last and presses its positive button. */
    protected static void answer(String text) {
        AlertDialog dialog = latestAlert();
        View view = shadowOf(dialog).getView();
        while (!(view instanceof EditText)) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        ((EditText) view).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Presses a button of the dialog shown last. */
    protected static void press(int which) {
        latestAlert().getButton(which).performClick();
        idle();
    }

    /** Picks an entry of the list dialog shown last. */
    protected static void pick(int index) {
        shadowOf(latestAlert()).clickOnItem(index);
        idle();
    }

    /** The post being edited. */
    protected BlogItem editingPost() {
        return WebServicesManager.getInstance(mMain).getEditingBlogItem();
    }

    /** The section as the database holds it. */
    protected Section stored(Section section) {
        return DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getSection(section.getId());
    }
}
