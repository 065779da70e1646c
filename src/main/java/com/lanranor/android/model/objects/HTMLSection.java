/*
 * Section carrying a single HTML text string, kept under the JSON key "html" but in the database
 * column "text". The cursor constructor, parse and put each let the superclass handle the shared
 * fields before touching the text.
 */
package com.lanranor.android.model.objects;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanranor.android.model.DatabaseManager;

import org.json.JSONException;
import org.json.JSONObject;

public class HTMLSection extends Section {

    public static final String CLASS = "html";

    /**
     * The JSON name differs from the "text" column used in the cursor constructor and put, so each
     * side must be changed on its own terms.
     */
    private static final String KEY_TEXT = "html";

    private String mText;

    public HTMLSection() {
        super();
        mClass = CLASS;
    }

    public HTMLSection(DatabaseManager databaseManager, Cursor cursor) {
        super(databaseManager, cursor);
        String[] keys = cursor.getColumnNames();
        for (int i = 0; i < keys.length; i++) {
            if (cursor.isNull(i)) {
                continue;
            }
            if (keys[i].equals("text")) {
                mText = cursor.getString(i);
            }
        }
    }

    @Override
    public void parse(JSONObject jsonObject) {
        super.parse(jsonObject);
        // A null or absent key keeps the current text rather than clearing it.
        if (jsonObject != null && !jsonObject.isNull(KEY_TEXT)) {
            mText = jsonObject.optString(KEY_TEXT);
        }
    }

    @Override
    public JSONObject serialize() {
        JSONObject jsonSection = new JSONObject();
        try {
            jsonSection.put("class", CLASS);
            jsonSection.put(KEY_TEXT, (mText != null) ? mText : JSONObject.NULL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonSection;
    }

    @Override
    protected ContentValues put(DatabaseManager databaseManager, ContentValues values) {
        values = super.put(databaseManager, values);
        values.put("text", mText);
        return values;
    }

    @Override
    public boolean isEmpty() {
        // A lone empty paragraph "<p></p>" counts as empty, just like null or ""; added whitespace
        // or any other markup makes the section non-empty.
        return mText == null || mText.length() == 0 || mText.equals("<p></p>");
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(super.toString());
        builder.append("\ntext: " + mText);
        return builder.toString();
    }

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
