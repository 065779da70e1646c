package com.lanranor.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.lanranor.android.R;
import com.lanranor.android.activities.EditActivity;
import com.lanranor.android.model.objects.LinkSection;
import com.lanranor.android.model.objects.QuoteSection;

import org.junit.Test;

public class SectionEditorsTest extends SectionEditorTestCase {

    @Test
    public void quoteNeedsItsTextAndIsSavedWithLinkAndAuthor() throws Exception {
        openNewPost();
        EditActivity editor = addSection(R.id.btn_quote_section, EditActivity.class);
        assertFalse(confirmItem(editor).isEnabled());

        ((EditText) editor.findViewById(R.id.text)).setText("Less is more");
        ((EditText) editor.findViewById(R.id.link)).setText("http://example.com/quote");
        ((EditText) editor.findViewById(R.id.author)).setText("Mies");
        confirm(editor);
        returnTo(editor);

        assertEquals("Less is more\nMies", ((TextView) row(0).findViewById(R.id.text)).getText().toString());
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

        assertEquals("http://example.com/", ((TextView) row(0).findViewById(R.id.text_url)).getText().toString());
        assertEquals("An example", ((TextView) row(0).findViewById(R.id.text)).getText().toString());
        LinkSection saved = (LinkSection) stored(editingPost().getSections().get(0));
        assertEquals("http://example.com/", saved.getLink());
        assertEquals("An example", saved.getText());
    }
}
