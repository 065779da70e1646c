/*
 * Models one blog post or page: its metadata plus an ordered list of typed sections. It converts
 * that data between three forms. A local database row is read by the cursor constructor and
 * written through add or update, which both use put. A server JSON object is merged in by parse.
 * HTTP form parameters for upload are built by serialize, with serializeSections and
 * serializeSocial. The cover image can be shared with a section, and put calls addCover first so
 * the cover's id is settled before the row is written. Sections are stored separately through
 * addSections, which does nothing while mId is -1. Equality uses the blog id and server
 * identifier, not the local row id.
 */
package com.lanranor.android.model.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanranor.android.model.DatabaseManager;

import fr.obdelor.webservices.model.JSONParsable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cloneable is backed by a clone override that deep-copies the date, cover and section list, so an
 * edited copy does not change those parts of the original.
 */
public class BlogItem implements DatabaseObject, JSONParsable, Cloneable {
	/**
	 * The KEY_IDENTIFIER.
	 */
	public static final String KEY_IDENTIFIER = "id";

	/**
	 * Database keys.
	 */
	public static final String DATABASE_KEY_ID = "_id";
	/**
	 * Column names that the cursor constructor matches and put writes. Tags and origins are stored
	 * as JSON array text, the date as epoch milliseconds, and the three is_ flags as booleans that
	 * read back true only when the column holds 1.
	 */
	public static final String DATABASE_KEY_BLOG_ID = "blog_id";
	public static final String DATABASE_KEY_COVER_ID = "cover_id";
	public static final String DATABASE_KEY_URL = "url";
	public static final String DATABASE_KEY_TITLE = "title";
	public static final String DATABASE_KEY_AUTHOR = "author";
	public static final String DATABASE_KEY_SNIPPET = "snippet";
	public static final String DATABASE_KEY_TAGS = "tags";
	public static final String DATABASE_KEY_ORIGINS = "origins";
	public static final String DATABASE_KEY_DATE = "date";
	public static final String DATABASE_KEY_STATUS = "status";
	public static final String DATABASE_KEY_NUMBER_OF_COMMENTS = "number_of_comments";
	public static final String DATABASE_KEY_IDENTIFIER = "identifier";
	public static final String DATABASE_KEY_PUBLISHED = "is_published";
	public static final String DATABASE_KEY_BLOG_POST = "is_blog_post";
	public static final String DATABASE_KEY_EDITING = "is_editing";

	/**
	 * Blog item status
	 */
	public static final int STATUS_NONE = -1;
	/**
	 * Sent as an integer by serialize and turned into a label by getFlurryParams. STATUS_NONE and
	 * STATUS_ALL fall to the default there and add no Status entry.
	 */
	public static final int STATUS_ALL = 0;
	public static final int STATUS_DRAFT = 1;
	public static final int STATUS_PUBLISHED = 2;
	public static final int STATUS_SUBMITTED = 3;
	public static final int STATUS_SCHEDULED = 4;

	/**
	 * Parameter keys.
	 */
	private static final String KEY_URL = "url";
	/**
	 * JSON keys read by parse; they differ from the column names in places, for example "origin"
	 * against "origins" and "total_comment" against "number_of_comments".
	 */
	private static final String KEY_TITLE = "title";
	private static final String KEY_COVER = "cover";
	private static final String KEY_SECTIONS = "sections";
	private static final String KEY_SOCIAL_SHARING = "social";
	private static final String KEY_AUTHOR = "author";
	private static final String KEY_SNIPPET = "snippet";
	private static final String KEY_TAGS = "tags";
	private static final String KEY_ORIGINS = "origin";
	private static final String KEY_BODY = "body";
	private static final String KEY_DATE = "date";
	private static final String KEY_NUMBER_OF_COMMENTS = "total_comment";

	/** The SDF. */
	private static SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	/** The id, blog id, cover id and identifier. */
	private long mId, mBlogId, mCoverId, mIdentifier;
	private String mUrl, mTitle, mAuthor, mSnippet;

	/** The tags. */
	private String[] mTags;

	/** The publication origins */
	private String[] mOrigins;

