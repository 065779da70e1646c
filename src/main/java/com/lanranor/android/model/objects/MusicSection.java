package com.lanranor.android.model.objects;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanranor.android.model.DatabaseManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class MusicSection is the main class for music. It contains information
 * about the album's song. It can be used as a text post, an image post with a
 * song, a video post with a song, etc. It extends from Section.
 */
public class MusicSection extends Section {

    /** Class used in DatabaseManager. */
    public static final String CLASS = "audio";

    /** Song album column in the local database. */
    public static final String DATABASE_KEY_ALBUM = "album";

    /** Song artist column in the local database. */
    public static final String DATABASE_KEY_ARTIST = "artist";

    /** Key for the title of the album in the webservices. */
    private static final String KEY_ALBUM = "album";

    /** Key for the title of the song in the webservices. */
    private static final String KEY_TITLE = "title";

    /** Key for the artist of the song in the webservices. */
    private static final String KEY_ARTIST = "artist";

    /** Key for a description of the post in the webservices. */
    private static final String KEY_DESCRIPTION = "description";

    /** Key for the source of the song in the webservices. */
    private static final String KEY_SOURCE = "source";

    /** Key for the attached image in the webservices. */
    private static final String KEY_IMAGE = "image";

    /** The album. */
    private String mAlbum;

    /** The title. */
    private String mTitle;

    /** The artist. */
    private String mArtist;

    /** The description. */
    private String mDescription;

    /** The source. */
    private Source mSource;

    /**
     * Instantiates a new music section.
     */
    public MusicSection() {
        // The class name is fixed here; the cursor constructor takes it from the stored row
        // instead.
        mClass = CLASS;
    }

    /**
     * Instantiates a new music section.
     * 
     * @param manager
     *            the database manager
     * @param cursor
     *            the cursor
     */
    public MusicSection(DatabaseManager manager, Cursor cursor) {
        // The base constructor reads the shared columns and this section's id. The source is
        // looked up by that id at the end.
        super(manager, cursor);
        String columns[] = cursor.getColumnNames();
        for (int i = 0; i < columns.length; i++) {
            if (!cursor.isNull(i)) {
                String key = columns[i];
                // DATABASE_KEY_TITLE and DATABASE_KEY_DESCRIPTION are the shared Section columns;
                // only album and artist are music-specific.
                if (key.equals(DATABASE_KEY_ALBUM)) {
                    mAlbum = cursor.getString(i);
                } else if (key
                        .equals(DATABASE_KEY_TITLE)) {
                    mTitle = cursor.getString(i);
                } else if (key
                        .equals(DATABASE_KEY_ARTIST)) {
                    mArtist = cursor.getString(i);
                } else if (key
                        .equals(DATABASE_KEY_DESCRIPTION)) {
                    mDescription = cursor.getString(i);
                }
            }
        }
        // This must follow the base constructor, which sets mId.
        mSource = manager.getSource(mId);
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
            if (!object.isNull(KEY_ALBUM)) {
                mAlbum = object.optString(KEY_ALBUM);
            }
            if (!object.isNull(KEY_TITLE)) {
                mTitle = object.optString(KEY_TITLE);
            }
            if (!object.isNull(KEY_ARTIST)) {
                mArtist = object.optString(KEY_ARTIST);
            }
            if (!object.isNull(KEY_DESCRIPTION)) {
                mDescription = object.optString(KEY_DESCRIPTION);
            }
            // The source is replaced only when "source" holds a JSON object; otherwise the
            // previous source is kept.
            JSONObject source = object.optJSONObject(KEY_SOURCE);
            if (source != null) {
                mSource = new Source();
                mSource.parse(source);
            }
            // An attached image is appended and does not replace images already on the section.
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
        JSONObject object = new JSONObject();
        try {
            // All keys are always written, with JSONObject.NULL when unset. The source is nested
            // as its own object.
            object.put(Section.KEY_CLASS, CLASS);
            object.put(KEY_ALBUM, (mAlbum != null) ? mAlbum : JSONObject.NULL);
            object.put(KEY_TITLE, (mTitle != null) ? mTitle : JSONObject.NULL);
            object.put(KEY_ARTIST, (mArtist != null) ? mArtist : JSONObject.NULL);
            object.put(KEY_DESCRIPTION, (mDescription != null) ? mDescription
                    : JSONObject.NULL);
            object.put(KEY_SOURCE, (mSource != null) ? mSource.serialize()
                    : JSONObject.NULL);
            // Only the first image is serialized.
            object.put(KEY_IMAGE, (mImages == null || mImages.size() <= 0) ? JSONObject.NULL
                    : mImages.get(0).serialize());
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
        // The source is not part of the section row; addSource saves it once the section has an
        // id.
        values = super.put(manager, values);
        values.put(DATABASE_KEY_ALBUM, mAlbum);
        values.put(DATABASE_KEY_TITLE, mTitle);
        values.put(DATABASE_KEY_ARTIST, mArtist);
        values.put(DATABASE_KEY_DESCRIPTION, mDescription);
        return values;
    }
    
    /* (non-Javadoc)
     * @see com.lanranor.android.model.objects.Section#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // The source is cloned so the copy can change it without affecting the original. Images
        // are already cloned by Section.clone.
        MusicSection section = (MusicSection) super.clone();
        if (mSource != null) {
            section.mSource = (Source) mSource.clone();
        }
        return section;
    }
    
    /* (non-Javadoc)
     * @see com.lanranor.android.model.objects.Section#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        // Emptiness depends only on the source URL. A section with a title, artist or image but no
        // URL counts as empty.
        return (mSource == null
                || mSource.getUrl() == null || mSource.getUrl().length() == 0);
    }

    /* (non-Javadoc)
     * @see com.lanranor.android.model.objects.Section#toString()
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(super.toString());
        builder.append("\n" + DATABASE_KEY_ALBUM
                + ": " + mAlbum);
        builder.append("\n" + DATABASE_KEY_TITLE
                + ": " + mTitle);
        builder.append("\n" + DATABASE_KEY_ARTIST + ": " + mArtist);
        builder.append("\n" + DATABASE_KEY_DESCRIPTION + ": " + mDescription);
        return builder.toString();
    }

    /**
     * Sets the album title of the song.
     * 
     * @param album
     *            the new album
     */
    public void setAlbum(String album) {
        mAlbum = album;
    }

    /**
     * Sets the song's title.
     * 
     * @param title
     *            the new title
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Sets the artist.
     * 
     * @param artist
     *            the new artist
     */
    public void setArtist(String artist) {
        mArtist = artist;
    }

    /**
     * Sets the description of the song.
     * 
     * @param description
     *            the new description
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Gets the album title of the song.
     * 
     * @return the album
     */
    public String getAlbum() {
        return mAlbum;
    }

    /**
     * Gets the song's title.
     * 
     * @return the title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Gets the artist.
     * 
     * @return the artist
     */
    public String getArtist() {
        return mArtist;
    }

    /**
     * Gets the description of the song.
     * 
     * @return the description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Gets the source of the song.
     * 
     * @return the source
     */
    public Source getSource() {
        return mSource;
    }

    /**
     * Adds the song to the local database.
     * 
     * @param manager
     *            the DatabaseManager
     */
    public void addSource(DatabaseManager manager) {
        // The section id -1 means the section is not saved yet, so nothing is written. The source
        // takes the section id before being inserted or updated, so its row is linked to this
        // section.
        if (mId != -1L && mSource != null) {
            mSource.setSectionId(mId);
            if (mSource.getId() == -1L) {
                manager.addSource(mSource);
            } else {
                manager.updateSource(mSource);
            }
        }
    }

}
