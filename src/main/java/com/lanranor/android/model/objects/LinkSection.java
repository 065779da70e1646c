package com.lanranor.android.model.objects;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanranor.android.model.DatabaseManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class LinkSection is the main class for links. It contains
 * information about the site the link targets. It can be used as a text
 * post, an image post with a link, a video post with a link, etc. It
 * extends from Section.
 */
public class LinkSection extends Section {

    /** Class used in DatabaseManager. */
    public static final String CLASS = "link";

    /** Link section snippet column in the local database. */
    public static final String DATABASE_KEY_SNIPPET = "snippet";

    /** Link section snippet title column in the local database. */
    public static final String DATABASE_KEY_SNIPPET_TITLE = "snippet_title";

    /** Key for the link of the site in the webservices. */
    private static final String KEY_LINK = "link";

    /** Key for the content of the post in the webservices. */
    private static final String KEY_TEXT = "text";

    /** Key for the extract from the site in the webservices. */
    private static final String KEY_SNIPPET = "snippet";

    /** Key for the title of the site in the webservices. */
    private static final String KEY_SNIPPET_TITLE = "snippet_title";

    /** Key for the image in the webservices. */
    private static final String KEY_IMAGE = "image";

    /** The link of the site under embed. */
    private String mLink;

    /** The text. */
    private String mText;

    /** The snippet. */
    private String mSnippet;

    /** The snippet title. */
    private String mSnippetTitle;

    /**
     * Instantiates a new link section.
     */
    public LinkSection() {
        // The class name is fixed here; the cursor constructor takes it from the stored row
        // instead.
        mClass = CLASS;
    }

    /**
     * Instantiates a new link section.
     * 
     * @param cursor
     *            the cursor
     */
    public LinkSection(DatabaseManager manager, Cursor cursor) {
        // The base constructor has already read the shared columns and loaded the images for this
        // id. This loop only picks up the link-specific columns.
        super(manager, cursor);
        String columns[] = cursor.getColumnNames();
        for (int i = 0; i < columns.length; i++) {
            // Null columns are skipped, so those fields stay null.
            if (!cursor.isNull(i)) {
                String key = columns[i];
                // DATABASE_KEY_LINK and DATABASE_KEY_TEXT are inherited from Section, so link and
                // quote sections use the same two columns.
                if (key.equals(DATABASE_KEY_LINK)) {
                    mLink = cursor.getString(i);
                } else if (key
                        .equals(DATABASE_KEY_TEXT)) {
                    mText = cursor.getString(i);
                } else if (key
                        .equals(DATABASE_KEY_SNIPPET)) {
                    mSnippet = cursor.getString(i);
                } else if (key
                        .equals(DATABASE_KEY_SNIPPET_TITLE)) {
                    mSnippetTitle = cursor.getString(i);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.lanranor.android.model.objects.Section#parse(org.json.JSONObject)
     */
    @Override
    public void parse(JSONObject object) {
        // The base parse takes the section class from the "class" key when it is present.
        super.parse(object);
        if (object != null) {
            // A key that is absent or JSON null leaves the current value in place. Parsing over an
            // already filled section therefore never clears a field.
            if (!object.isNull(KEY_LINK)) {
                mLink = object.optString(KEY_LINK);
            }
            if (!object.isNull(KEY_TEXT)) {
                mText = object.optString(KEY_TEXT);
            }
            if (!object.isNull(KEY_SNIPPET)) {
                mSnippet = object.optString(KEY_SNIPPET);
            }
            if (!object.isNull(KEY_SNIPPET_TITLE)) {
                mSnippetTitle = object.optString(KEY_SNIPPET_TITLE);
            }
            // Only a JSON object under "image" is used. It is appended to the image list and does
            // not replace any image already there.
            JSONObject image = object.optJSONObject(KEY_IMAGE);
            if (image != null) {
                mImages.add(new Image(image));
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.lanranor.android.model.objects.Section#serialize()
     */
    @Override
    public JSONObject serialize() {
        // All six keys are always written, with JSONObject.NULL for a missing value, so the output
        // has the same shape whether or not fields are set.
        JSONObject object = new JSONObject();
        try {
            object.put(Section.KEY_CLASS, CLASS);
            object.put(KEY_LINK, (mLink != null) ? mLink : JSONObject.NULL);
            object.put(KEY_TEXT, (mText != null) ? mText : JSONObject.NULL);
            object.put(KEY_SNIPPET, (mSnippet != null) ? mSnippet
                    : JSONObject.NULL);
            object.put(KEY_SNIPPET_TITLE, (mSnippetTitle != null) ? mSnippetTitle
                    : JSONObject.NULL);
            // Only the first image is serialized.
            object.put(KEY_IMAGE, (mImages == null || mImages.size() <= 0) ? JSONObject.NULL
                    : mImages.get(0).serialize());
        } catch (JSONException e) {
            // On a JSONException the object built so far is still returned.
            e.printStackTrace();
        }
        return object;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.lanranor.android.model.objects.Section#put(com.lanranor.android.
     * model.DatabaseManager, android.content.ContentValues)
     */
    @Override
    protected ContentValues put(DatabaseManager manager, ContentValues values) {
        // These columns are added on top of the class and position written by Section.put. A null
        // field is stored as a database NULL.
        values = super.put(manager, values);
        values.put(DATABASE_KEY_LINK, mLink);
        values.put(DATABASE_KEY_TEXT, mText);
        values.put(DATABASE_KEY_SNIPPET, mSnippet);
        values.put(DATABASE_KEY_SNIPPET_TITLE,
                mSnippetTitle);
        return values;
    }

    /*
     * (non-Javadoc)
     * @see com.lanranor.android.model.objects.Section#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        // The section is empty only when all four text fields are null or zero-length. Attached
        // images are not checked, so a section that has only an image counts as empty.
        return ((mLink == null || mLink.length() == 0)
                && (mText == null || mText.length() == 0)
                && (mSnippet == null || mSnippet.length() == 0) && (mSnippetTitle == null || mSnippetTitle
                .length() == 0));
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(super.toString());
        builder.append("\n" + DATABASE_KEY_LINK
                + ": " + mLink);
        builder.append("\n" + DATABASE_KEY_TEXT
                + ": " + mText);
        builder.append("\n"
                + DATABASE_KEY_SNIPPET + ": "
                + mSnippet);
        builder.append("\n"
                + DATABASE_KEY_SNIPPET_TITLE
                + ": " + mSnippetTitle);
        return builder.toString();
    }

    /**
     * Sets the link of the site targeted.
     * 
     * @param link
     *            the new link
     */
    public void setLink(String link) {
        mLink = link;
    }

    /**
     * Sets the main content of the link post.
     * 
     * @param text
     *            the new text
     */
    public void setText(String text) {
        mText = text;
    }

    /**
     * Sets the snippet of the site.
     * 
     * @param snippet
     *            the new snippet
     */
    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    /**
     * Sets the title of the site.
     * 
     * @param snippetTitle
     *            the new snippet title
     */
    public void setSnippetTitle(String snippetTitle) {
        mSnippetTitle = snippetTitle;
    }

    /**
     * Gets the link.
     * 
     * @return the link
     */
    public String getLink() {
        return mLink;
    }

    /**
     * Gets the text.
     * 
     * @return the text
     */
    public String getText() {
        return mText;
    }

    /**
     * Gets the snippet.
     * 
     * @return the snippet
     */
    public String getSnippet() {
        return mSnippet;
    }

    /**
     * Gets the snippet title.
     * 
     * @return the snippet title
     */
    public String getSnippetTitle() {
        return mSnippetTitle;
    }

}
