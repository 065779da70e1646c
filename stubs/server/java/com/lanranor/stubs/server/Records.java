/*
 * Stand-in for the blog platform's web service (which can't be had here): the records its
 * in-memory state is made of, in place of the platform's own storage. Tests read them through
 * BlogServer's accessors.
 */
package com.lanranor.stubs.server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The records of the stand-in server. Fields are public so that tests can check the state.
 */
public final class Records {

	private Records() {}

	/** An account. Sign-up makes the e-mail the user name. */
	public static class User {
		public long mId;
		public String mUsername;
		public String mPassword;
		public String mEmail;
	}

	/** An OAuth access token issued to a user. */
	public static class Token {
		public String mKey;
		public String mSecret;
		public long mUserId;
		public boolean mRevoked;
	}

	/** A blog owned by one user. */
	public static class Blog {
		public long mId;
		public long mUserId;
		public String mName;
		public String mHostname;
		public String mLanguage;
		public String mDescription;
		public Date mCreationDate;
		public Date mUpdateDate;
	}

	/** A post (mPost true) or a page of a blog. */
	public static class Item {
		public long mId;
		public long mBlogId;
		public boolean mPost;
		/** 1 draft, 2 published, 3 submitted, 4 scheduled. */
		public int mStatus;
		public String mTitle;
		public String mAuthor;
		public Date mDate;
		public List<String> mTags = new ArrayList<String>();
		public List<String> mSocial = new ArrayList<String>();
		/** Image object {title, basepath, filepath, description}, or null. */
		public Map<?, ?> mCover;
		/** Section objects as the app serializes them. */
		public List<?> mSections = new ArrayList<Object>();
	}

	/** A comment on an item; a reply has the id of the comment it answers as parent. */
	public static class Comment {
		public long mId;
		public long mItemId;
		/** 0 for a top-level comment. */
		public long mParentId;
		public String mAuthor;
		public String mText;
		public Date mDate;
		/** 0 not approved, 1 approved, 2 deleted. */
		public int mState;
	}

	/** Hits of one visitor on one page of a blog on one day. */
	public static class Visit {
		public long mBlogId;
		public LocalDate mDay;
		public String mPage;
		/** Referring URL, or null. */
		public String mReferer;
		/** Social network the visit came from, or null. */
		public String mSocial;
		public String mVisitor;
		public int mHits;
	}

	/** A file served under /files: an upload, a seeded file or a generated thumbnail. */
	public static class Upload {
		public String mName;
		public String mContentType;
		public byte[] mData;
		/** Blog it was uploaded to, 0 when the server made it. */
		public long mBlogId;
	}

	/** A device registration of the push manager. */
	public static class Device {
		public String mMacAddress;
		public String mApplicationUdid;
		public String mApplicationBundleName;
		public String mRegistrationId;
		/** The whole registration message. */
		public Map<?, ?> mMessage;
	}
}
