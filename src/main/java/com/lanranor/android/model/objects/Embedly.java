/*
 * Read-only holder for link preview data parsed from a JSON object: URL, type, title, description,
 * provider name and URL, and a thumbnail with its size. There are no setters and no constructor
 * arguments, so parse is the only way the fields get filled. The class is neither a DatabaseObject
 * nor Parcelable, so it is not stored or parcelled here.
 */
package com.lanranor.android.model.objects;

import fr.obdelor.webservices.model.JSONParsable;

import org.json.JSONObject;

public class Embedly implements JSONParsable {
	
	private static final String	KEY_URL					= "url";
	
	private static final String	KEY_TYPE				= "type";
	
	private static final String	KEY_TITLE				= "title";
	
	private static final String	KEY_DESCRIPTION			= "description";
	
	private static final String	KEY_PROVIDER_URL		= "provider_url";
	
	private static final String	KEY_PROVIDER_NAME		= "provider_name";
	
	private static final String	KEY_THUMBNAIL_URL		= "thumbnail_url";
	
	private static final String	KEY_THUMBNAIL_WIDTH		= "thumbnail_width";
	
	private static final String	KEY_THUMBNAIL_HEIGHT	= "thumbnail_height";
	
	private String				mUrl;
	
	private String				mType;
	
	private String				mTitle;
	
	private String				mDescription;
	
	private String				mProviderUrl;
	
	private String				mProviderName;
	
	private String				mThumbnailUrl;
	
	private int					mThumbnailWidth;
	
	private int					mThumbnailHeight;
	
	/**
	 * String fields change only when the key is present and not JSON null; otherwise they keep
	 * earlier values. The thumbnail size has no fallback: a missing or non-numeric width or height
	 * becomes 0, overwriting any earlier value, so callers see 0 whenever the response gives no
	 * size.
	 */
	@Override
	public void parse( JSONObject json )
	{
		if ( json != null )
		{
			if ( json.isNull( KEY_URL ) == false )
				mUrl = json.optString( KEY_URL );
			
			if ( json.isNull( KEY_TYPE ) == false )
				mType = json.optString( KEY_TYPE );
			
			if ( json.isNull( KEY_TITLE ) == false )
				mTitle = json.optString( KEY_TITLE );
			
			if ( json.isNull( KEY_DESCRIPTION ) == false )
				mDescription = json.optString( KEY_DESCRIPTION );
			
			if ( json.isNull( KEY_PROVIDER_URL ) == false )
				mProviderUrl = json.optString( KEY_PROVIDER_URL );
			
			if ( json.isNull( KEY_PROVIDER_NAME ) == false )
				mProviderName = json.optString( KEY_PROVIDER_NAME );
			
			if ( json.isNull( KEY_THUMBNAIL_URL ) == false )
				mThumbnailUrl = json.optString( KEY_THUMBNAIL_URL );
			
			mThumbnailWidth = json.optInt( KEY_THUMBNAIL_WIDTH );
			mThumbnailHeight = json.optInt( KEY_THUMBNAIL_HEIGHT );
		}
	}
	
	public String getUrl( )
	{
		return mUrl;
	}
	
	public String getType( )
	{
		return mType;
	}
	
	public String getTitle( )
	{
		return mTitle;
	}
	
	public String getDescription( )
	{
		return mDescription;
	}
	
	public String getProviderUrl( )
	{
		return mProviderUrl;
	}
	
	public String getProviderName( )
	{
		return mProviderName;
	}
	
	public String getThumbnailUrl( )
	{
		return mThumbnailUrl;
	}
	
	public int getThumbnailWidth( )
	{
		return mThumbnailWidth;
	}
	
	public int getThumbnailHeight( )
	{
		return mThumbnailHeight;
	}
	
	/**
	 * Debug listing labelled with the JSON keys rather than column names.
	 */
	@Override
	public String toString( )
	{
		StringBuilder debug = new StringBuilder( super.toString( ) );
		debug.append( "\n" + KEY_URL + ": " + mUrl );
		debug.append( "\n" + KEY_TYPE + ": " + mType );
		debug.append( "\n" + KEY_TITLE + ": " + mTitle );
		debug.append( "\n" + KEY_DESCRIPTION + ": " + mDescription );
		debug.append( "\n" + KEY_PROVIDER_URL + ": " + mProviderUrl );
		debug.append( "\n" + KEY_PROVIDER_NAME + ": " + mProviderName );
		debug.append( "\n" + KEY_THUMBNAIL_URL + ": " + mThumbnailUrl );
		debug.append( "\n" + KEY_THUMBNAIL_WIDTH + ": " + mThumbnailWidth );
		debug.append( "\n" + KEY_THUMBNAIL_HEIGHT + ": " + mThumbnailHeight );
		
		return debug.toString( );
	}
}
