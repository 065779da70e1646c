/*
 * Section that holds one attached file plus a free-text description, moving between a JSON form, a
 * database row and an in-memory copy. The description is stored in the section's own row through
 * put, while the file is loaded by section id in the cursor constructor and written separately
 * through addFile. A newly saved section therefore needs addFile called once its id is known.
 * parse and the cursor constructor both let the superclass fill shared fields before setting the
 * two of their own, and clone deep-copies the file so the copies can be edited independently.
 */
package com.lanranor.android.model.objects;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanranor.android.model.DatabaseManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FileSection extends Section {

    /**
     * Type tag assigned to mClass and written as "class" in serialize; it tells this section kind
     * apart from the others.
     */
    public static final String CLASS = "file";

    private static final String KEY_FILE = "file";
    private static final String KEY_DESCRIPTION = "description";

    private String mDescription;
    private File mFile;

    public FileSection() {
        super();
        mClass = CLASS;
    }

    /**
     * Only a non-null "description" column is taken here; other columns are ignored. The file is
     * looked up with this section's id, so mId must already be set by the superclass constructor.
     */
    public FileSection(DatabaseManager databaseManager, Cursor cursor) {
        super(databaseManager, cursor);
        String[] keys = cursor.getColumnNames();
        for (int i = 0; i < keys.length; i++) {
            if (cursor.isNull(i)) {
                continue;
            }
            if (keys[i].equals("description")) {
                mDescription = cursor.getString(i);
            }
        }
        mFile = databaseManager.getFile(mId);
    }

    @Override
    public void parse(JSONObject jsonObject) {
        super.parse(jsonObject);
        if (jsonObject != null) {
            if (!jsonObject.isNull(KEY_DESCRIPTION)) {
                mDescription = jsonObject.optString(KEY_DESCRIPTION);
            }
            // A missing or non-object "file" value leaves any existing mFile untouched rather than
            // clearing it.
            JSONObject jsonFile = jsonObject.optJSONObject(KEY_FILE);
            if (jsonFile != null) {
                mFile = new File();
                mFile.parse(jsonFile);
            }
        }
    }

    @Override
    public JSONObject serialize() {
        // Writes only class, description and file, with nothing from the superclass; absent values
        // become explicit JSON nulls instead of being left out.
        JSONObject jsonSection = new JSONObject();
        try {
            jsonSection.put("class", CLASS);
            jsonSection.put(KEY_DESCRIPTION, (mDescription != null) ? mDescription : JSONObject.NULL);
            jsonSection.put(KEY_FILE, (mFile != null) ? mFile.serialize() : JSONObject.NULL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonSection;
    }

    @Override
    protected ContentValues put(DatabaseManager databaseManager, ContentValues values) {
        values = super.put(databaseManager, values);
        // The file is not part of this row; addFile stores it in its own place.
        values.put("description", mDescription);
        return values;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        FileSection section = (FileSection) super.clone();
        if (mFile != null) {
            section.mFile = (File) mFile.clone();
        }
        return section;
    }

    @Override
    public boolean isEmpty() {
        // Empty when there is no file, or when both its basepath and filepath are null or blank.
        // && binds before ||, so one non-empty path is enough to count as filled.
        return (mFile == null || (mFile.getBasepath() == null || mFile.getBasepath().length() == 0) && (mFile.getFilepath() == null || mFile.getFilepath().length() == 0));
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(super.toString());
        builder.append("\ndescription: " + mDescription);
        return builder.toString();
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    public File getFile() {
        return mFile;
    }

    /**
     * Does nothing until the section has a database id (not -1) and a file. The file is linked to
     * this section's id first. A file whose id is still -1 is then inserted, while one loaded from
     * the database is updated.
     */
    public void addFile(DatabaseManager databaseManager) {
        if (mId != -1 && mFile != null) {
            mFile.setSectionId(mId);
            if (mFile.getId() == -1) {
                databaseManager.addFile(mFile);
            } else {
                databaseManager.updateFile(mFile);
            }
        }
    }
}