	/** The sections. */
	private ArrayList<Section> mSections;

	/** The date. */
	private Date mDate;

	/** The status. */
	private int mStatus;

	/** The number of comments. */
	private int mNumberOfComments;

	/** The published, blog post and editing flags. */
	private boolean mPublished, mBlogPost, mEditing;

	/** Cover image */
	private Image mCoverImage;

	/** Social networks to push */
	private SocialPush mSocial = new SocialPush();

	/**
	 * Social POJO to know which social network to push the article to.
	 */
	public static class SocialPush implements Parcelable {
		/** Public parameters. */
		public boolean twitter, facebook, mail, linkedin;

		/**
		 * Reads the four flags in the exact order writeToParcel writes them, one byte each,
		 * nonzero meaning true; reordering either side breaks the round trip.
		 */
		protected SocialPush(Parcel in) {
			twitter = in.readByte() != 0;
			facebook = in.readByte() != 0;
			mail = in.readByte() != 0;
			linkedin = in.readByte() != 0;
		}

		public SocialPush() {
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Booleans go out as single bytes 1 or 0 in the order twitter, facebook, mail,
			// linkedin, which the Parcel constructor expects.
			dest.writeByte((byte) (twitter ? 1 : 0));
			dest.writeByte((byte) (facebook ? 1 : 0));
			dest.writeByte((byte) (mail ? 1 : 0));
			dest.writeByte((byte) (linkedin ? 1 : 0));
		}

		/**
		 * Lets Android rebuild a SocialPush from a Parcel through the protected Parcel
		 * constructor.
		 */
		public static final Creator<SocialPush> CREATOR = new Creator<SocialPush>() {
			@Override
			public SocialPush createFromParcel(Parcel in) {
				return new SocialPush(in);
			}

			@Override
			public SocialPush[] newArray(int size) {
				return new SocialPush[size];
			}
		};
	}

	/**
	 * Constructor.
	 */
	public BlogItem() {
		// -1 marks the item and its cover as not yet in the database; addSections and the cursor
		// constructor test for it.
		mId = -1;
		mBlogId = -1;
		mCoverId = -1;
		mSections = new ArrayList<Section>();
	}

	/**
	 * Constructor that initializes a blog item with data from the database
	 * @param cursor the database cursor
	 */
	public BlogItem(DatabaseManager manager, Cursor cursor) {
		// Matches columns by name, so any projection works. Null or missing columns are skipped
		// and keep Java defaults (0, null, false). Unlike the no-arg constructor, ids are not
		// preset to -1 here.
		String[] keys = cursor.getColumnNames();
		for (int i = 0; i < keys.length; i++) {
			if (cursor.isNull(i))
				continue;
			String key = keys[i];
			if (key.equals(DATABASE_KEY_ID)) {
				mId = cursor.getLong(i);
			} else if (key.equals(DATABASE_KEY_BLOG_ID)) {
				mBlogId = cursor.getLong(i);
			} else if (key.equals(DATABASE_KEY_COVER_ID)) {
				mCoverId = cursor.getLong(i);
			} else if (key.equals(DATABASE_KEY_URL)) {
				mUrl = cursor.getString(i);
			} else if (key.equals(DATABASE_KEY_TITLE)) {
				mTitle = cursor.getString(i);
			} else if (key.equals(DATABASE_KEY_AUTHOR)) {
				mAuthor = cursor.getString(i);
			} else if (key.equals(DATABASE_KEY_SNIPPET)) {
				mSnippet = cursor.getString(i);
			} else if (key.equals(DATABASE_KEY_TAGS)) {
				try {
					// Tag text such as ["news","tech"] becomes a two-element array. Text that is
					// not a JSON array throws JSONException, which is swallowed and leaves mTags
					// null.
					JSONArray tags = new JSONArray(cursor.getString(i));
					if (tags != null) {
						int j, length = tags.length();
						mTags = new String[length];
						for (j = 0; j < length; j++) {
							mTags[j] = tags.optString(j, "");
						}
					}
				} catch (JSONException e) {
				}
			} else if (key.equals(DATABASE_KEY_ORIGINS)) {
				try {
					// Same decoding as tags. Malformed text leaves mOrigins null.
					JSONArray origins = new JSONArray(cursor.getString(i));
					if (origins != null) {
						int j, length = origins.length();
						mOrigins = new String[length];
						for (j = 0; j < length; j++) {
							mOrigins[j] = origins.optString(j, "");
						}
					}
				} catch (JSONException e) {
				}
			} else if (key.equals(DATABASE_KEY_DATE)) {
				// put writes mDate.getTime(), so the column holds epoch milliseconds.
				mDate = new Date(cursor.getLong(i));
			} else if (key.equals(DATABASE_KEY_STATUS)) {
				mStatus = cursor.getInt(i);
			} else if (key.equals(DATABASE_KEY_NUMBER_OF_COMMENTS)) {
				mNumberOfComments = cursor.getInt(i);
			} else if (key.equals(DATABASE_KEY_IDENTIFIER)) {
				mIdentifier = cursor.getLong(i);
			} else if (key.equals(DATABASE_KEY_PUBLISHED)) {
				// put stores booleans, which come back as integers; only 1 counts as true.
				mPublished = cursor.getInt(i) == 1;
			} else if (key.equals(DATABASE_KEY_BLOG_POST)) {
				mBlogPost = cursor.getInt(i) == 1;
			} else if (key.equals(DATABASE_KEY_EDITING)) {
				mEditing = cursor.getInt(i) == 1;
			}
		}

		// The cover is loaded only for a real id, and sections are fetched by this row's id, so
		// building an item makes further database reads through the manager.
		if (mCoverId != -1)
			mCoverImage = manager.getImage(mCoverId);

		mSections = manager.getSections(mId);
	}

