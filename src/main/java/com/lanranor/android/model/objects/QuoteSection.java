package com.lanranor.android.model.objects;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanranor.android.model.DatabaseManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class QuoteSection is the main class for quotes. It contains information
 * about the quote and its author. It can be used as a text post, an image post
 * with a quote, a video post with a quote, etc. It extends from Section.
 */
public class QuoteSection extends Section {

    /** Class used in DatabaseManager. */
    public static final String CLASS = "quote";

    /** Quote section author column in the local database. */
    public static final String DATABASE_KEY_AUTHOR = "author";

    /** Key for the link of the quoted content in the webservices. */
    private static final String KEY_LINK = "link";

    /** Key for the text of the quote in the webservices. */
    private static final String KEY_TEXT = "text";

    /** Key for the author of the quote in the webservices. */
    private static final String KEY_AUTHOR = "author";

    /**
     * Link to the quote's content, if the quoted content is embedable (video,
     * image, etc.).
     */
    private String mLink;

    /** The text of the quote. */
    private String mText;

    /** The author of the quote. */
    private String mAuthor;

    /**
     * Instantiates a new quote section.
     */
    public QuoteSection() {
        // The class name is fixed here; the cursor constructor takes it from the stored row
        // instead.
        mClass = CLASS;
    }

    /**
     * Instantiates a new quote section.
     * 
     * @param manager
     *            the DatabaseManager
     * @param cursor
     *            the cursor
     */
    public QuoteSection(DatabaseManager manager, Cursor cursor) {
        // The base constructor handles the shared columns and images. Link and text use the shared
        // Section columns, which link sections also use.
        super(manager, cursor);
        String columns[] = cursor.getColumnNames();
        for (int i = 0; i < columns.length; i++) {
            // Null columns are skipped, so those fields stay null.
            if (!cursor.isNull(i)) {
                String key = columns[i];
                if (key.equals(DATABASE_KEY_LINK)) {
                    mLink = cursor.getString(i);
                } else if (key
                        .equals(DATABASE_KEY_TEXT)) {
                    mText = cursor.getString(i);
                } else if (key
                        .equals(DATABASE_KEY_AUTHOR)) {
                    mAuthor = cursor.getString(i);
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
        super.parse(object);
        if (object != null) {
            // A key that is absent or JSON null keeps the current value.
            if (!object.isNull(KEY_LINK)) {
                mLink = object.optString(KEY_LINK);
            }
            if (!object.isNull(KEY_TEXT)) {
                mText = object.optString(KEY_TEXT);
            }
            if (!object.isNull(KEY_AUTHOR)) {
                mAuthor = object.optString(KEY_AUTHOR);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.lanranor.android.model.objects.Section#serialize()
     */
    @Override
    public JSONObject serialize() {
        // All three keys are always written, with JSONObject.NULL when unset. Unlike link and
        // music sections, no image is included.
        JSONObject object = new JSONObject();
        try {
            object.put(Section.KEY_CLASS, CLASS);
            object.put(KEY_LINK, (mLink != null) ? mLink : JSONObject.NULL);
            object.put(KEY_TEXT, (mText != null) ? mText : JSONObject.NULL);
            object.put(KEY_AUTHOR, (mAuthor != null) ? mAuthor
                    : JSONObject.NULL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
    
    /* (non-Javadoc)
     * @see com.lanranor.android.model.objects.Section#put(com.lanranor.android.model.DatabaseManager, android.content.ContentValues)
     */
    @Override
    protected ContentValues put(DatabaseManager manager, ContentValues values) {
        // Only the text fields go into the row; attached images are saved separately by addImages.
        values = super.put(manager, values);
        values.put(DATABASE_KEY_LINK, mLink);
        values.put(DATABASE_KEY_TEXT, mText);
        values.put(DATABASE_KEY_AUTHOR, mAuthor);
        return values;
    }

    /* (non-Javadoc)
     * @see com.lanranor.android.model.objects.Section#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        // The section is empty only when link, text and author are all null or zero-length.
        return ((mLink == null || mLink.length() == 0)
                && (mText == null || mText.length() == 0)
                && (mAuthor == null || mAuthor.length() == 0));
    }

    /* (non-Javadoc)
     * @see com.lanranor.android.model.objects.Section#toString()
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(super.toString());
        builder.append("\n" + DATABASE_KEY_LINK + ": " + mLink);
        builder.append("\n" + DATABASE_KEY_TEXT + ": " + mText);
        builder.append("\n" + DATABASE_KEY_AUTHOR + ": " + mAuthor);
        return builder.toString();
    }

    /**
     * Sets the link of the quoted content.
     * 
     * @param link
     *            the new link
     */
    public void setLink(String link) {
        mLink = link;
    }

    /**
     * Sets the quote's content.
     * 
     * @param text
     *            the new text of the quote
     */
    public void setText(String text) {
        mText = text;
    }

    /**
     * Sets the author of the quote.
     * 
     * @param author
     *            the new author
     */
    public void setAuthor(String author) {
        mAuthor = author;
    }

    /**
     * Gets the link of the quoted content.
     * 
     * @return the link
     */
    public String getLink() {
        return mLink;
    }

    /**
     * Gets the text of the quote.
     * 
     * @return the text
     */
    public String getText() {
        return mText;
    }

    /**
     * Gets the author of the quote.
     * 
     * @return the author
     */
    public String getAuthor() {
        return mAuthor;
    }

}
