/*
 * Stores favorite subway stops in a SQLite table and serves them to the widgets. A caller
 * constructs DBAdapter, calls open() to get the writable database held in db, runs the insert,
 * delete, rank and query methods, then calls close(). Every data method uses db, so each one must
 * be called after open(). A favorite is identified by lineId, stopId and directionId, and the rank
 * column sets the order used by getAllFavorite and by the JSON string that the widget providers
 * parse and page through.
 */
package com.appspot.HelloListView;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBAdapter {
	int id = 0;

	private static final String DATABASE_NAME = "NYC Subway";
	private static final String DATABASE_TABLE = "favorite";
	/**
	 * Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade, which drops the table and
	 * every saved favorite.
	 */
	private static final int DATABASE_VERSION = 3;
	/**
	 * getAllFavoriteRouteJson reads columns by position (lineId through direction at indexes 1 to
	 * 4, directionId at 7), so adding or moving columns here shifts those indexes.
	 */
	private static final String DATABASE_CREATE = 
					"create table favorite (_id integer primary key autoincrement, "
					+ "lineId text not null, stopId text not null, stopName text not null, direction text not null," 
					+ " timing text, rank integer, directionId text not null);";
	
	private final Context context; 
	private DatabaseHelper DBHelper;
	/**
	 * Null until open() assigns it.
	 */
	private SQLiteDatabase db;

	public DBAdapter(Context ctx){
		this.context = ctx;
		DBHelper =  new DatabaseHelper(context);
	}

	/**
	 * Creates the favorite table when the database file is first made and rebuilds it when
	 * DATABASE_VERSION changes.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper{
		DatabaseHelper(Context context){
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("NYC Subway", "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// The table must be dropped before onCreate runs, because the CREATE statement has no
			// IF NOT EXISTS and would fail on a table that already exists.
			db.execSQL("DROP TABLE IF EXISTS favorite");
			onCreate(db);
		}
	}    

	//---opens the database---
	public DBAdapter open() throws SQLException 
	{
		// On first use, getWritableDatabase creates or upgrades the file through DatabaseHelper.
		db = DBHelper.getWritableDatabase();
		return this;
	}

	//---closes the database---    
	public void close() throws SQLException 
	{
		// Closing the helper also closes db, so open() must run again before any further call.
		DBHelper.close();
	}

	//---insert a route into the database---
	public void insertFavorite(String lineId, String stopId, String stopName, String direction, String directionId) 
	{ 	
		try{
			// Matching on the three key columns stops a favorite from being added twice. If a
			// match exists, the table is left unchanged.
			Cursor cursor = db.rawQuery("SELECT * FROM favorite where lineId = ? and stopId = ? and directionId = ?", 
					new String[] {lineId, stopId, directionId});
			//no duplicate
			if(!cursor.moveToFirst()){
				cursor.close();
				ContentValues initialValues = new ContentValues();
				initialValues.put("lineId", lineId);
				initialValues.put("stopId", stopId);
				initialValues.put("stopName", stopName);
				initialValues.put("direction", direction);
				initialValues.put("directionId", directionId);
				initialValues.put("timing", "");
				// A new row's rank is the current row count, which puts it last. With three rows
				// ranked 0, 1 and 2, the new row gets rank 3.
				initialValues.put("rank", getSize());

				db.insertOrThrow(DATABASE_TABLE, null, initialValues);
			}
			else cursor.close(); 
		}
		catch(Exception e){
			// Failures are logged and swallowed, so the caller gets no signal whether the row was
			// added.
			Log.d("sql insert",e.toString());
		}
	}

	//---deletes a particular favorite---
	public void deleteFavorite(String lineId, String stopId, String directionId) 
	{
		try{
			int rows = db.delete(DATABASE_TABLE, "lineId =? and stopId =? and directionId =?",
					new String[] {lineId, stopId, directionId});

			// Renumbering after the delete closes the gap in rank. For example, deleting rank 1
			// from 0, 1, 2 leaves 0, 2, which becomes 0, 1.
			reorderFavorite();
			Log.d("db deleteFavorite", "Row affected: " + rows);

		}
		catch(Exception e){
			Log.d("delete db",e.toString());
		}
	}

	public int getSize(){
		// COUNT(lineId) equals the row count, because lineId is declared not null.
		Cursor cursor = db.rawQuery("SELECT COUNT(lineId) FROM favorite", null);
		if(cursor.moveToFirst()) cursor.getInt(0);
		
		int size = cursor.getInt(0);
		cursor.close();
		return size;
	}

	//---retrieves all the route---
	public Cursor getAllFavorite() 
	{
		// The caller owns the returned cursor and must close it.
		return db.rawQuery("SELECT * FROM favorite order BY rank", null);
	}
	
	public String getAllFavoriteRouteJson() 
	{
		 String favoriteStr = "";
		 Cursor cursor = db.rawQuery("SELECT * FROM favorite ORDER by rank", null);
		 if (cursor.moveToFirst()) 
	        {
	           do {
	                String lineId = cursor.getString(1);
	                String stopId = cursor.getString(2);
	                String stopName = cursor.getString(3);
	                String direction = cursor.getString(4);
	                String directionId = cursor.getString(7);
	                // Each row becomes one JSON object followed by ", ". Two rows give "{...},
	                // {...}, " before the trim below.
	                favoriteStr += "{\"lineId\":\"" + lineId + "\","
	                			+ "\"stopId\":\"" + stopId+"\","
	                			+ "\"stopName\":\"" + stopName + "\","
	                			+ "\"direction\":\""+ direction + "\","
	                			+ "\"directionId\":\"" + directionId+"\""
	                			+ "}, ";
	                
	            } while(cursor.moveToNext());
	           
	            // Removes the trailing separator before the objects are wrapped in brackets. With
	            // no rows the loop never runs and the method returns "" rather than "[]".
	            favoriteStr = favoriteStr.replaceAll(", $", "");
	            if(favoriteStr != "") favoriteStr =  "["+favoriteStr+"]";
	        }
		 
		 cursor.close();
		 return favoriteStr;
	}
	
	//renumber the ranks in their current order
	public void reorderFavorite(){
		// Reads rows in their current rank order so that the new ranks 0, 1, 2, … keep the same
		// sequence.
		Cursor c=  db.rawQuery("select * FROM favorite order by rank", null);
		
		if (c.moveToFirst()) {
			int i = 0;
			do {
	           try {
	        	   int id = c.getInt(0);
	        	   // _id is an INTEGER PRIMARY KEY, so it aliases rowid and this targets the row
	        	   // just read. SQLite column names are case-insensitive, so Rank updates rank.
	        	   String str = "update favorite set Rank="+i+" where rowid="+id;
	        	   db.execSQL(str);
	        	   // i advances only after a successful update, so the next row reuses the rank a
	        	   // failed row would have taken.
	        	   i++;
	           }
	           catch (Exception e) {
	        	   Log.d("reorder", e.toString());
	           }
				
			}while(c.moveToNext());
		}
		c.close();
	}
	
	/**
	 * Sets a single row's rank and leaves the other rows unchanged, so two rows can end up sharing
	 * a rank until reorderFavorite() renumbers them.
	 */
	public void reorderFavorite(int id, int i){
		try{
			ContentValues initialValues = new ContentValues();
			initialValues.put("Rank", i);
			int rows = db.update(DATABASE_TABLE, initialValues, "rowid =?",
					new String[] {""+id});
			Log.d("db reorderFavorite", "Row affected: " + rows+ " for update Rank to "+ i+" where rowid="+id);
		}
		catch(Exception e){
			Log.d("db reorderFavorite",e.toString());
		}
	}
	
	public void updateTiming(String lineId, String stopId, String directionId, String timing){
		try
		{
			String where = "lineId=? and stopId=? and directionId=?";
			String[] whereArgs = {lineId, stopId, directionId};
			ContentValues cv = new ContentValues();
			cv.put("timing", timing);
			// If no favorite matches the three keys, no row changes; the affected-row count is
			// discarded.
			db.update(DATABASE_TABLE, cv, where, whereArgs);
		}
		catch(Exception e) {
			Log.d("update timing db",e.toString());
		}
	}

}
