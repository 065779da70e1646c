package com.lanranor.android.model.objects;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanranor.android.model.DatabaseManager;

import fr.obdelor.webservices.model.JSONParsable;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The Class Section is the main class for blog posts' contents. It can be
 * used as a text post, an image post, a video post, etc.
 */
public abstract class Section implements DatabaseObject, JSONParsable,
        Cloneable {

    /** Section's class column in the local database. */
    public static final String DATABASE_KEY_CLASS = "class";

    /** Section's description column in the local database. */
    public static final String DATABASE_KEY_DESCRIPTION = "description";

    /** Section's id column in the local database. */
    public static final String DATABASE_KEY_ID = "_id";

    /** Section's link column in the local database. */
    public static final String DATABASE_KEY_LINK = "link";

    /** Section's position column in the local database. */
    public static final String DATABASE_KEY_POSITION = "position";

    /** Blog item id column in the local database. */
    public static final String DATABASE_KEY_BLOG_ITEM_ID = "blog_item_id";

    /** Section's text column in the local database. */
    public static final String DATABASE_KEY_TEXT = "text";

    /** Section's title column in the local database. */
    public static final String DATABASE_KEY_TITLE = "title";

    /** Key for the class in the webservices. */
    public static final String KEY_CLASS = "class";

    /** Section's unique id. */
    protected long mId;

    /** Section's blog item id. */
    protected long mBlogItemId;

    /**
     * Type of the section. Can be any section classes from the web services.
     */
    protected String mClass;

    /** Position of the section, in a list of sections. */
    protected int mPosition;

    /** Array of attached images to the section. */
    protected ArrayList<Image> mImages;

    /**
     * Instantiates a new section.
     */
    public Section() {
        // An id of -1 marks a section not yet saved; addImages and the subclass add methods test
        // for it.
        mId = -1L;
        mImages = new ArrayList<Image>();
    }

    /**
     * Instantiates a new section.
     * 
     * @param manager
     *            the database manager
     * @param cursor
     *            the cursor containing all fields
     */
    public Section(DatabaseManager manager, Cursor cursor) {
        // Columns are matched by name, so the row may carry columns of any subclass; each subclass
        // constructor scans them again. If "_id" is missing or null, mId stays 0, not -1.
        String columns[] = cursor.getColumnNames();
        for (int i = 0; i < columns.length; i++) {
            if (!cursor.isNull(i)) {
                String key = columns[i];
                if (key.equals(DATABASE_KEY_ID)) {
                    mId = cursor.getLong(i);
                } else if (key.equals(DATABASE_KEY_BLOG_ITEM_ID)) {
                    mBlogItemId = cursor.getLong(i);
                } else if (key.equals(DATABASE_KEY_CLASS)) {
                    mClass = cursor.getString(i);
                } else if (key.equals(DATABASE_KEY_POSITION)) {
                    mPosition = cursor.getInt(i);
                }
            }
        }
        // Images are looked up by mId, so this must come after the column loop.
        mImages = manager.getImages(mId);
    }

    /**
     * Sets the blog item id.
     * 
     * @param blogItemId
     *            the blog item id
     */
    public void setBlogItemId(long blogItemId) {
        mBlogItemId = blogItemId;
    }

    /**
     * Sets the position of the section in a list of sections.
     * 
     * @param position
     *            the position of the section in a list of sections
     */
    public void setPosition(int position) {
        mPosition = position;
    }

    /*
     * (non-Javadoc)
     * @see fr.obdelor.webservices.model.JSONParsable#parse(org.json.JSONObject)
     */
    @Override
    public void parse(JSONObject object) {
        // A "class" value from JSON overrides the constant set by the subclass constructor. When
        // the key is absent or null the class is kept.
        if (object != null && !object.isNull(KEY_CLASS)) {
            mClass = object.optString(KEY_CLASS);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.lanranor.android.model.objects.DatabaseObject#getId()
     */
    @Override
    public long getId() {
        return mId;
    }

    /*
     * (non-Javadoc)
     * @see com.lanranor.android.model.objects.DatabaseObject#setId(long)
     */
    @Override
    public void setId(long id) {
        mId = id;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.lanranor.android.model.objects.DatabaseObject#add(com.lanranor.
     * android.model.DatabaseManager, android.content.ContentValues)
     */
    @Override
    public ContentValues add(DatabaseManager manager, ContentValues values) {
        // The blog item id is written only on insert; update leaves the row's parent link
        // unchanged.
        values = put(manager, values);
        values.put(DATABASE_KEY_BLOG_ITEM_ID, mBlogItemId);
        return values;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.lanranor.android.model.objects.DatabaseObject#update(com.lanranor
     * .android.model.DatabaseManager, android.content.ContentValues)
     */
    @Override
    public ContentValues update(DatabaseManager manager, ContentValues values) {
        // The same column set is used for an insert, minus the blog item id.
        return put(manager, values);
    }

    /**
     * The superclass implementation of the put function. Sets the values of the
     * content values, depending on the objects values. Should be overwritten to
     * add specific values (see subclasses).
     * 
     * @param manager
     *            the database manager
     * @param values
     *            the content values
     * @return the filled content values
     */
    protected ContentValues put(DatabaseManager manager, ContentValues values) {
        // A null argument is allowed. Callers must use the returned object, since it may not be
        // the one passed in.
        if (values == null) {
            values = new ContentValues();
        }
        values.put(DATABASE_KEY_CLASS, mClass);
        values.put(DATABASE_KEY_POSITION, mPosition);
        return values;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies the fields, including mId, as they are. The image list is rebuilt
        // with cloned images, so the two sections never share Image instances.
        Section section = (Section) super.clone();
        if (mImages != null) {
            section.mImages = new ArrayList<Image>(mImages.size());
            int size = mImages.size();
            for (int i = 0; i < size; i++) {
                section.mImages.add((Image) mImages.get(i).clone());
            }
        }
        return section;
    }

    /**
     * Serializes the section into a JSONObject.
     * 
     * @return the JSON object
     */
    public abstract JSONObject serialize();

    /**
     * Checks if the section is empty, for example when no content has been
     * entered for this section. The notion of full section is different for
     * each classes that extends Section.
     * 
     * @return true, if the section is empty
     */
    public abstract boolean isEmpty();

    /**
     * Gets the blog item id.
     * 
     * @return the blog item id
     */
    public long getBlogItemId() {
        return mBlogItemId;
    }

    /**
     * Gets the class of the section.
     * 
     * @return the section's class
     */
    public String getSectionClass() {
        return mClass;
    }

    /**
     * Gets the position of the section in a list of sections, in the blog post.
     * 
     * @return the position
     */
    public int getPosition() {
        return mPosition;
    }

    /**
     * Gets the list of attached images.
     * 
     * @return the array list
     */
    public ArrayList<Image> getImages() {
        return mImages;
    }

    /**
     * Gets the first attached image.
     * 
     * @return the first attached image
     */
    public Image getFirstImage() {
        // This returns null when there are no images.
        if (mImages != null && mImages.size() > 0) {
            return mImages.get(0);
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(super.toString());
        builder.append("\n" + DATABASE_KEY_ID + ": " + mId);
        builder.append("\n" + DATABASE_KEY_BLOG_ITEM_ID + ": " + mBlogItemId);
        builder.append("\n" + DATABASE_KEY_CLASS + ": " + mClass);
        builder.append("\n" + DATABASE_KEY_POSITION + ": " + mPosition);
        return builder.toString();
    }

    /**
     * Adds an image to section.
     * 
     * @param image
     *            the image to add
     */
    public void addImage(Image image) {
        mImages.add(image);
    }

    /**
     * Adds the attached images to the local database. Those images needs to be
     * added at the end, when the section has its id.
     * 
     * @param manager
     *            the database manager
     */
    public void addImages(DatabaseManager manager) {
        // Images need the section's id, so this must run after the section row is saved. Images
        // still at id -1 are inserted; the others are updated.
        if (mId != -1L && mImages != null) {
            int size = mImages.size();
            Image image;
            for (int i = 0; i < size; i++) {
                image = mImages.get(i);
                image.setSectionId(mId);
                if (image.getId() == -1L) {
                    manager.addImage(image);
                } else {
                    manager.updateImage(image);
                }
            }
        }
    }

    /**
     * Removes the images. Those images will have to be removed from the local
     * database with the {@link com.lanranor.android.model.DatabaseManager}.
     */
    public void removeImages() {
        // This only empties the list; the database rows are left as they are.
        mImages.clear();
    }

    /**
     * Updates the image.
     * 
     * @param image
     *            the image to update
     */
    public void updateImage(Image image) {
        // Every image with a matching id is replaced, not just the first. With no match nothing
        // changes and the image is not added.
        for (int i = 0; i < mImages.size(); i++) {
            if (mImages.get(i).getId() == image.getId()) {
                mImages.set(i, image);
            }
        }
    }

}
