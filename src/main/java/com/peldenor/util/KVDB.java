/*
 * Stores string values under unique keys in one SQLite table, shared through a lazily created
 * single instance and a static database handle. getInstance must come first: it opens the writable
 * database, creates the table if absent and sets isReady. Every accessor waits in 50 ms sleeps
 * until that flag is set. The typed getters and setters convert to and from stored text, and set
 * picks update or insert depending on whether the key already exists.
 */
package com.peldenor.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *	앱 전반에 걸쳐 사용하는 저장소
 *	키, 값의 형태로 저장
 */
public class KVDB extends SQLiteOpenHelper {
	
	private static final String CLASSNAME = "KVDB ";
	private static final String TAG = "KVDB";
	private static final String DBNAME = "KVStorage";
	private static final String TABLENAME = "tb_storage";
	private static final String KEY_COLUMN = "key";
	
	/**
	 * This static handle is shared by all callers and is replaced whenever initialize builds a new
	 * instance after close.
	 */
	private static SQLiteDatabase db;
	private static KVDB mInstance;
	
	/**
	 * Set only at the end of initialize and never reset, including by close.
	 */
	private static boolean isReady = false;
	
	private KVDB(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}
	
	private KVDB(Context context)
	{
		super(context, DBNAME, null, 1);
	}
	
	/**
	 * Synchronized, so concurrent first calls create only one helper.
	 */
	private static synchronized void initialize(Context context)
	{
		if( mInstance == null ) 
		{
			mInstance = new KVDB(context);
			
			try{
				// An SQLiteException here is swallowed, so initialize still goes on to mark the
				// store ready.
				KVDB.db = mInstance.getWritableDatabase();
			}catch(SQLiteException e){
				
			}
			
			// IF NOT EXISTS makes it harmless to run this on every open, in addition to onCreate.
			String tableCreateStmt = "CREATE TABLE IF NOT EXISTS`"+TABLENAME+"` (`id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, `key` VARCHAR(50) NOT NULL UNIQUE, `value` TEXT);";
			if( tableCreateStmt != null && tableCreateStmt.length() > 0 )
			{
				try{
					db.execSQL(tableCreateStmt);
				}catch(Exception e){}
			}
			
			isReady = true;
		}
		
	}
	
	public static final KVDB getInstance(Context context)
	{
		initialize(context);
		return mInstance;
	}
	
	
	@Override
	public void close()
	{
		if( KVDB.mInstance != null )
		{
			// Clearing mInstance makes the next getInstance build a new helper and reopen db.
			KVDB.db.close();
			mInstance = null;
		}
	}
	
	public Cursor query(String sql)
	{
		// Sleeps 50 ms at a time until initialize has set isReady.
		if( !isReady ) while( !isReady )
			try{Thread.sleep(50);}catch(Exception e){}
		
		// The caller receives an open Cursor and must close it.
		return KVDB.db.rawQuery(sql, null);
	}
	
	public boolean exist(String key)
	{
		if( !isReady ) while( !isReady )
			try{Thread.sleep(50);}catch(Exception e){}
		
		String[] args = { key };
		// The key is bound as an argument, so its text is never read as SQL. count(*) always
		// yields one row.
		Cursor cursor = db.rawQuery("SELECT count(*) as cnt FROM "+TABLENAME+" WHERE key=?", args);

		if( cursor != null && cursor.getCount() > 0 )
		{
			cursor.moveToFirst();
			int index = cursor.getColumnIndex("cnt");
			int cnt = cursor.getInt(index);
			
			cursor.close();
			
			if( cnt > 0 ) return true;
			return false;
		}else
		{
			cursor.close();
			return false;
		}
		
	}

	
	private String get(String key)
	{
		
		
		if( !isReady ) while( !isReady )
			try{Thread.sleep(50);}catch(Exception e){}
		
		String ret = null;
		
		String[] args = { key };
		// The UNIQUE constraint on key means at most one row matches.
		Cursor cursor = db.rawQuery("SELECT * FROM "+TABLENAME+" WHERE key=?", args);
		if( cursor != null && cursor.getCount() > 0 )
		{
			cursor.moveToFirst();
			int index = cursor.getColumnIndex("value");
			// A stored SQL NULL returns null, the same as a missing key.
			ret = cursor.getString(index);
			
			cursor.close();
		}else
		{
			cursor.close();
		}
		
		return ret;
		
	}
	
	public String getString(String key)
	{
		return get(key);
	}
	
