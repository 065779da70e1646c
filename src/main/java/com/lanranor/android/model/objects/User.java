/*
 * Maps a user record between a database row, a JSON object and the ContentValues used to write it
 * back. The Cursor constructor reads columns by name and then loads the avatar image through the
 * DatabaseManager using the avatar id it just read. parse only fills the profile fields (city,
 * nickname, biography, avatar) and leaves the credential fields alone. add and update both go
 * through put, which first turns the in-memory avatar into a stored image id via addAvatar, so
 * mAvatarId is current before it is written.
 */
package com.lanranor.android.model.objects;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanranor.android.model.DatabaseManager;

import fr.obdelor.webservices.model.JSONParsable;

import org.json.JSONObject;

public class User implements DatabaseObject, JSONParsable {
	
    public static final String DATABASE_KEY_ID = "_id";
    public static final String DATABASE_KEY_AVATAR_ID = "avatar_id";
    public static final String DATABASE_KEY_CITY = "city";
    public static final String DATABASE_KEY_USERNAME = "username";
    public static final String DATABASE_KEY_PASSWORD = "password";
    public static final String DATABASE_KEY_NICKNAME = "nickname";
    public static final String DATABASE_KEY_BIOGRAPHY = "biography";
    public static final String DATABASE_KEY_IDENTIFIER = "identifier";

	private static final String KEY_CITY = "city";
	private static final String KEY_AVATAR = "avatar";
	private static final String KEY_NICKNAME = "nickname";
	/**
	 * The JSON key is "bio" while the database column is "biography", so the two sets of keys are
	 * not interchangeable.
	 */
	private static final String KEY_BIOGRAPHY = "bio";

	private long mId;
	private Image mAvatar;
	/**
	 * Stays 0 until it is set by a cursor column, setAvatarId or addAvatar.
	 */
	private long mAvatarId;
	private String mCity;
	private String mUsername;
	private String mPassword;
	private String mNickname;
	private String mBiography;
	private String mIdentifier;
	
	public User() {
		super();
	}
	
	public User(DatabaseManager dbManager, Cursor cursor) {
		this();
		String keys[] = cursor.getColumnNames();
		for (int i = 0; i < keys.length; i++) {
		    // Null columns are skipped, so the matching fields keep their defaults: null for
		    // strings and 0 for ids.
		    if (cursor.isNull(i)) {
		        continue;
		    }
		    String key = keys[i];
		    // Columns are matched by name, so their order in the query does not matter and unknown
		    // columns are ignored.
		    if (key.equals(DATABASE_KEY_ID)) {
		        mId = cursor.getLong(i);
		    } else if (key.equals(DATABASE_KEY_AVATAR_ID)) {
		        mAvatarId = cursor.getLong(i);
		    } else if (key.equals(DATABASE_KEY_CITY)) {
		        mCity = cursor.getString(i);
		    } else if (key.equals(DATABASE_KEY_USERNAME)) {
		        mUsername = cursor.getString(i);
		    } else if (key.equals(DATABASE_KEY_PASSWORD)) {
		        mPassword = cursor.getString(i);
		    } else if (key.equals(DATABASE_KEY_NICKNAME)) {
		        mNickname = cursor.getString(i);
		    } else if (key.equals(DATABASE_KEY_BIOGRAPHY)) {
		        mBiography = cursor.getString(i);
		    } else if (key.equals(DATABASE_KEY_IDENTIFIER)) {
		        mIdentifier = cursor.getString(i);
		    }
		}
		// The avatar is fetched only after the loop, because mAvatarId is known only once every
		// column has been read; if the row has no avatar column, 0 is passed.
		mAvatar = dbManager.getImage(mAvatarId);
	}
	
	public User(String identifier, String username, String password) {
		this();
		mIdentifier = identifier;
		mUsername = username;
		mPassword = password;
	}

