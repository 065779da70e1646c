/*
 * Section holding an ordered list of Image objects plus a description. The description is stored
 * in the section's own row through put, while the images are fetched by section id in the cursor
 * constructor and are not part of that row. parse numbers each image by its index in the JSON
 * array, so the order is kept, and serialize writes the images back in list order.
 */
package com.lanranor.android.model.objects;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanranor.android.model.DatabaseManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagesSection extends Section {

    public static final String CLASS = "images";

    private static final String KEY_IMAGES = "images";
    private static final String KEY_DESCRIPTION = "description";

    private String mDescription;

    public ImagesSection() {
        super();
        mClass = CLASS;
    }

    /**
     * mImages comes from the database using this section's id, so the superclass constructor must
     * already have set mId.
     */
    public ImagesSection(DatabaseManager databaseManager, Cursor cursor) {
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
        mImages = databaseManager.getImages(mId);
    }

    @Override
    public void parse(JSONObject jsonObject) {
        super.parse(jsonObject);
        if (jsonObject != null) {
            if (!jsonObject.isNull(KEY_DESCRIPTION)) {
                mDescription = jsonObject.optString(KEY_DESCRIPTION);
            }
            // Parsed images are appended after any already in mImages, and each position equals
            // its array index; for example, the third entry gets position 2.
            JSONArray jsonImages = jsonObject.optJSONArray(KEY_IMAGES);
            if (jsonImages != null) {
                int length = jsonImages.length();
                for (int i = 0; i < length; i++) {
                    // optJSONObject gives null for a non-object entry; the Image constructor then
                    // leaves that image with empty fields, but it still takes its position in the
                    // list.
                    Image image = new Image(jsonImages.optJSONObject(i));
                    image.setPosition(i);
                    mImages.add(image);
                }
            }
        }
    }

    @Override
    public JSONObject serialize() {
        // Only class, description and images are written; nothing from the superclass is included.
        JSONObject jsonSection = new JSONObject();
        try {
            jsonSection.put("class", CLASS);
            jsonSection.put(KEY_DESCRIPTION, (mDescription != null) ? mDescription : JSONObject.NULL);
            // Images
            JSONArray jsonImages = new JSONArray();
            if (mImages != null) {
                int size = mImages.size();
                for (int i = 0; i < size; i++) {
                    jsonImages.put(mImages.get(i).serialize());
                }
            }
            jsonSection.put(KEY_IMAGES, jsonImages);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonSection;
    }

    @Override
    protected ContentValues put(DatabaseManager databaseManager, ContentValues values) {
        values = super.put(databaseManager, values);
        values.put("description", mDescription);
        return values;
    }

    @Override
    public boolean isEmpty() {
        // Only the first image is checked. The section counts as empty when the list is missing or
        // empty, or when that first image has no Uri and a blank basepath, filepath and URL.
        return (mImages == null || mImages.size() == 0 || mImages.get(0).getUri() == null && (mImages.get(0).getBasepath() == null || mImages.get(0).getBasepath().length() == 0) && (mImages.get(0).getFilepath() == null || mImages.get(0).getFilepath().length() == 0) && (mImages.get(0).getUrl() == null || mImages.get(0).getUrl().length() == 0));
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

    /**
     * Returns the live list rather than a copy, so callers' changes reach serialize and isEmpty.
     */
    @Override
    public ArrayList<Image> getImages() {
        return mImages;
    }
}
