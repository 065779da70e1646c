/*
 * Contract for objects stored as rows: a local row id, and the ContentValues each implementation
 * builds for insert and update.
 */
package com.lanranor.android.model.objects;

import android.content.ContentValues;

import com.lanranor.android.model.DatabaseManager;

public interface DatabaseObject {
	
	public long getId( );
	
	public void setId( long id );
	
	public ContentValues add( DatabaseManager database, ContentValues values );
	
	public ContentValues update( DatabaseManager database, ContentValues values );
}
