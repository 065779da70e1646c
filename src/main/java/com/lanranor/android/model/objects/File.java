/*
 * Holds one file entry of a section (a name with a base path and a file path) and maps it between
 * server JSON (parse and serialize), database rows (the cursor constructor and add/update) and
 * shallow copies made by clone. The section id exists only on the database side and must be set
 * with setSectionId before saving, since neither JSON method touches it. mId is the local row id,
 * -1 until the row exists.
 */
package com.lanranor.android.model.objects;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanranor.android.model.DatabaseManager;

import fr.obdelor.webservices.model.JSONParsable;

import org.json.JSONException;
import org.json.JSONObject;

public class File implements DatabaseObject, JSONParsable, Cloneable {
	
	public static final String	DATABASE_KEY_ID			= "_id";
	
	public static final String	DATABASE_KEY_SECTION_ID	= "section_id";
	
	public static final String	DATABASE_KEY_NAME		= "name";
	
	public static final String	DATABASE_KEY_BASEPATH	= "basepath";
	
	public static final String	DATABASE_KEY_FILEPATH	= "filepath";
	
	private static final String	KEY_NAME				= "name";
	
	private static final String	KEY_BASEPATH			= "basepath";
	
	private static final String	KEY_FILEPATH			= "filepath";
	
	private long				mId;
	
	private long				mSectionId;
	
	private String				mName;
	
	private String				mBasepath;
	
	private String				mFilepath;
	
	/**
	 * mId -1 marks the file as not yet stored.
	 */
	public File()
	{
		mId = -1;
	}
	
	/**
	 * Reads whichever known columns the row has and skips null ones. Since this() is not called,
	 * mId stays 0 rather than -1 when there is no _id column.
	 */
	public File( Cursor cursor )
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
				else if ( fieldName.equals( DATABASE_KEY_NAME ) )
					mName = cursor.getString( index );
				else if ( fieldName.equals( DATABASE_KEY_BASEPATH ) )
					mBasepath = cursor.getString( index );
				else if ( fieldName.equals( DATABASE_KEY_FILEPATH ) )
					mFilepath = cursor.getString( index );
			}
		}
	}
	
	/**
	 * Each string changes only when its key is present and not JSON null. So a File with a null
	 * name, serialized and then parsed into another File, leaves that other file's name as it was.
	 */
	@Override
	public void parse( JSONObject json )
	{
		if ( json != null )
		{
			if ( json.isNull( KEY_NAME ) == false )
				mName = json.optString( KEY_NAME );
			
			if ( json.isNull( KEY_BASEPATH ) == false )
				mBasepath = json.optString( KEY_BASEPATH );
			
			if ( json.isNull( KEY_FILEPATH ) == false )
				mFilepath = json.optString( KEY_FILEPATH );
		}
	}
	
	/**
	 * Null fields become JSON null, so the output carries all three keys.
	 */
	public JSONObject serialize( )
	{
		JSONObject json = new JSONObject( );
		
		try
		{
			json.put( KEY_NAME, mName != null ? mName : JSONObject.NULL );
			json.put( KEY_BASEPATH, mBasepath != null ? mBasepath : JSONObject.NULL );
			json.put( KEY_FILEPATH, mFilepath != null ? mFilepath : JSONObject.NULL );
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
	 * Insert and update write the same four columns; mId is never among them.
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
		values.put( DATABASE_KEY_NAME, mName );
		values.put( DATABASE_KEY_BASEPATH, mBasepath );
		values.put( DATABASE_KEY_FILEPATH, mFilepath );
		
		return values;
	}
	
	/**
	 * Copies every field, mId included. The fields are longs and immutable Strings, so the copy
	 * shares nothing mutable with the original.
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
	
	public void setName( String name )
	{
		mName = name;
	}
	
	public void setBasepath( String basepath )
	{
		mBasepath = basepath;
	}
	
	public void setFilepath( String filepath )
	{
		mFilepath = filepath;
	}
	
	public long getSectionId( )
	{
		return mSectionId;
	}
	
	public String getName( )
	{
		return mName;
	}
	
	public String getBasepath( )
	{
		return mBasepath;
	}
	
	public String getFilepath( )
	{
		return mFilepath;
	}
	
	/**
	 * Debug listing labelled with the column names.
	 */
	@Override
	public String toString( )
	{
		StringBuilder debug = new StringBuilder( super.toString( ) );
		debug.append( "\n" + DATABASE_KEY_ID + ": " + mId );
		debug.append( "\n" + DATABASE_KEY_SECTION_ID + ": " + mSectionId );
		debug.append( "\n" + DATABASE_KEY_NAME + ": " + mName );
		debug.append( "\n" + DATABASE_KEY_BASEPATH + ": " + mBasepath );
		debug.append( "\n" + DATABASE_KEY_FILEPATH + ": " + mFilepath );
		
		return debug.toString( );
	}
}
