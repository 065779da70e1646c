/*
 * Holds one source record belonging to a section and moves it between three forms: a JSON object
 * through parse and serialize, a database row read through a Cursor, and ContentValues built by
 * put for inserts and updates. The JSON side and the database side use separate key constants, and
 * for the third string field the JSON key and the column name differ, so the two sets must not be
 * swapped.
 */
package com.lanranor.android.model.objects;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanranor.android.model.DatabaseManager;

import fr.obdelor.webservices.model.JSONParsable;

import org.json.JSONException;
import org.json.JSONObject;

public class Source implements DatabaseObject, JSONParsable, Cloneable {


    /**
     * Keys used only on the JSON side; the database side uses the DATABASE_KEY_ constants below.
     */
    private static final String KEY_URL = "url";
    private static final String KEY_DEEZER_ID = "id_deezer";
    private static final String KEY_PROVIDER = "provider";


    public static final String DATABASE_KEY_ID = "_id";
    public static final String DATABASE_KEY_SECTION_ID = "section_id";
    public static final String DATABASE_KEY_URL = "url";
    public static final String DATABASE_KEY_DEEZER_ID = "deezer_id";
    public static final String DATABASE_KEY_PROVIDER = "provider";

    /**
     * Starts at -1 from the no-argument constructor, while the Cursor constructor leaves it at 0
     * when the _id column is absent or NULL.
     */
    private long mId;
    private long mSectionId;
    private String mDeezerId;
    private String mProvider;
    private String mUrl;

    public Source() {
        mId = -1;
    }

    /**
     * Fills fields by matching each column name against the DATABASE_KEY_ constants, so column
     * order does not matter; unknown columns are ignored and NULL columns leave the field at its
     * default, 0 or null.
     */
    public Source(Cursor cursor) {
        String[] keys = cursor.getColumnNames();
        for (int i = 0; i < keys.length; i++) {
            if (!cursor.isNull(i)) {
                String key = keys[i];
                if (key.equals(DATABASE_KEY_ID)) {
                    mId = cursor.getLong(i);
                } else if (key.equals(DATABASE_KEY_SECTION_ID)) {
                    mSectionId = cursor.getLong(i);
                } else if (key.equals(DATABASE_KEY_URL)) {
                    mUrl = cursor.getString(i);
                } else if (key.equals(DATABASE_KEY_PROVIDER)) {
                    mProvider = cursor.getString(i);
                } else if (key.equals(DATABASE_KEY_DEEZER_ID)) {
                    mDeezerId = cursor.getString(i);
                }
            }
        }
    }

    /**
     * Only keys that are present and not JSON null overwrite a field, so parsing a partial object
     * keeps the values already set; a null object changes nothing.
     */
    @Override
    public void parse(JSONObject object) {
        if (object != null) {
            if (!object.isNull(KEY_URL)) {
                mUrl = object.optString(KEY_URL);
            }
            if (!object.isNull(KEY_PROVIDER)) {
                mProvider = object.optString(KEY_PROVIDER);
            }
            if (!object.isNull(KEY_DEEZER_ID)) {
                mDeezerId = object.optString(KEY_DEEZER_ID);
            }
        }
    }

    /**
     * Every key is always written, with JSONObject.NULL standing for a missing field, so parse on
     * the result gives a fresh Source the same three strings.
     */
    public JSONObject serialize() {
        JSONObject object = new JSONObject();
        try {
            object.put(KEY_URL, mUrl != null ? mUrl : JSONObject.NULL);
            object.put(KEY_PROVIDER, mProvider != null ? mProvider : JSONObject.NULL);
            object.put(KEY_DEEZER_ID, mDeezerId != null ? mDeezerId : JSONObject.NULL);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return object;
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public void setId(long id) {
        mId = id;
    }

    /**
     * Insert and update write the same columns; both go through put.
     */
    @Override
    public ContentValues add(DatabaseManager databaseManager, ContentValues contentValues) {
        return put(databaseManager, contentValues);
    }

    @Override
    public ContentValues update(DatabaseManager databaseManager, ContentValues contentValues) {
        return put(databaseManager, contentValues);
    }

    /**
     * Creates the ContentValues when given null, otherwise adds to the caller's instance and
     * returns it. The _id column is not written here.
     */
    private ContentValues put(DatabaseManager databaseManager, ContentValues contentValues) {
        if (contentValues == null) {
            contentValues = new ContentValues();
        }
        contentValues.put(DATABASE_KEY_SECTION_ID, mSectionId);
        contentValues.put(DATABASE_KEY_URL, mUrl);
        contentValues.put(DATABASE_KEY_PROVIDER, mProvider);
        contentValues.put(DATABASE_KEY_DEEZER_ID, mDeezerId);
        return contentValues;
    }

    /**
     * Object.clone makes a shallow copy; every field is a long or an immutable String, so the copy
     * shares no mutable state.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public void setSectionId(long sectionId) {
        mSectionId = sectionId;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setProvider(String provider) {
        mProvider = provider;
    }

    public void setDeezerId(String deezerId) {
        mDeezerId = deezerId;
    }

    public long getSectionId() {
        return mSectionId;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getProvider() {
        return mProvider;
    }

    public String getDeezerId() {
        return mDeezerId;
    }

    /**
     * Lists the database column names with their values, one per line, after the default Object
     * text.
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(super.toString());
        s.append("\n" + DATABASE_KEY_ID + ": " + mId);
        s.append("\n" + DATABASE_KEY_SECTION_ID + ": " + mSectionId);
        s.append("\n" + DATABASE_KEY_URL + ": " + mUrl);
        s.append("\n" + DATABASE_KEY_PROVIDER + ": " + mProvider);
        s.append("\n" + DATABASE_KEY_DEEZER_ID + ": " + mDeezerId);
        return s.toString();
    }
}
