/*
 * Holds one comment of a blog item and converts it between server JSON (parse), a database row
 * (the cursor constructor, and the ContentValues built by add and update) and a Parcel. Replies
 * form a tree: parse builds them recursively from the JSON "replies" array, the cursor constructor
 * asks the DatabaseManager for them by local id, and addReplies writes them back once the parent
 * has a local id. Two ids coexist: mId is the local row id, -1 meaning not yet stored, while
 * mIdentifier is the server id that equals and hashCode rely on.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements DatabaseObject, JSONParsable, Parcelable {
	
	/**
	 * Column names of the local table; DATABASE_KEY_ID is the row id and is distinct from
	 * DATABASE_KEY_IDENTIFIER, which stores the server id.
	 */
	public static final String						DATABASE_KEY_ID					= "_id";
	
	public static final String						DATABASE_KEY_BLOG_ID			= "blog_id";
	
	public static final String						DATABASE_KEY_BLOG_ITEM_ID		= "blog_item_id";
	
	public static final String						DATABASE_KEY_PARENT_COMMENT_ID	= "parent_comment_id";
	
	public static final String						DATABASE_KEY_TEXT				= "text";
	
	public static final String						DATABASE_KEY_AUTHOR				= "author";
	
	public static final String						DATABASE_KEY_DATE				= "date";
	
	public static final String						DATABASE_KEY_STATE				= "state";
	
	public static final String						DATABASE_KEY_IDENTIFIER			= "identifier";
	
	public static final String						DATABASE_KEY_PARENT_ELEMENT_ID	= "parent_element_id";
	
	/**
	 * JSON key names; the server's "id" goes into mIdentifier, never into the local mId.
	 */
	public static final String						KEY_IDENTIFIER					= "id";
	
	public static final String						KEY_TEXT						= "text";
	
	private static final String						KEY_AUTHOR						= "author";
	
	private static final String						KEY_STATE						= "state";
	
	private static final String						KEY_DATE						= "created_at";
	
	private static final String						KEY_PARENT_ELEMENT_ID			= "id_element_parent";
	
	private static final String						KEY_REPLIES						= "replies";
	
	/**
	 * Pattern for server time stamps: a literal T between date and time and a numeric offset such
	 * as +0200 after the seconds. It is static, so one formatter serves every Comment.
	 */
	private static SimpleDateFormat					mDateFormat						= new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ" );
	
	/**
	 * Local row id; -1 until stored, which addReplies uses to choose between insert and update for
	 * each reply.
	 */
	private long									mId;
	
	private long									mBlogId;
	
	private long									mBlogItemId;
	
	/**
	 * Local row id of the parent comment, assigned to each reply by addReplies.
	 */
	private long									mParentCommentId;
	
	private String									mText;
	
	private String									mAuthor;
	
	/**
	 * Null until a date is parsed or read; stored in the database and the Parcel as milliseconds
	 * since the epoch.
	 */
	private Date									mDate;
	
	private int										mState;
	
	private long									mIdentifier;
	
	private long									mParentElementId;
	
	/**
	 * Null until parse finds a replies array or the cursor constructor loads the replies; never
	 * written to the Parcel.
	 */
	private ArrayList < Comment >					mReplies;
	
	/**
	 * STATE_* codes are compared with mState, which parse reads from the JSON "state" number and
	 * the database stores as an int.
	 */
	public static final int							STATE_NONE						= -2;
	
	public static final int							STATE_ALL						= -1;
	
	public static final int							STATE_NOT_APPROVED				= 0;
	
	public static final int							STATE_APPROVED					= 1;
	
	public static final int							STATE_DELETED					= 2;
	
	public static final int							STATE_SPAM						= 3;
	
	/**
	 * Required by Parcelable; rebuilds a Comment through the private Parcel constructor.
	 */
	public static final Parcelable.Creator < Comment >	CREATOR						= new Parcelable.Creator < Comment >( )
																					{
																						@Override
																						public Comment createFromParcel( Parcel in )
																						{
																							return new Comment( in );
																						}
																						
																						@Override
																						public Comment[] newArray( int size )
																						{
																							return new Comment[size];
																						}
																					};
	
	/**
	 * mId -1 marks the comment as not yet in the database; the other ids, the state and the date
	 * stay at Java defaults.
	 */
	public Comment()
	{
		mId  = -1;
	}
	
	/**
	 * Runs the no-argument constructor first so mId is already -1 when parse fills the other
	 * fields.
	 */
	public Comment( JSONObject json )
	{
		this( );
		parse( json );
	}
	
	/**
	 * Fills fields from whichever columns the current row has, so partial projections work; null
	 * or unknown columns leave a field at its Java default. Since this() is not called, mId is 0
	 * rather than -1 when the row lacks an _id column.
	 */
	public Comment( DatabaseManager database, Cursor cursor )
	{
		String[] fieldNames = cursor.getColumnNames( );
		
		for ( int index = 0, size = fieldNames.length; index < size; index++ )
		{
			if ( cursor.isNull( index ) == false )
			{
				String fieldName = fieldNames[index];
				
				if ( fieldName.equals( DATABASE_KEY_ID ) )
					mId = cursor.getLong( index );
				else if ( fieldName.equals( DATABASE_KEY_BLOG_ID ) )
					mBlogId = cursor.getLong( index );
				else if ( fieldName.equals( DATABASE_KEY_BLOG_ITEM_ID ) )
					mBlogItemId = cursor.getLong( index );
				else if ( fieldName.equals( DATABASE_KEY_PARENT_COMMENT_ID ) )
					mParentCommentId = cursor.getLong( index );
				else if ( fieldName.equals( DATABASE_KEY_TEXT ) )
					mText = cursor.getString( index );
				else if ( fieldName.equals( DATABASE_KEY_AUTHOR ) )
					mAuthor = cursor.getString( index );
				else if ( fieldName.equals( DATABASE_KEY_DATE ) )
					mDate = new Date( cursor.getLong( index ) );
				else if ( fieldName.equals( DATABASE_KEY_STATE ) )
					mState = cursor.getInt( index );
				else if ( fieldName.equals( DATABASE_KEY_IDENTIFIER ) )
					mIdentifier = cursor.getLong( index );
				else if ( fieldName.equals( DATABASE_KEY_PARENT_ELEMENT_ID ) )
					mParentElementId = cursor.getLong( index );
			}
		}
		
		// Placed after the loop so mId already holds the row id; every comment built from a cursor
		// makes one call to the manager for its replies.
		mReplies = database.getCommentReplies( mId );
	}
	
	/**
	 * Overwrites only what the JSON supplies: strings are skipped when absent or JSON null, and
	 * the numbers fall back to their current values, so a partial object can be merged into an
	 * existing comment.
	 */
	@Override
	public void parse( JSONObject json )
	{
		if ( json != null )
		{
			if ( json.isNull( KEY_TEXT ) == false )
				mText = json.optString( KEY_TEXT );
			
			if ( json.isNull( KEY_AUTHOR ) == false )
				mAuthor = json.optString( KEY_AUTHOR );
			
			// A date that does not match mDateFormat is ignored, and mDate keeps its earlier
			// value, which is null for a new comment.
			try
			{
				if ( json.isNull( KEY_DATE ) == false )
					mDate = mDateFormat.parse( json.optString( KEY_DATE ) );
			}
			catch ( ParseException pe )
			{
			}
			
			mState = json.optInt( KEY_STATE, mState );
			
			mIdentifier = json.optLong( KEY_IDENTIFIER, mIdentifier );
			
			mParentElementId = json.optLong( KEY_PARENT_ELEMENT_ID, mParentElementId );
			
			// An absent replies array leaves mReplies untouched; a present one replaces the list,
			// even when the array is empty.
			JSONArray replies = json.optJSONArray( KEY_REPLIES );
			
			if ( replies != null )
			{
				mReplies = new ArrayList < Comment >( );
				
				for ( int index = 0, size = replies.length( ); index < size; index++ )
				{
					try
					{
						// Each reply goes through the JSON constructor, which recurses into that
						// reply's own replies; an element that is not an object throws, is printed
						// and is skipped.
						Comment comment = new Comment( replies.getJSONObject( index ) );
						mReplies.add( comment );
					}
					catch ( JSONException e )
					{
						e.printStackTrace( );
					}
				}
			}
		}
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Replies are not carried, so
	 * mReplies is null here, and mDate is never null.
	 */
	private Comment( Parcel in )
	{
		mId = in.readLong( );
		mBlogId = in.readLong( );
		mBlogItemId = in.readLong( );
		mParentCommentId = in.readLong( );
		mText = in.readString( );
		mAuthor = in.readString( );
		mDate = new Date( in.readLong( ) );
		mState = in.readInt( );
		mIdentifier = in.readLong( );
		mParentElementId = in.readLong( );
	}
	
	@Override
	public int describeContents( )
	{
		return 0;
	}
	
	@Override
	public void writeToParcel( Parcel out, int flags )
	{
		out.writeLong( mId );
		out.writeLong( mBlogId );
		out.writeLong( mBlogItemId );
		out.writeLong( mParentCommentId );
		out.writeString( mText );
		out.writeString( mAuthor );
		// A missing date is written as 0, read back as the epoch.
		out.writeLong( mDate != null ? mDate.getTime( ) : 0 );
		out.writeInt( mState );
		out.writeLong( mIdentifier );
		out.writeLong( mParentElementId );
	}
	
	@Override
	public long getId( )
	{
		return mId;
	}
	
	@Override
	public void setId( long id )
	{
		mId = id;
	}
	
	/**
	 * Insert values include the server identifier while update omits it, so that column is written
	 * only when the row is created.
	 */
	@Override
	public ContentValues add( DatabaseManager database, ContentValues values )
	{
		values = put( database, values );
		values.put( DATABASE_KEY_IDENTIFIER, mIdentifier );
		
		return values;
	}
	
	@Override
	public ContentValues update( DatabaseManager database, ContentValues values )
	{
		return put( database, values );
	}
	
	/**
	 * Column mapping shared by insert and update; a null values argument gets a fresh
	 * ContentValues. mDate is left out when null, so an update leaves the stored date as it was.
	 */
	private ContentValues put( DatabaseManager database, ContentValues values )
	{
		if ( values == null )
			values = new ContentValues( );
		
		values.put( DATABASE_KEY_BLOG_ID, mBlogId );
		values.put( DATABASE_KEY_BLOG_ITEM_ID, mBlogItemId );
		values.put( DATABASE_KEY_PARENT_COMMENT_ID, mParentCommentId );
		values.put( DATABASE_KEY_TEXT, mText );
		values.put( DATABASE_KEY_AUTHOR, mAuthor );
		if ( mDate != null )
			values.put( DATABASE_KEY_DATE, mDate.getTime( ) );
		values.put( DATABASE_KEY_STATE, mState );
		values.put( DATABASE_KEY_PARENT_ELEMENT_ID, mParentElementId );
		
		return values;
	}
	
	public void setBlogId( long id )
	{
		mBlogId = id;
	}
	
	public void setBlogItemId( long id )
	{
		mBlogItemId = id;
	}
	
	public void setParentCommentId( long id )
	{
		mParentCommentId = id;
	}
	
	public void setState( int state )
	{
		mState = state;
	}
	
	public long getBlogId( )
	{
		return mBlogId;
	}
	
	public long getBlogItemId( )
	{
		return mBlogItemId;
	}
	
	public long getParentCommentId( )
	{
		return mParentCommentId;
	}
	
	public String getText( )
	{
		return mText;
	}
	
	public String getAuthor( )
	{
		return mAuthor;
	}
	
	public Date getDate( )
	{
		return mDate;
	}
	
	public int getState( )
	{
		return mState;
	}
	
	public long getIdentifier( )
	{
		return mIdentifier;
	}
	
	public long getParentElementId( )
	{
		return mParentElementId;
	}
	
	public ArrayList < Comment > getReplies( )
	{
		return mReplies;
	}
	
	/**
	 * Debug listing labelled with the column names; replies are not included.
	 */
	@Override
	public String toString( )
	{
		StringBuilder debug = new StringBuilder( super.toString( ) );
		debug.append( "\n" + DATABASE_KEY_ID + ": " + mId );
		debug.append( "\n" + DATABASE_KEY_BLOG_ID + ": " + mBlogId );
		debug.append( "\n" + DATABASE_KEY_BLOG_ITEM_ID + ": " + mBlogItemId );
		debug.append( "\n" + DATABASE_KEY_PARENT_COMMENT_ID + ": " + mParentCommentId );
		debug.append( "\n" + DATABASE_KEY_TEXT + ": " + mText );
		debug.append( "\n" + DATABASE_KEY_AUTHOR + ": " + mAuthor );
		debug.append( "\n" + DATABASE_KEY_DATE + ": " + mDate );
		debug.append( "\n" + DATABASE_KEY_STATE + ": " + mState );
		debug.append( "\n" + DATABASE_KEY_IDENTIFIER + ": " + mIdentifier );
		debug.append( "\n" + DATABASE_KEY_PARENT_ELEMENT_ID + ": " + mParentElementId );
		
		return debug.toString( );
	}
	
	/**
	 * Saves the direct replies once this comment has a row id: each reply takes the blog and blog
	 * item ids and uses mId as its parent, then is inserted when its own id is -1 and updated
	 * otherwise. Nothing happens for an unsaved comment or when replies were never loaded, and
	 * this loop does not visit a reply's own replies.
	 */
	public void addReplies( DatabaseManager database )
	{
		if ( mId != -1 && mReplies != null )
		{
			for ( int index = 0, size = mReplies.size( ); index < size; index++ )
			{
				Comment reply = mReplies.get( index );
				reply.setBlogId( mBlogId );
				reply.setParentCommentId( mId );
				reply.setBlogItemId( mBlogItemId );
				
				if ( reply.getId( ) == -1 )
					database.addComment( reply );
				else
					database.updateComment( reply );
			}
		}
	}
	
	/**
	 * Identity is the pair of blog id and server identifier; the local row id, text and state are
	 * ignored, so a freshly parsed copy equals the stored row with the same server id.
	 */
	@Override
	public boolean equals( Object o )
	{
		if ( this == o ) return true;
		if ( o == null || getClass( ) != o.getClass( ) ) return false;
		
		Comment comment = (Comment) o;
		
		if ( mBlogId != comment.mBlogId ) return false;
		if ( mIdentifier != comment.mIdentifier ) return false;
		
		return true;
	}
	
	/**
	 * Combines the same two fields as equals, folding each long into an int; for blog id 5 and
	 * identifier 7 the result is 31 * 5 + 7 = 162.
	 */
	@Override
	public int hashCode( )
	{
		int result = (int) ( mBlogId ^ ( mBlogId >>> 32 ) );
		result = 31 * result + (int) ( mIdentifier ^ ( mIdentifier >>> 32 ) );
		return result;
	}
}
