/*
 * A section of a class the app does not model, kept as its whole JSON object so it can be stored
 * and sent back unchanged. The object is saved as a JSON string in the representation column and
 * rebuilt from it when read through a Cursor.
 */
package com.lanranor.android.model.objects;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanranor.android.model.DatabaseManager;

import org.json.JSONException;
import org.json.JSONObject;

public class UnknownSection extends Section {


    public static final String CLASS = "unknown";
    public static final String DATABASE_KEY_REPRESENTATION = "representation";

    private JSONObject mRepresentation;

    public UnknownSection() {
        mClass = CLASS;
    }

    /**
     * A representation column that is not valid JSON is logged and leaves mRepresentation null.
     */
    public UnknownSection(DatabaseManager databaseManager, Cursor cursor) {
        super(databaseManager, cursor);
        String[] keys = cursor.getColumnNames();
        for (int i = 0; i < keys.length; i++) {
            if (!cursor.isNull(i)) {
                String key = keys[i];
                try {
                    if (key.equals(DATABASE_KEY_REPRESENTATION)) {
                        mRepresentation = new JSONObject(cursor.getString(i));
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    @Override
    public void parse(JSONObject object) {
        super.parse(object);
        mRepresentation = object;
    }

    /**
     * Returns the stored object itself, not a copy, so changes made by the caller show up in this
     * section.
     */
    @Override
    public JSONObject serialize() {
        return mRepresentation;
    }

    @Override
    protected ContentValues put(DatabaseManager databaseManager, ContentValues contentValues) {
        contentValues = super.put(databaseManager, contentValues);
        contentValues.put(DATABASE_KEY_REPRESENTATION, mRepresentation.toString());
        return contentValues;
    }

    /**
     * Copies the representation by writing it to a string and parsing it again, so the clone and
     * the original do not share one JSONObject.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        UnknownSection newUnknownSection = (UnknownSection) super.clone();
        try {
            if (mRepresentation != null) {
                newUnknownSection.mRepresentation = new JSONObject(mRepresentation.toString());
            }
        } catch (JSONException exception) { }
        return newUnknownSection;
    }

    /**
     * Never reports empty, whatever the representation holds.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(super.toString());
        s.append("\n" + DATABASE_KEY_REPRESENTATION + ": " + mRepresentation);
        return s.toString();
    }
}