	@Override
	public void parse(JSONObject json) {
		// A null object leaves the user unchanged.
		if (json != null) {
			// isNull is true both for a missing key and for JSON null, so absent fields keep their
			// previous values instead of being cleared.
			if (!json.isNull(KEY_CITY)) {
				mCity = json.optString(KEY_CITY);
			}
			if (!json.isNull(KEY_NICKNAME)) {
				mNickname = json.optString(KEY_NICKNAME);
			}
			if (!json.isNull(KEY_BIOGRAPHY)) {
				mBiography = json.optString(KEY_BIOGRAPHY);
			}
			// The avatar is replaced only when the key holds a JSON object; any other value keeps
			// the current avatar.
			JSONObject avatar = json.optJSONObject(KEY_AVATAR);
			if (avatar != null) {
				mAvatar = new Image();
				mAvatar.parse(avatar);
			}
		}
	}
	
	@Override
	public long getId() {
		return mId;
	}

	@Override
	public void setId(long id) {
		this.mId = id;
	}
	
	@Override
	public ContentValues add(DatabaseManager dbManager, ContentValues contentValues) {
		contentValues = put(dbManager, contentValues);
		contentValues.put(DATABASE_KEY_IDENTIFIER, mIdentifier);
		return contentValues;
	}

	@Override
	public ContentValues update(DatabaseManager dbManager, ContentValues contentValues) {
		return put(dbManager, contentValues);
	}
	
	private ContentValues put(DatabaseManager dbManager, ContentValues contentValues) {
		// Callers may pass null to get a fresh set of values.
		if (contentValues == null) {
			contentValues = new ContentValues();
		}

		// This must run before the avatar id is put, because it may change mAvatarId.
		addAvatar(dbManager);
	    contentValues.put(DATABASE_KEY_AVATAR_ID, mAvatarId);
	    contentValues.put(DATABASE_KEY_CITY, mCity);
		contentValues.put(DATABASE_KEY_USERNAME, mUsername);
		contentValues.put(DATABASE_KEY_PASSWORD, mPassword);
		contentValues.put(DATABASE_KEY_NICKNAME, mNickname);
		contentValues.put(DATABASE_KEY_BIOGRAPHY, mBiography);
		
		return contentValues;
	}
	
	public void setAvatarId(long avatarId) {
		this.mAvatarId = avatarId;
	}
	
	public void setUsername(String username) {
		this.mUsername = username;
	}
	
	public void setPassword(String password) {
		this.mPassword = password;
	}
	
	public void setIdentifier(String identifier) {
		this.mIdentifier = identifier;
	}

	public long getAvatarId() {
		return mAvatarId;
	}

	public String getCity() {
		return mCity;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getNickname() {
		return mNickname;
	}

	public String getBiography() {
		return mBiography;
	}
	
	public String getIdentifier() {
		return mIdentifier;
	}
	
	@Override
	public String toString() {
		// Appends one line per field after Object's default string.
		StringBuilder builder = new StringBuilder(super.toString());
		builder.append("\n" + DATABASE_KEY_ID + ": " + mId);
		builder.append("\n" + DATABASE_KEY_AVATAR_ID + ": " + mAvatarId);
		builder.append("\n" + DATABASE_KEY_CITY + ": " + mCity);
		builder.append("\n" + DATABASE_KEY_USERNAME + ": " + mUsername);
		builder.append("\n" + DATABASE_KEY_PASSWORD + ": " + mPassword);
		builder.append("\n" + DATABASE_KEY_NICKNAME + ": " + mNickname);
		builder.append("\n" + DATABASE_KEY_BIOGRAPHY + ": " + mBiography);
		builder.append("\n" + DATABASE_KEY_IDENTIFIER + ": " + mIdentifier);
		return builder.toString();
	}
	
	/**
	 * Resolves mAvatar to a row id and does nothing when there is no avatar. An id other than -1
	 * is used directly. Otherwise the manager is asked for a matching avatar image; if one exists
	 * it replaces mAvatar and its id is taken, and if not the image is inserted and the returned
	 * id is kept.
	 */
	public void addAvatar(DatabaseManager dbManager) {
		if (mAvatar != null) {
			if (mAvatar.getId() != -1L) {
				mAvatarId = mAvatar.getId();
			} else {
				Image avatar = dbManager.getAvatarImage(mAvatar, true);
				if (avatar != null) {
				    // Overwrite avatar if needed
					mAvatar = avatar;
					mAvatarId = avatar.getId();
				} else {
					// Add avatar image
					mAvatarId = dbManager.addImage(mAvatar);
				}
			}
		}
	}
}
