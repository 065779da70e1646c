/*
 * Holds a video entry of a section, either as a remote URL or as the scheme, authority and path of
 * a local Uri, with the mUploaded flag telling which one is in use. Rows are read by the Section
 * constructor first and then by this class's own column loop, and put appends the video columns
 * after Section's. parse pulls width, height and URL out of the embed HTML text; serialize and
 * getEmbed rebuild an iframe from those values when no embed string is held.
 */
package com.lanranor.android.model.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.lanranor.android.model.DatabaseManager;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoSection extends Section {
	
	/**
	 * The no-arg constructor stores this in mClass, and serialize writes it under "class".
	 */
	public static final String CLASS = "video";
	
	public static final String DATABASE_KEY_URL = "url";
	public static final String DATABASE_KEY_PATH = "path";
    public static final String DATABASE_KEY_SCHEME = "scheme";
    public static final String DATABASE_KEY_AUTHORITY = "authority";
    public static final String DATABASE_KEY_UPLOADED = "uploaded";
    public static final String DATABASE_KEY_EMBED = "embed";
    public static final String DATABASE_KEY_WIDTH = "width";
    public static final String DATABASE_KEY_HEIGHT = "height";

	/**
	 * The title and description keys serve both as JSON keys and as database column names, in the
	 * cursor constructor and in put.
	 */
	private static final String KEY_TITLE = "title";
	private static final String KEY_EMBED = "embed";
	private static final String KEY_IMAGE = "image";
	private static final String KEY_DESCRIPTION = "description";

	private String mUrl;
	private String mPath;
	private String mTitle;
	private String mScheme;
	private String mAuthority;
	private String mDescription;
	private String mEmbed;
	private int mWidth;
	private int mHeight;
	/**
	 * True after setUrl or parse, and false after setUri.
	 */
	private boolean mUploaded;
	
	public VideoSection() {
		super();
		mClass = CLASS;
	}
	
	public VideoSection(DatabaseManager dbManager, Cursor cursor) {
		super(dbManager, cursor);
		String keys[] = cursor.getColumnNames();
		for (int i = 0; i < keys.length; i++) {
		    if (cursor.isNull(i)) {
		        continue;
		    }
		    String key = keys[i];
		    if (key.equals(DATABASE_KEY_URL)) {
		        mUrl = cursor.getString(i);
		    } else if (key.equals(DATABASE_KEY_PATH)) {
		        mPath = cursor.getString(i);
		    } else if (key.equals(KEY_TITLE)) {
		        mTitle = cursor.getString(i);
		    } else if (key.equals(DATABASE_KEY_SCHEME)) {
		        mScheme = cursor.getString(i);
		    } else if (key.equals(DATABASE_KEY_AUTHORITY)) {
		        mAuthority = cursor.getString(i);
		    } else if (key.equals(KEY_DESCRIPTION)) {
		        mDescription = cursor.getString(i);
		    } else if (key.equals(DATABASE_KEY_EMBED)) {
		        mEmbed = cursor.getString(i);
		    } else if (key.equals(DATABASE_KEY_WIDTH)) {
		        mWidth = cursor.getInt(i);
		    } else if (key.equals(DATABASE_KEY_HEIGHT)) {
		        mHeight = cursor.getInt(i);
		    } else if (key.equals(DATABASE_KEY_UPLOADED)) {
		        // Only a stored value of 1 reads as true; any other integer reads as false.
		        mUploaded = (cursor.getInt(i) == 1);
		    }
		}
	}
	
	@Override
	public void parse(JSONObject json) {
		super.parse(json);
		if (json != null) {
			// This overwrites any earlier embed, setting it to null when the key is missing or
			// JSON null.
			mEmbed = json.isNull(KEY_EMBED) ? null : json.optString(KEY_EMBED);
			if (mEmbed != null) {
				// The value starts right after the opening quote and ends at the next quote. For
				// example, width="640" gives the substring "640" and a width of 640.
				String matching = "width=\"";
				int startIndex = mEmbed.indexOf(matching);
				// When the attribute is missing, or its value is not a number (the exception is
				// swallowed), the previous width stays.
				if (startIndex != -1) {
				    startIndex += matching.length();
				    try {
    				    mWidth = Integer.parseInt(mEmbed.substring(startIndex, mEmbed.indexOf('\"', startIndex + 1)));
				    } catch (NumberFormatException e) {}
				}
				matching = "height=\"";
				startIndex = mEmbed.indexOf(matching);
				if (startIndex != -1) {
				    startIndex += matching.length();
                    try {
                        mHeight = Integer.parseInt(mEmbed.substring(startIndex, mEmbed.indexOf('\"', startIndex + 1)));
                    } catch (NumberFormatException e) {}
				}
				// href is preferred over src. src is searched only when the embed contains no href
				// at all; for example, `<iframe src="u">` gives the URL u.
				matching = "href=\"";
				startIndex = mEmbed.indexOf(matching);
				if (startIndex != -1) {
				    startIndex += matching.length();
				    mUrl = mEmbed.substring(startIndex, mEmbed.indexOf('\"', startIndex + 1));
				} else {
				    matching = "src=\"";
				    startIndex = mEmbed.indexOf(matching);
				    if (startIndex != -1) {
                        startIndex += matching.length();
                        mUrl = mEmbed.substring(startIndex, mEmbed.indexOf('\"', startIndex + 1));
				    }
				}
			}
			if (!json.isNull(KEY_TITLE)) {
				mTitle = json.optString(KEY_TITLE);
			}
			if (!json.isNull(KEY_DESCRIPTION)) {
                mDescription = json.optString(KEY_DESCRIPTION);
            }
			// Any non-null JSON marks the video as remote.
			mUploaded = true;
			JSONObject image = json.optJSONObject(KEY_IMAGE);
			if (image != null) {
				// The image is appended to the images already on the section.
				mImages.add(new Image(image));
			}
		}
	}
	
	@Override
	public JSONObject serialize() {
	    JSONObject json = new JSONObject();
	    try {
    	    json.put("class", CLASS);
    	    json.put(KEY_TITLE, mTitle != null ? mTitle : JSONObject.NULL);
    	    json.put(KEY_DESCRIPTION, mDescription != null ? mDescription : JSONObject.NULL);
    	    if (mEmbed != null) {
    	        json.put(KEY_EMBED, mEmbed);
    	    } else {
    	        String embed = "<iframe width=\"" + mWidth + "\" height=\"" + mHeight + "\" src=\"" + mUrl + "\" frameborder=\"0\" allowfullscreen></iframe>";
    	        json.put(KEY_EMBED,  embed);
    	    }
    	    if (mImages != null && mImages.size() > 0) {
    	        json.put(KEY_IMAGE, mImages.get(0).serialize());
    	    } else {
    	        json.put(KEY_IMAGE, JSONObject.NULL);
    	    }
	    } catch (JSONException e) {
            e.printStackTrace();
        }
	    return json;
	}
	
	@Override
    protected ContentValues put(DatabaseManager dbManager, ContentValues contentValues) {
        contentValues = super.put(dbManager, contentValues);
        
        contentValues.put(DATABASE_KEY_URL, mUrl);
        contentValues.put(DATABASE_KEY_PATH, mPath);
        contentValues.put(KEY_TITLE, mTitle);
        contentValues.put(DATABASE_KEY_SCHEME, mScheme);
        contentValues.put(DATABASE_KEY_AUTHORITY, mAuthority);
        contentValues.put(KEY_DESCRIPTION, mDescription);
        contentValues.put(DATABASE_KEY_EMBED, mEmbed);
        contentValues.put(DATABASE_KEY_WIDTH, mWidth);
        contentValues.put(DATABASE_KEY_HEIGHT, mHeight);
        // The boolean is stored as an integer, which the cursor constructor reads back by
        // comparing it with 1.
        contentValues.put(DATABASE_KEY_UPLOADED, mUploaded);
        
        return contentValues;
    }
	
	@Override
	public boolean isEmpty() {
	    return (mUrl == null || mUrl.length() == 0 || mUrl.equals("http://"))
	            && (mPath == null || mPath.length() == 0)
	            && (mTitle == null || mTitle.length() == 0)
	            && (mDescription == null || mDescription.length() == 0);
	}
	
	@Override
    public String toString() {
        StringBuilder builder = new StringBuilder(super.toString());
        builder.append("\n" + DATABASE_KEY_URL + ": " + mUrl);
        builder.append("\n" + DATABASE_KEY_PATH + ": " + mPath);
        builder.append("\n" + KEY_TITLE + ": " + mTitle);
        builder.append("\n" + DATABASE_KEY_SCHEME + ": " + mScheme);
        builder.append("\n" + DATABASE_KEY_AUTHORITY + ": " + mAuthority);
        builder.append("\n" + KEY_DESCRIPTION + ": " + mDescription);
        builder.append("\n" + DATABASE_KEY_EMBED + ": " + mEmbed);
        builder.append("\n" + DATABASE_KEY_WIDTH + ": " + mWidth);
        builder.append("\n" + DATABASE_KEY_HEIGHT + ": " + mHeight);
        builder.append("\n" + DATABASE_KEY_UPLOADED + ": " + mUploaded);
        return builder.toString();
    }
	
	/**
	 * Clears the local Uri parts, so getUri then builds an empty Uri and returns null.
	 */
	public void setUrl(String url) {
		mUrl = url;
		mPath = null;
		mScheme = null;
		mAuthority = null;
		setUploaded(true);
	}
	
	/**
	 * Clears the URL and marks the video as not uploaded, so the local parts are the only source.
	 */
	public void setUri(Uri uri) {
	    mUrl = null;
        mPath = uri.getPath();
        mScheme = uri.getScheme();
        mAuthority = uri.getAuthority();
        setUploaded(false);
	}
	
	public void setUploaded(boolean uploaded) {
	    mUploaded = uploaded;
	}
	
	public void setDescription(String description) {
		mDescription = description;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public Uri getUri() {
		Uri uri = new Uri.Builder().path(mPath).scheme(mScheme).authority(mAuthority).build();
		return (uri.toString().length() != 0) ? uri : null;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}
	
	public int getWidth() {
	    return mWidth;
	}
	
    public int getHeight() {
        return mHeight;
    }
    
    public String getEmbed() {
        if (mEmbed != null) {
            return mEmbed;
        }
        // This is the same iframe that serialize builds; for example, width 640, height 360 and
        // URL u give `<iframe width="640" height="360" src="u" ...>`. Keep the two in step.
        return "<iframe width=\"" + mWidth + "\" height=\"" + mHeight + "\" src=\"" + mUrl + "\" frameborder=\"0\" allowfullscreen></iframe>";
    }
	
	public boolean isUploaded() {
	    return mUploaded;
	}

}
