/*
 * Holds one titled point (latitude and longitude, plus a section id and a position) and converts
 * it between server JSON (parse and serialize), database rows (the cursor constructor and
 * add/update) and shallow copies made by clone. Section id and position exist only on the database
 * side: neither JSON method touches them, so they must be set through the setters before saving.
 * mId is the local row id, -1 for a coordinate not yet stored.
 */
package com.lanranor.android.model.objects;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanranor.android.model.DatabaseManager;

import fr.obdelor.webservices.model.JSONParsable;

import org.json.JSONException;
import org.json.JSONObject;

public class Coordinate implements DatabaseObject, JSONParsable, Cloneable {
	
	public static final String	DATABASE_KEY_ID			= "_id";
	
	public static final String	DATABASE_KEY_SECTION_ID	= "section_id";
	
	public static final String	DATABASE_KEY_TITLE		= "title";
	
	public static final String	DATABASE_KEY_DESCRIPTION= "description";
	
	public static final String	DATABASE_KEY_LATITUDE	= "latitude";
	
	public static final String	DATABASE_KEY_LONGITUDE	= "longitude";
	
	public static final String	DATABASE_KEY_POSITION	= "position";
	
	private static final String	KEY_TITLE				= "title";
	
	private static final String	KEY_DESCRIPTION			= "description";
	
	private static final String	KEY_LATITUDE			= "latitude";
	
	private static final String	KEY_LONGITUDE			= "longitude";
	
	private long				mId;
	
	private long				mSectionId;
	
	private String				mTitle;
	
	private String				mDescription;
	
	private double				mLatitude;
	
	private double				mLongitude;
	
	private int					mPosition;
	
	/**
	 * mId -1 marks the coordinate as not yet stored.
	 */
	public Coordinate()
	{
		mId = -1;
	}
	
	public Coordinate( JSONObject json )
	{
		this( );
		parse( json );
	}
	
	/**
	 * Builds an unsaved coordinate with section id and position left at 0.
	 */
	public Coordinate( double latitude, double longitude, String title, String description )
	{
		this( );
		mLatitude = latitude;
		mLongitude = longitude;
		mTitle = title;
		mDescription = description;
	}
	
	/**
	 * Reads whichever known columns the row has and skips null ones. Since this() is not called,
	 * mId stays 0 rather than -1 when there is no _id column.
	 */
	public Coordinate( Cursor cursor )
	{
		String[] fieldNames = cursor.getColumnNames( );
		
		for ( int index = 0, size = fieldNames.length; index < size; index++ )
		{
			if ( cursor.isNull( index ) == false )
			{
				String fieldName = fieldNames[index];
				
				if ( fieldName.equals( DATABASE_KEY_ID ) )
					mId = cursor.getLong( index );
				else if ( fieldName.equals( DATABASE_KEY_SECTION_ID ) )
					mSectionId = cursor.getLong( index );
				else if ( fieldName.equals( DATABASE_KEY_TITLE ) )
					mTitle = cursor.getString( index );
				else if ( fieldName.equals( DATABASE_KEY_DESCRIPTION ) )
					mDescription = cursor.getString( index );
				else if ( fieldName.equals( DATABASE_KEY_LATITUDE ) )
					mLatitude = cursor.getDouble( index );
				else if ( fieldName.equals( DATABASE_KEY_LONGITUDE ) )
					mLongitude = cursor.getDouble( index );
				else if ( fieldName.equals( DATABASE_KEY_POSITION ) )
					mPosition = cursor.getInt( index );
			}
		}
	}
	
	/**
	 * Title and description change only when present and not JSON null. Latitude and longitude
	 * keep their current values when missing or not numeric, so a new coordinate parsed from {}
	 * stays at 0.0, 0.0.
	 */
	@Override
	public void parse( JSONObject json )
	{
		if ( json != null )
		{
			if ( json.isNull( KEY_TITLE ) == false )
				mTitle = json.optString( KEY_TITLE );
			
			if ( json.isNull( KEY_DESCRIPTION ) == false )
				mDescription = json.optString( KEY_DESCRIPTION );
			
			mLatitude = json.optDouble( KEY_LATITUDE, mLatitude );
			mLongitude = json.optDouble( KEY_LONGITUDE, mLongitude );
		}
	}
	