	@Override
	public synchronized void parse(JSONObject object) {
		// Merges into the current state. Each scalar field is overwritten only when its key is
		// present and not JSON null, so parsing a partial object leaves the other fields as they
		// were.
		if (object == null)
			return;

		if (object.isNull(KEY_URL) == false)
			mUrl = object.optString(KEY_URL);

		if (object.isNull(KEY_TITLE) == false)
			mTitle = object.optString(KEY_TITLE);

		if (object.isNull(KEY_AUTHOR) == false)
			mAuthor = object.optString(KEY_AUTHOR);

		if (object.isNull(KEY_SNIPPET) == false)
			mSnippet = object.optString(KEY_SNIPPET);

		try {
			if (object.isNull(KEY_DATE) == false)
				mDate = mDateFormat.parse(object.optString(KEY_DATE));
		} catch (ParseException e) {
			// ignore exception
		}

		// When the key holds an array the tags are replaced as a whole; when it is absent or not
		// an array the old tags stay.
		JSONArray jsonArray = object.optJSONArray(KEY_TAGS);
		if (jsonArray != null) {
			int j, length = jsonArray.length();
			mTags = new String[length];
			for (j = 0; j < length; j++) {
				mTags[j] = jsonArray.optString(j, "");
			}
		}

		jsonArray = object.optJSONArray(KEY_ORIGINS);
		if (jsonArray != null) {
			int j, length = jsonArray.length();
			mOrigins = new String[length];
			for (j = 0; j < length; j++) {
				mOrigins[j] = jsonArray.optString(j, "");
			}
		}

		// The current value is the fallback, so a missing key keeps the old count. The server's
		// "id" key fills mIdentifier, never mId.
		mNumberOfComments = object.optInt(KEY_NUMBER_OF_COMMENTS, mNumberOfComments);
		mIdentifier = object.optLong(KEY_IDENTIFIER, mIdentifier);

		// A cover object replaces any existing cover with a freshly parsed Image; the cover id
		// field is not touched here.
		JSONObject coverNode = object.optJSONObject(KEY_COVER);
		if (coverNode != null) {
			mCoverImage = new Image();
			mCoverImage.parse(coverNode);
		}

		JSONObject bodyNode = object.optJSONObject(KEY_BODY);
		if (bodyNode != null) {
			JSONArray sectionsArray = bodyNode.optJSONArray(KEY_SECTIONS);
			if (sectionsArray != null) {
				// Existing sections are dropped only when body.sections is present. They are then
				// rebuilt in array order with position equal to the array index. If element 1 of
				// three is not an object, it is skipped and the others keep positions 0 and 2.
				mSections.clear();
				int i;
				Section section;
				JSONObject sectionNode;
				int length = sectionsArray.length();
				for (i = 0; i < length; i++) {
					section = null;

					try {
						sectionNode = sectionsArray.getJSONObject(i);
						// optString returns an empty string for a missing key, so a section
						// without "class" ends up as an UnknownSection.
						String className = sectionNode.optString("class");
						if (className != null) {
							// Maps server class names to section types, with "audio" giving
							// MusicSection. Any other name gives UnknownSection, so the entry is
							// kept and counted by getNumberOfSectionsThatCanNotBeRendered.
							if (className.equals("text")) {
								section = new TextSection();
							} else if (className.equals("html")) {
								section = new HTMLSection();
							} else if (className.equals("link")) {
								section = new LinkSection();
							} else if (className.equals("map")) {
								section = new MapSection();
							} else if (className.equals("file")) {
								section = new FileSection();
							} else if (className.equals("audio")) {
								section = new MusicSection();
							} else if (className.equals("quote")) {
								section = new QuoteSection();
							} else if (className.equals("video")) {
								section = new VideoSection();
							} else if (className.equals("images")) {
								section = new ImagesSection();
							} else {
								section = new UnknownSection();
							}

							if (section != null) {
								section.parse(sectionNode);
								section.setPosition(i);
								mSections.add(section);
							}
						}
					} catch (JSONException e) {
						// A bad element is logged and skipped, and the loop goes on with the next
						// index.
						e.printStackTrace();
					}
				}
			}
		}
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
	 * Only an insert writes the blog id; update leaves the stored blog id unchanged.
	 */
	@Override
	public ContentValues add(DatabaseManager manager, ContentValues contentValues) {
		ContentValues values = put(manager, contentValues);
		values.put(DATABASE_KEY_BLOG_ID, mBlogId);
		return values;
	}

	@Override
	public ContentValues update(DatabaseManager manager, ContentValues contentValues) {
		return put(manager, contentValues);
	}

	/**
	 * Shared by add and update. A null argument gets a fresh ContentValues; otherwise the caller's
	 * object is filled and returned.
	 */
	private ContentValues put(DatabaseManager manager, ContentValues contentValues) {
		ContentValues values = contentValues;
		if (values == null)
			values = new ContentValues();
		// May insert the cover image through the manager and sets mCoverId before it is written on
		// the next line.
		addCover(manager);
		values.put(DATABASE_KEY_COVER_ID, mCoverId);
		values.put(DATABASE_KEY_URL, mUrl);
		values.put(DATABASE_KEY_TITLE, mTitle);
		values.put(DATABASE_KEY_AUTHOR, mAuthor);
		values.put(DATABASE_KEY_SNIPPET, mSnippet);

		// Null tags are written as an empty array "[]", so an item read back has an empty array
		// rather than null.
		JSONArray tagsArray = new JSONArray();
		if (mTags != null) {
			for (String tag : mTags) {
				tagsArray.put(tag);
			}
		}
		values.put(DATABASE_KEY_TAGS, tagsArray.toString());

		JSONArray originsArray = new JSONArray();
		if (mOrigins != null) {
			for (String origin : mOrigins) {
				originsArray.put(origin);
			}
		}
		values.put(DATABASE_KEY_ORIGINS, originsArray.toString());

		// With no date the column is left out, so an update keeps whatever date the row already
		// has.
		if (mDate != null)
			values.put(DATABASE_KEY_DATE, mDate.getTime());
		values.put(DATABASE_KEY_STATUS, mStatus);
		values.put(DATABASE_KEY_IDENTIFIER, mIdentifier);
		values.put(DATABASE_KEY_NUMBER_OF_COMMENTS, mNumberOfComments);
		values.put(DATABASE_KEY_PUBLISHED, mPublished);
		values.put(DATABASE_KEY_BLOG_POST, mBlogPost);
		values.put(DATABASE_KEY_EDITING, mEditing);
		return values;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies fields shallowly. The lines below replace the date, cover and section
		// list with copies, while mTags, mOrigins and mSocial stay shared with the original.
		BlogItem object = (BlogItem) super.clone();
		if (mDate != null)
			object.mDate = (Date) mDate.clone();
		if (mCoverImage != null)
			object.mCoverImage = (Image) mCoverImage.clone();
		if (mSections != null) {
			object.mSections = new ArrayList<Section>(mSections.size());
			int i, length = mSections.size();
			for (i = 0; i < length; i++)
				object.mSections.add((Section) mSections.get(i).clone());
		}
		return object;
	}

	public void setBlogId(long blogId) {
		this.mBlogId = blogId;
	}

	public void setCoverId(long coverId) {
		this.mCoverId = coverId;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public void setTags(String[] tags) {
		this.mTags = tags;
	}

	public void setDate(Date date) {
		this.mDate = date;
	}

	public void setStatus(int status) {
		this.mStatus = status;
	}

	public void setIdentifier(long identifier) {
		this.mIdentifier = identifier;
	}

	public void setPublished(boolean published) {
		this.mPublished = published;
	}

	public void setBlogPost(boolean isBlogPost) {
		this.mBlogPost = isBlogPost;
	}

	public void setEditing(boolean isEditing) {
		this.mEditing = isEditing;
	}

	public void setCoverImage(Image coverImage) {
		this.mCoverImage = coverImage;
		// Keeps mCoverId in step with the new image; a null argument throws NullPointerException
		// here.
		setCoverId(mCoverImage.getId());
	}

	public void setCoverImage() {
		// Takes the first image offered by any section in list order. If there are sections but
		// none yields an image, mCoverImage ends null and mCoverId keeps its old value.
		int i, length = mSections.size();
		for (i = 0; i < length; i++) {
			mCoverImage = mSections.get(i).getFirstImage();
			if (mCoverImage != null) {
				setCoverId(mCoverImage.getId());
				break;
			}
		}
	}

	/**
	 * Remove the current cover image. The cover image will be the first image found in the sections of
	 * this BlogItem (if any).
	 */
	public void removeCoverImage() {
		// Clears the cover first so setCoverImage() can choose a new one from the sections. With
		// no sections the cover stays null and the id stays -1.
		mCoverId = -1;
		mCoverImage = null;
		setCoverImage();
	}

	/**
	 * Replace the images having the same id as the given image by this image
	 * @param image the new image
	 */
	public void updateImage(Image image) {
		// update the cover image (if it matches the image to be updated)
		if (mCoverImage != null && mCoverImage.getId() == image.getId()) {
			// Matches by id only and swaps in the new object, so later serialization uses the
			// updated image data.
			mCoverImage = image;
		}
		// update the images in the sections
		int i, length = mSections.size();
		for (i = 0; i < length; i++) {
			mSections.get(i).updateImage(image);
		}
	}

	/**
	 * Replace the section having the same id as the given section by this section
	 * @param section the new section
	 */
	public void updateSection(Section section) {
		int i, length = mSections.size();
		for (i = 0; i < length; i++) {
			// No break, so every section with a matching id is replaced, not just the first.
			if (mSections.get(i).getId() == section.getId()) {
				mSections.set(i, section);
			}
		}
	}

	public long getBlogId() {
		return mBlogId;
	}

	public long getCoverId() {
		return mCoverId;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getAuthor() {
		return mAuthor;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public String[] getTags() {
		return mTags;
	}

	public String[] getOrigins() {
		return mOrigins;
	}

	public Date getDate() {
		return mDate;
	}

	public int getStatus() {
		return mStatus;
	}

	public int getNumberOfComments() {
		return mNumberOfComments;
	}

	public long getIdentifier() {
		return mIdentifier;
	}

	/**
	 * Return true if this blog item is empty (no section with actual data), false otherwise.
	 * @return true if this blog item is empty (no section with actual data), false otherwise
	 */
	public boolean isEmpty() {
		// True when no section has data, including when there are no sections at all.
		int i, length = mSections.size();
		for (i = 0; i < length; i++) {
			if (!mSections.get(i).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public boolean isPublished() {
		return mPublished;
	}

	public boolean isBlogPost() {
		return mBlogPost;
	}

	public boolean isEditing() {
		return mEditing;
	}

	public Image getCoverImage() {
		return mCoverImage;
	}

	public SocialPush getSocial() {
		// Returns the live object created with the field, so setting its flags changes what
		// serializeSocial sends. The fallback instance is not stored.
		return mSocial != null ? mSocial : new SocialPush();
	}

	public ArrayList<Section> getSections() {
		return mSections;
	}

	public int getNumberOfSectionsThatCanNotBeRendered() {
		Section section;
		int count = 0, i, length = mSections.size();
		for (i = 0; i < length; i++) {
			section = mSections.get(i);
			// Counts file, audio and unknown sections; for example, one FileSection and two
			// UnknownSections give 3.
			if (section instanceof FileSection || section instanceof MusicSection || section instanceof UnknownSection) {
				count++;
			}
		}
		return count;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(super.toString());
		builder.append("\n" + DATABASE_KEY_ID + ": " + mId);
		builder.append("\n" + DATABASE_KEY_BLOG_ID + ": " + mBlogId);
		builder.append("\n" + DATABASE_KEY_COVER_ID + ": " + mCoverId);
		builder.append("\n" + DATABASE_KEY_URL + ": " + mUrl);
		builder.append("\n" + DATABASE_KEY_TITLE + ": " + mTitle);
		builder.append("\n" + DATABASE_KEY_AUTHOR + ": " + mAuthor);
		builder.append("\n" + DATABASE_KEY_SNIPPET + ": " + mSnippet);
		// Arrays are appended with their default toString, so this line shows an array identity,
		// not the tag values.
		builder.append("\n" + DATABASE_KEY_TAGS + ": " + mTags);
		builder.append("\n" + DATABASE_KEY_ORIGINS + ": " + mOrigins);
		builder.append("\n" + DATABASE_KEY_DATE + ": " + mDate);
		builder.append("\n" + DATABASE_KEY_STATUS + ": " + mStatus);
		builder.append("\n" + DATABASE_KEY_NUMBER_OF_COMMENTS + ": " + mNumberOfComments);
		builder.append("\n" + DATABASE_KEY_IDENTIFIER + ": " + mIdentifier);
		builder.append("\n" + DATABASE_KEY_PUBLISHED + ": " + mPublished);
		builder.append("\n" + DATABASE_KEY_BLOG_POST + ": " + mBlogPost);
		builder.append("\n" + DATABASE_KEY_EDITING + ": " + mEditing);
		builder.append("\n" + (mCoverImage != null ? mCoverImage.toString() : "No cover image"));
		// Reports only the section count, not the section contents.
		builder.append("\n" + ((mSections != null && mSections.size() > 0) ? mSections.size() + " sections" : "No section" ));
		return builder.toString();
	}

	/**
	 * Add the cover image in the database if necessary (i.e. a cover exists, does not exist in the database and is not a section)
	 * @param manager the database manager
	 */
	public void addCover(DatabaseManager manager) {
		if (mCoverImage != null) {
			// An unsaved cover is first checked against each section's first image. A match needs
			// the title, basepath, filepath and description to be either equal or both null. The
			// section's image then becomes the cover, so the same picture is not inserted twice.
			if (mCoverImage.getId() == -1) {
				Image image;
				int j, totalSections;
				totalSections = mSections.size();
				for (j = 0; j < totalSections; j++) {
					image = mSections.get(j).getFirstImage();
					if (image != null
						&& ((mCoverImage.getTitle() != null && image.getTitle() != null && mCoverImage.getTitle().equals(image.getTitle())) || (mCoverImage.getTitle() == null && image.getTitle() == null))
						&& ((mCoverImage.getBasepath() != null && image.getBasepath() != null && mCoverImage.getBasepath().equals(image.getBasepath())) || (mCoverImage.getBasepath() == null && image.getBasepath() == null))
						&& ((mCoverImage.getFilepath() != null && image.getFilepath() != null && mCoverImage.getFilepath().equals(image.getFilepath())) || (mCoverImage.getFilepath() == null && image.getFilepath() == null))
						&& ((mCoverImage.getDescription() != null && image.getDescription() != null && mCoverImage.getDescription().equals(image.getDescription())) || (mCoverImage.getDescription() == null && image.getDescription() == null))) {
						mCoverImage = image;
						break;
					}
				}

				// A matching section image that is already stored gives its id; otherwise the
				// cover is inserted and mCoverId takes the id that addImage returns.
				if (mCoverImage.getId() != -1) {
					mCoverId = mCoverImage.getId();
				} else {
					mCoverId = manager.addImage(mCoverImage);
				}
			} else {
				mCoverId = mCoverImage.getId();
			}
		}
	}

	/**
	 * Add or update the sections in the database (only if the blog item exists in the database).
	 * @param manager the database manager
	 */
	public void addSections(DatabaseManager manager) {
		// Sections need a stored parent, so an item still at -1, or with no list, is left alone.
		if (mId == -1 || mSections == null) {
			return;
		}

		Section section;
		int j, totalSections = mSections.size();
		for (j = 0; j < totalSections; j++) {
			section = mSections.get(j);
			// A section is updated only when it already has an id and belongs to this item; any
			// other section, even one with an id from another item, is re-parented and inserted.
			if (section.getId() != -1 && section.getBlogItemId() == mId) {
				section.setBlogItemId(mId);
				manager.updateSection(section);
			} else {
				section.setBlogItemId(mId);
				manager.addSection(section);
			}
		}
	}

	public void serialize(List<NameValuePair> args) {
		// Tags are joined with commas, so {"a","b"} becomes "a,b"; null or empty tags send an
		// empty string.
		if (mTags != null && mTags.length > 0) {
			StringBuilder tags = new StringBuilder();
			for (int i = 0; i < mTags.length; i++) {
				if (i > 0)
					tags.append(",");
				tags.append(mTags[i]);
			}
			args.add(new BasicNameValuePair("tags", tags.toString()));
		} else {
			args.add(new BasicNameValuePair("tags", ""));
		}
		args.add(new BasicNameValuePair("status", Integer.toString(mStatus)));
		args.add(new BasicNameValuePair("richTextFormat", "1"));
		// Title is added even when null; author is sent only when set.
		args.add(new BasicNameValuePair("title", mTitle));
		if (mAuthor != null)
			args.add(new BasicNameValuePair("author", mAuthor));
		try {
			// With no cover the literal text "null" is sent. If the cover fails to serialize the
			// exception is logged and no cover parameter is added.
			if (mCoverImage != null)
				args.add(new BasicNameValuePair("cover", mCoverImage.serialize().toString()));
			else
				args.add(new BasicNameValuePair("cover", "null"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		args.add(new BasicNameValuePair("sections", serializeSections().toString()));
		args.add(new BasicNameValuePair("social", serializeSocial().toString()));
	}

	/**
	 * Serialize the social informations
	 * @return a comma separated list of the social networks to push to
	 */
	private StringBuilder serializeSocial() {
		// Flags are written in the fixed order twitter, facebook, pushmail, linkedin, with the
		// mail flag sent as "pushmail". Facebook and linkedin alone give "facebook,linkedin"; no
		// flags give "".
		StringBuilder social = new StringBuilder();
		if (getSocial().twitter)
			social.append("twitter");
		if (getSocial().facebook) {
			if (social.length() > 0)
				social.append(",");
			social.append("facebook");
		}
		if (getSocial().mail) {
			if (social.length() > 0)
				social.append(",");
			social.append("pushmail");
		}
		if (getSocial().linkedin) {
			if (social.length() > 0)
				social.append(",");
			social.append("linkedin");
		}
		return social;
	}

	/**
	 * Serialize the sections of this blog item
	 * @return a JSONObject representing the sections of this blog item
	 */
	public JSONObject serializeSections() {
		// Wraps the section array in an object such as {"sections":[...]}, in list order rather
		// than by stored position.
		JSONObject object = new JSONObject();
		JSONArray sections = new JSONArray();
		if (mSections != null) {
			int i, length = mSections.size();
			for (i = 0; i < length; i++) {
				sections.put(mSections.get(i).serialize());
			}
		}
		try {
			object.put("sections", sections);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Create and return a new section and add it to this blog item.
	 * @param className a String indicating the class name of the returned section
	 * @return a new section or null if the class name is invalid
	 */
	public Section createSection(String className) {
		// Only map, text, link, quote, video and images can be created here; any other name
		// returns null and adds nothing, and a null name throws.
		Section section = null;
		if (className.equals("map")) {
			section = new MapSection();
		} else if (className.equals("text")) {
			section = new TextSection();
		} else if (className.equals("link")) {
			section = new LinkSection();
		} else if (className.equals("quote")) {
			section = new QuoteSection();
		} else if (className.equals("video")) {
			section = new VideoSection();
		} else if (className.equals("images")) {
			section = new ImagesSection();
		}

		if (section != null) {
			// The new section goes to the end with position equal to the old size; with three
			// sections it gets position 3.
			section.setPosition(mSections.size());
			mSections.add(section);
		}

		return section;
	}

	/**
	 * Return a map containing data for Flurry analytics
	 * @return a map containing data for Flurry analytics
	 */
	public Map<String, String> getFlurryParams() {
		// Status gets a label only for the four known codes. Type depends on the blog-post flag.
		Map<String, String> params = new HashMap<String, String>();
		switch (getStatus()) {
			case BlogItem.STATUS_DRAFT:
				params.put("Status", "draft");
				break;
			case BlogItem.STATUS_PUBLISHED:
				params.put("Status", "published");
				break;
			case BlogItem.STATUS_SUBMITTED:
				params.put("Status", "submitted");
				break;
			case BlogItem.STATUS_SCHEDULED:
				params.put("Status", "scheduled");
				break;
			default:
				break;
		}
		if (isBlogPost()) {
			params.put("Type", "BlogPost");
		} else {
			params.put("Type", "BlogPage");
		}
		// Adds one "yes" entry per section type present, no matter how many sections of that type
		// exist; unknown sections are not reported.
		for (Section s : getSections()) {
			if (s instanceof ImagesSection) {
				params.put("ImagesSection", "yes");
			} else if (s instanceof TextSection) {
				params.put("TextSection", "yes");
			} else if (s instanceof QuoteSection) {
				params.put("QuoteSection", "yes");
			} else if (s instanceof LinkSection) {
				params.put("LinkSection", "yes");
			} else if (s instanceof VideoSection) {
				params.put("VideoSection", "yes");
			} else if (s instanceof MapSection) {
				params.put("MapSection", "yes");
			} else if (s instanceof MusicSection) {
				params.put("MusicSection", "yes");
			} else if (s instanceof FileSection) {
				params.put("FileSection", "yes");
			} else if (s instanceof HTMLSection) {
				params.put("HTMLSection", "yes");
			}
		}
		return params;
	}

	/**
	 * Remove empty sections from the list of sections
	 */
	public void removeEmptySections() {
		Section section;
		// Builds a new list and swaps the field, so a list taken earlier from getSections keeps
		// the empty sections. Positions are not renumbered.
		ArrayList<Section> sections = new ArrayList<Section>();
		int i, length = mSections.size();
		for (i = 0; i < length; i++) {
			section = mSections.get(i);
			if (!section.isEmpty()) {
				sections.add(section);
			}
		}
		mSections = sections;
	}

	@Override
	public boolean equals(Object o) {
		// Two items are equal when the blog id and server identifier match, whatever their local
		// row id or content.
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		BlogItem blogItem = (BlogItem) o;

		if (mBlogId != blogItem.mBlogId)
			return false;
		if (mIdentifier != blogItem.mIdentifier)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Combines the same two fields as equals, folding each 64-bit value into 32 bits by XOR of
		// its halves, so equal items hash alike.
		int result = (int) (mBlogId ^ (mBlogId >>> 32));
		result = 31 * result + (int) (mIdentifier ^ (mIdentifier >>> 32));
		return result;
	}
}
