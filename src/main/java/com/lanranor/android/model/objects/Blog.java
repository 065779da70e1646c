/*
 * Holds one blog and moves it between three forms: a database row read through a Cursor, a JSON
 * object from the web service, and ContentValues for inserting or updating a row. Rows store dates
 * as epoch milliseconds and refer to the avatar by image row id. JSON carries dates as formatted
 * strings and the avatar as a nested object. Before values are written, addAvatar makes sure the
 * avatar has a database row so its id can go into avatar_id. Insert values carry user_id and
 * hostname on top of the columns that update also writes.
 */
package com.lanranor.android.model.objects;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanranor.android.model.DatabaseManager;

import fr.obdelor.webservices.model.JSONParsable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Blog implements DatabaseObject, JSONParsable {

	/***** ATTRIBUTES *****/
	
	public static final String DATABASE_KEY_ID = "_id";
	public static final String DATABASE_KEY_USER_ID = "user_id";
	public static final String DATABASE_KEY_AVATAR_ID = "avatar_id";
	public static final String DATABASE_KEY_NAME = "name";
	public static final String DATABASE_KEY_HOSTNAME = "hostname";
	public static final String DATABASE_KEY_LANGUAGE = "language";
	public static final String DATABASE_KEY_DESCRIPTION = "description";
	public static final String DATABASE_KEY_CREATION_DATE = "creation_date";
	public static final String DATABASE_KEY_UPDATE_DATE = "update_date";
	public static final String DATABASE_KEY_IDENTIFIER = "identifier";
	
	/**
	 * JSON field names. KEY_HOSTNAME_ and KEY_CREATION_DATE_ are second names for the same two
	 * fields; parse decides which one wins.
	 */
	private static final String KEY_NAME = "name";
	private static final String KEY_HOSTNAME = "main_host";
	private static final String KEY_HOSTNAME_ = "hostname";
	private static final String KEY_LANGUAGE = "lang";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_CREATION_DATE = "created_at";
	private static final String KEY_CREATION_DATE_ = "creation_date";
	private static final String KEY_UPDATE_DATE = "modified_at";
	private static final String KEY_IDENTIFIER = "id_blog";
	private static final String KEY_AVATAR = "avatar";
	
	private long mId;
	private long mUserId;
	private long mAvatarId;
	private String mName;
	private String mHostname;
	private String mLanguage;
	private String mDescription;
	private Date mCreationDate;
	private Date mUpdateDate;
	private long mIdentifier;
	
	private Image mAvatar;
	
	/**
	 * Z reads a zone offset such as +0200. Text that does not match makes parse throw
	 * ParseException, which the callers catch, and the date keeps its previous value.
	 */
	private static SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	
	/***** CONSTRUCTORS *****/
	
	public Blog() {}
	
	/**
	 * Reads columns by name, so the query may select any subset; a column that is missing or SQL
	 * null leaves its field at 0 or null. The avatar is then loaded by mAvatarId, which is 0 when
	 * avatar_id was absent.
	 */
	public Blog(DatabaseManager databaseManager, Cursor cursor) {
		String[] cursorColumName = cursor.getColumnNames();
		for (int i=0;i<cursorColumName.length;i++) {
			if (!cursor.isNull(i)) {
				String key = cursorColumName[i];
				if (key.equals(DATABASE_KEY_ID)) {
					mId = cursor.getLong(i);
				} else if (key.equals(DATABASE_KEY_USER_ID)) {
					mUserId = cursor.getLong(i);
				} else if (key.equals(DATABASE_KEY_AVATAR_ID)) {
					mAvatarId = cursor.getLong(i);
				} else if (key.equals(DATABASE_KEY_NAME)) {
					mName = cursor.getString(i);
				} else if (key.equals(DATABASE_KEY_HOSTNAME)) {
					mHostname = cursor.getString(i);
				} else if (key.equals(DATABASE_KEY_LANGUAGE)) {
					mLanguage = cursor.getString(i);
				} else if (key.equals(DATABASE_KEY_DESCRIPTION)) {
					mDescription = cursor.getString(i);
				} else if (key.equals(DATABASE_KEY_CREATION_DATE)) {
					// Dates are stored as milliseconds since the epoch, the same form that put
					// writes.
					mCreationDate = new Date(cursor.getLong(i));
				} else if (key.equals(DATABASE_KEY_UPDATE_DATE)) {
					mUpdateDate = new Date(cursor.getLong(i));
				} else if (key.equals(DATABASE_KEY_IDENTIFIER)) {
					mIdentifier = cursor.getLong(i);
				}
			}
		}
		mAvatar = databaseManager.getImage(mAvatarId);
	}
	
	/***** METHODS *****/
	
	/**
	 * Parse json object
	 * @param jsonObject
	 */
	@Override
	public void parse(JSONObject jsonObject) {
		// Merges into the current fields: a key that is absent or JSON null leaves the old value,
		// so parse can refresh an object already read from the database.
		if (jsonObject != null) {
			if (!jsonObject.isNull(KEY_NAME)) {
				mName = jsonObject.optString(KEY_NAME);
			}
			if (!jsonObject.isNull(KEY_HOSTNAME)) {
				mHostname = jsonObject.optString(KEY_HOSTNAME);
			}
			// When both host keys are present, hostname wins because it is read second.
			if (!jsonObject.isNull(KEY_HOSTNAME_)) {
				mHostname = jsonObject.optString(KEY_HOSTNAME_);
			}
			if (!jsonObject.isNull(KEY_LANGUAGE)) {
				mLanguage = jsonObject.optString(KEY_LANGUAGE);
			}
			if (!jsonObject.isNull(KEY_DESCRIPTION)) {
				mDescription = jsonObject.optString(KEY_DESCRIPTION);
			}

			try {
				// created_at is preferred; creation_date is read only when created_at is absent or
				// null.
				if (!jsonObject.isNull(KEY_CREATION_DATE)) {
					mCreationDate = mDateFormat.parse(jsonObject.optString(KEY_CREATION_DATE));
				}
				else if (!jsonObject.isNull(KEY_CREATION_DATE_)) {
					mCreationDate = mDateFormat.parse(jsonObject.optString(KEY_CREATION_DATE_));
				}
			} catch (ParseException e) {}

			try {
				if (!jsonObject.isNull(KEY_UPDATE_DATE)) {
					mUpdateDate = mDateFormat.parse(jsonObject.optString(KEY_UPDATE_DATE));
				}
			} catch (ParseException e) {}

			// Falls back to the current identifier when id_blog is missing or cannot be read as a
			// number.
			mIdentifier = jsonObject.optLong(KEY_IDENTIFIER, mIdentifier);
			
			// The avatar is replaced only by a nested object. The old mAvatarId stays until
			// addAvatar runs during the next add or update.
			JSONObject jsonImage = jsonObject.optJSONObject(KEY_AVATAR);
			if (jsonImage != null) {
				mAvatar = new Image();
				mAvatar.parse(jsonImage);
			}
		}
	}

	/**
	 * Get blog id
	 * @return blog id
	 */
	@Override
	public long getId() {
		return mId;
	}
	
	/**
	 * Set blog id
	 */
	@Override
	public void setId(long id) {
		mId = id;
	}
	
	/**
	 * Get values to add blog in database
	 * @param databaseManager
	 * @param contentValues
	 * @return values
	 */
	@Override
	public ContentValues add(DatabaseManager databaseManager, ContentValues contentValues) {
		// user_id and hostname are written only on insert, so update leaves those columns as they
		// are. Without setUserId, user_id is stored as 0.
		ContentValues values = put(databaseManager, contentValues);
		values.put(DATABASE_KEY_USER_ID, mUserId);
		values.put(DATABASE_KEY_HOSTNAME, mHostname);
		return values;
	}
	
	/**
	 * Get values to update blog in database
	 * @param databaseManager
	 * @param contentValues
	 * @return values
	 */
	@Override
	public ContentValues update(DatabaseManager databaseManager, ContentValues contentValues) {
		return put(databaseManager, contentValues);
	}
	
	/**
	 * Get values put blog in database
	 * @param databaseManager
	 * @param contentValues
	 * @return values
	 */
	private ContentValues put(DatabaseManager databaseManager, ContentValues contentValues) {
		// Writes into the caller's ContentValues when one is given, so its earlier entries are
		// kept and the same object is returned.
		ContentValues values = (contentValues != null) ? contentValues : new ContentValues();
		// Runs before avatar_id is read, so the column gets the avatar's current database id,
		// which may mean inserting the image first.
		addAvatar(databaseManager);
		values.put(DATABASE_KEY_AVATAR_ID, mAvatarId);
		values.put(DATABASE_KEY_NAME, mName);
		values.put(DATABASE_KEY_LANGUAGE, mLanguage);
		values.put(DATABASE_KEY_DESCRIPTION, mDescription);
		// A date not set, or not parsed, is left out.
		if (mCreationDate != null)
			values.put(DATABASE_KEY_CREATION_DATE, mCreationDate.getTime());
		if (mUpdateDate != null)
			values.put(DATABASE_KEY_UPDATE_DATE, mUpdateDate.getTime());
		values.put(DATABASE_KEY_IDENTIFIER, mIdentifier);
		return values;
	}
	
	/**
	 * Set user id
	 * Warning : Need to be set to add blog in database
	 * @param userId
	 */
	public void setUserId(long userId) {
		mUserId = userId;
	}
	
	/**
	 * Get user id
	 * @return mUserId
	 */
	public long getUserId() {
		return mUserId;
	}
	
	/**
	 * Get avatar id
	 * @return mAvatarId
	 */
	public long getAvatarId() {
		return mAvatarId;
	}
	
	/**
	 * Get blog name
	 * @return blog name
	 */
	public String getName() {
		return mName;
	}
	
	/**
	 * Get blog hostname
	 * @return blog hostname
	 */
	public String getHostname() {
		return mHostname;
	}
	
	/**
	 * Get blog language
	 * @return blog language
	 */
	public String getLanguage() {
		return mLanguage;
	}
	
	/**
	 * Get blog description
	 * @return blog description
	 */
	public String getDescription() {
		return mDescription;
	}
	
	/**
	 * Get blog creation date
	 * @return mCreationDate
	 */
	public Date getCreationDate() {
		return mCreationDate;
	}
	
	/**
	 * Get blog update date
	 * @return mUpdateDate
	 */
	public Date getUpdateDate() {
		return mUpdateDate;
	}
	
	/**
	 * Get blog identifier
	 * @return mIdentifier
	 */
	public long getIdentifier() {
		return mIdentifier;
	}
	
	/**
	 * Get avatar
	 * @return mAvatar
	 */
	public Image getAvatar() {
		return mAvatar;
	}
	
	/**
	 * Convert blog to string
	 * @return text
	 */
	@Override
	public String toString() {
		// Starts from Object's class-and-hash text, then adds one line per stored field; the
		// avatar object itself is not listed.
		StringBuilder string = new StringBuilder(super.toString());
		string.append("\n_id: " + mId);
		string.append("\nuser_id: " + mUserId);
		string.append("\navatar_id: " + mAvatarId);
		string.append("\nname: " + mName);
		string.append("\nhostname: " + mHostname);
		string.append("\nlanguage: " + mLanguage);
		string.append("\ndescription: " + mDescription);
		string.append("\ncreation_date: " + mCreationDate);
		string.append("\nupdate_date: " + mUpdateDate);
		string.append("\nidentifier: " + mIdentifier);
		return string.toString();
	}
	
	/**
	 * With no avatar, mAvatarId keeps its value. An id other than -1 means the image already has a
	 * row. Otherwise a stored match from getAvatarImage replaces mAvatar and supplies its id;
	 * failing that, the image is inserted and the id returned by addImage is used.
	 */
	public void addAvatar(DatabaseManager databaseManager) {
		if (mAvatar != null) {
			if (mAvatar.getId() != -1) {
				mAvatarId = mAvatar.getId();
			} else {
				Image databaseImage = databaseManager.getAvatarImage(mAvatar, false);
				if (databaseImage != null) {
					mAvatar = databaseImage;
					mAvatarId = mAvatar.getId();
				} else {
					mAvatarId = databaseManager.addImage(mAvatar);
				}
			}
		}
	}
	
	/**
	 * Builds a BlogItem in memory, linked by mId, the local row id rather than the server
	 * identifier. Its identifier is set to -1 and its date to the current time, and it is returned
	 * without being stored.
	 */
	public BlogItem createBlogItem(DatabaseManager databaseManager, boolean isBlogPost, int status) {
		BlogItem blogItem = new BlogItem();
		blogItem.setBlogId(mId);
		blogItem.setStatus(status);
		blogItem.setIdentifier(-1);
		blogItem.setDate(new Date());
		blogItem.setBlogPost(isBlogPost);
		return blogItem;
	}
	
}