	/**
	 * Null strings become JSON null so both text keys appear. JSONObject refuses NaN or infinite
	 * doubles: with a NaN latitude the put throws, the exception is printed, and the result holds
	 * only title and description.
	 */
	public JSONObject serialize( )
	{
		JSONObject json = new JSONObject( );
		
		try
		{
			json.put( KEY_TITLE, mTitle != null ? mTitle : JSONObject.NULL );
			json.put( KEY_DESCRIPTION, mDescription != null ? mDescription : JSONObject.NULL );
			json.put( KEY_LATITUDE, mLatitude );
			json.put( KEY_LONGITUDE, mLongitude );
		}
		catch ( JSONException e )
		{
			e.printStackTrace( );
		}
		
		return json;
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
	 * Insert and update write the same six columns; the row id is never among them.
	 */
	@Override
	public ContentValues add( DatabaseManager database, ContentValues values )
	{
		return put( database, values );
	}
	
	@Override
	public ContentValues update( DatabaseManager database, ContentValues values )
	{
		return put( database, values );
	}
	
	private ContentValues put( DatabaseManager database, ContentValues values )
	{
		if ( values == null )
			values = new ContentValues( );
		
		values.put( DATABASE_KEY_SECTION_ID, mSectionId );
		values.put( DATABASE_KEY_TITLE, mTitle );
		values.put( DATABASE_KEY_DESCRIPTION, mDescription );
		values.put( DATABASE_KEY_LATITUDE, mLatitude );
		values.put( DATABASE_KEY_LONGITUDE, mLongitude );
		values.put( DATABASE_KEY_POSITION, mPosition );
		
		return values;
	}
	
	/**
	 * Object.clone copies every field, mId included, so the copy points at the same row until
	 * setId changes it. The fields are primitives and Strings, so the copy shares no mutable
	 * state.
	 */
	@Override
	public Object clone( ) throws CloneNotSupportedException
	{
		return super.clone( );
	}
	
	public void setSectionId( long id )
	{
		mSectionId = id;
	}
	
	public void setTitle( String title )
	{
		mTitle = title;
	}
	
	public void setDescription( String description )
	{
		mDescription = description;
	}
	
	public void setLatitude( double latitude )
	{
		mLatitude = latitude;
	}
	
	public void setLongitude( double longitude )
	{
		mLongitude = longitude;
	}
	
	public void setPosition( int position )
	{
		mPosition = position;
	}
	
	public long getSectionId( )
	{
		return mSectionId;
	}
	
	public String getTitle( )
	{
		return mTitle;
	}
	
	public String getDescription( )
	{
		return mDescription;
	}
	
	public double getLatitude( )
	{
		return mLatitude;
	}
	
	public double getLongitude( )
	{
		return mLongitude;
	}
	
	public int getPosition( )
	{
		return mPosition;
	}
	
	@Override
	public String toString( )
	{
		StringBuilder debug = new StringBuilder( super.toString( ) );
		debug.append( "\n" + DATABASE_KEY_ID + ": " + mId );
		debug.append( "\n" + DATABASE_KEY_SECTION_ID + ": " + mSectionId );
		debug.append( "\n" + DATABASE_KEY_TITLE + ": " + mTitle );
		debug.append( "\n" + DATABASE_KEY_DESCRIPTION + ": " + mDescription );
		debug.append( "\n" + DATABASE_KEY_LATITUDE + ": " + mLatitude );
		debug.append( "\n" + DATABASE_KEY_LONGITUDE + ": " + mLongitude );
		debug.append( "\n" + DATABASE_KEY_POSITION + ": " + mPosition );
		
		return debug.toString( );
	}
}