	public Boolean getBoolean(String key)
	{
		String data = get(key);
		if( data != null )
		{
			if( data.equalsIgnoreCase("true"))
					return true;
			else if( data.equalsIgnoreCase("false"))
					return false;
		}
		
		// A missing key, a NULL value or any text other than "true" or "false" (in any case) gives
		// false.
		return false;
	}
	
	public JSONObject getJSON(String key)
	{
		String data = get(key);
		if( data != null )
		{
			JSONObject json = null;
			try {
				// Invalid JSON is swallowed and the method returns null.
				json = new JSONObject(data);
			} catch (JSONException e) {
			}
			
			return json;
		}
		
		return null;
	}
	
	public int getInteger(String key)
	{
		int ret = 0;
		
		String data = get(key);
		if( data != null )
		{
			// Non-numeric stored text makes Integer.parseInt throw NumberFormatException. A
			// missing key gives 0.
			ret = Integer.parseInt(data);
		}
		
		return ret;
	}
	
	/**
	 * The result is true when update changed at least one row, or when insert returned a row id;
	 * SQLiteDatabase.insert returns -1 on failure.
	 */
	private boolean set(String key, String value)
	{
		if( exist(key) ) {
			if( update(key, value) > 0) return true;
			else return false; 
		}
		else {
			if( insert(key, value) > 0) return true;
			else return false; 
		}
	}
	
	public boolean setBoolean(String key, Boolean value)
	{
		// A null Boolean is stored as the text "null", which getBoolean later reads as false.
		return set(key, String.valueOf(value));
	}
	
	public boolean setInteger(String key, int value)
	{
		return set(key, String.valueOf(value));
	}
	
	public boolean setString(String key, String value)
	{
		// Both branches pass value through, so a null is stored as SQL NULL.
		if( value != null ) return set(key, value);
		else return set(key, null);
	}
	
	public boolean setJSON(String key, JSONObject value)
	{
		if( value != null ) return set(key, value.toString());
		else return set(key, null);
	}
	
	
	
	private int update(String key, String value)
	{
		if( !isReady ) while( !isReady )
			try{Thread.sleep(50);}catch(Exception e){}
		
		String[] args = { key };
		ContentValues values = new ContentValues();
		values.put("value", value);
		
		return KVDB.db.update(TABLENAME, values, "key=?", args);     
	}
	
	private long insert(String key, String value)
	{
		if( !isReady ) while( !isReady )
			try{Thread.sleep(50);}catch(Exception e){}
		
		ContentValues values = new ContentValues();
		values.put(KEY_COLUMN, key);
		values.put("value", value);        
		
 		// SQLite does not enforce the VARCHAR(50) length, so longer keys are stored whole.
 		return KVDB.db.insert(TABLENAME, null, values);        
	}
	
	public int delete(String key)
	{
		if( !isReady ) while( !isReady )
			try{Thread.sleep(50);}catch(Exception e){}
		
		String[] args = { key };
		// Returns the number of rows deleted, which is 0 when the key is absent.
		return db.delete(TABLENAME, "key=?", args);
	}
	
	public void exec(String sql)
	{
		if( !isReady ) while( !isReady )
			try{Thread.sleep(50);}catch(Exception e){}

		db.execSQL(sql);		
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		String tableCreateStmt = "CREATE TABLE IF NOT EXISTS`"+TABLENAME+"` (`id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, `key` VARCHAR(50) NOT NULL UNIQUE, `value` TEXT);";
		if( tableCreateStmt != null && tableCreateStmt.length() > 0 )
		{
			try{
				db.execSQL(tableCreateStmt);
			}catch(SQLException e){}
		}

	}
	
	/**
	 * The only constructor this class calls passes version 1, so this is not invoked.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	public void debug()
	{
		Cursor cursor = db.rawQuery("SELECT * FROM "+TABLENAME, null);
		if( cursor != null && cursor.getCount() > 0 )
		{
			int length = cursor.getCount();
			int id, key, value;
			cursor.moveToFirst();
			
			for( int i=0; i<length; i++ )
			{
				id = cursor.getColumnIndex("id");
				key = cursor.getColumnIndex("key");
				value = cursor.getColumnIndex("value");
				
				cursor.moveToNext();
			}
			
			cursor.close();
		}else
		{
			cursor.close();
		}
		
		
	}
	@Override
	protected void finalize() throws Throwable {
		try{
			// Closes only this helper's own connection, never a newer instance's shared one.
			super.close();
		}finally{
			super.finalize();
		}

	}
}
