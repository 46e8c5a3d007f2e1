/*
 * Keeps the app's SQLite database in step with one bundled in assets and hands out a query object
 * over an open connection. openDatabase must run first. It compares the installed version, read
 * from the ETeacher table, with the bundled version from the "version" asset. It copies the
 * bundled file when no installed version can be read, or replaces it while carrying user data over
 * when the bundled one is newer. Later callers go through getDBSelect, which reopens the
 * connection if needed.
 */
package com.torlelio.labs.et;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context){
		// The helper version passed here stays 1; updates are driven by the version numbers in the
		// data, which is why onCreate and onUpgrade do nothing.
		super(context, DB_NAME, null, 1);
		this.context = context;
		DB_PATH = context.getDatabasePath(DB_NAME).getAbsolutePath();
	}

	/**
	 * Parses the first line of the "version" asset; a missing asset, an empty file or a
	 * non-numeric line all end in the catch and give null.
	 */
	private Integer getNewDBVersion(){
		BufferedReader reader = null;
		try{
			final InputStream inputStream = context.getAssets().open("version");
			reader = new BufferedReader(new InputStreamReader(inputStream));
			String version = reader.readLine();
			return Integer.parseInt(version);
		} catch(Exception e){
			return null;
		} finally{
			try{
				if(reader != null){
					reader.close();
				}
			} catch (IOException e){}
		}
	}

	/**
	 * Returns null when the file is absent, cannot be opened or the query fails; otherwise it
	 * returns DBVersion from the first ETeacher row. The read-only connection is closed in every
	 * path that opened it.
	 */
	private Integer getOldDBVersion(){
		final File file = context.getDatabasePath(DB_NAME);
		if(!file.exists()){
			return null;
		}
		
		SQLiteDatabase db;
		try {
			db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			return null;
		}
		
		Cursor cursor = null;
		
		try {
			cursor = db.rawQuery("SELECT * FROM ETeacher", null);
			cursor.moveToFirst();
			return cursor.getInt(cursor.getColumnIndex("DBVersion"));
		} catch (SQLiteException e) {
			Log.e("UsersContentDB", "old version exc", e);
		} finally{
			if(cursor != null){
				cursor.close();
			}
			
			db.close();
		}
		
		return null;
	}
	
	// Replaces the database with the bundled one, keeping the user's progress and purchases
	private void updateDatabase(Integer newDBVersion) throws IOException{
		// Reads progress, purchases and the ETeacher flags from the old file, closes it, and
		// overwrites the file with copyDatabase. It then reopens the file writable and writes the
		// saved values back in one transaction. Saved rows whose IDs are absent from the new file
		// match no row and are dropped.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
		
		ArrayList<DrillSavedData> drillsData = new ArrayList<DrillSavedData>();
		Cursor cursor = db.rawQuery("SELECT DrillID, Completed, TestMark FROM Drills", null);
		cursor.moveToFirst();
		
		// The loop is bounded by getCount(), so an empty table adds nothing.
		for(int i = 0; i < cursor.getCount(); i++){
			drillsData.add(new DrillSavedData(cursor.getInt(cursor.getColumnIndex("DrillID")), 
											  cursor.getInt(cursor.getColumnIndex("Completed")),
											  cursor.getInt(cursor.getColumnIndex("TestMark"))));
			cursor.moveToNext();
		}
		cursor.close();
		
		HashMap<Integer, Integer> coursesData = new HashMap<Integer, Integer>();
		cursor = db.rawQuery("SELECT CourseID, Purchased FROM Courses", null);
		cursor.moveToFirst();
		
		for(int i = 0; i < cursor.getCount(); i++){
			coursesData.put(cursor.getInt(cursor.getColumnIndex("CourseID")), 
					  cursor.getInt(cursor.getColumnIndex("Purchased")));
			cursor.moveToNext();
		}
		cursor.close();
		
		cursor = db.rawQuery("SELECT * FROM ETeacher", null);
		cursor.moveToFirst();

		// Only the first ETeacher row is read.
		int allPurchased = cursor.getInt(cursor.getColumnIndex("AllPurchased"));
		int purchaseInfoUpdated = cursor.getInt(cursor.getColumnIndex("PurchaseInfoUpdated"));
		
		cursor.close();
		db.close();
		
		copyDatabase();
		
		db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
		db.beginTransaction();
		for(DrillSavedData drillData : drillsData){
			db.execSQL("UPDATE Drills SET Completed=?, TestMark=? WHERE DrillID=?", 
					   new String[]{String.valueOf(drillData.completed), String.valueOf(drillData.testMark), String.valueOf(drillData.drillID)});
		}
		
		for(Map.Entry<Integer, Integer> item : coursesData.entrySet()){
			db.execSQL("UPDATE Courses SET Purchased=? WHERE CourseID=?", 
					   new String[]{String.valueOf(item.getValue()), item.getKey().toString()});
		}
		
		db.execSQL("UPDATE ETeacher SET AllPurchased=" + allPurchased);
		db.execSQL("UPDATE ETeacher SET PurchaseInfoUpdated=" + purchaseInfoUpdated);
		// The new version is stamped in the same transaction as the restored data.
		updateVersionInDB(db, newDBVersion);
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
	
	private void updateVersionInDB(SQLiteDatabase db, Integer newDBVersion){
		db.execSQL("UPDATE ETeacher SET DBVersion=" + newDBVersion);
	}

	private void copyDatabase() throws IOException{
		// Lets SQLiteOpenHelper create the database file and its directory, so the
		// FileOutputStream below has a place to write.
		getReadableDatabase();

		InputStream iStream = null;
		OutputStream oStream = null;
		try {
			iStream = context.getAssets().open(DB_NAME);
			oStream = new FileOutputStream(DB_PATH);
			byte[] buffer = new byte[DB_COPY_BUFFER_SIZE];
			int length;
			// Copies in 10 KB chunks until read() returns -1 at end of stream.
			while ((length = iStream.read(buffer)) > 0){
				oStream.write(buffer, 0, length);
			}
			oStream.flush();
		} finally {
			if(iStream != null){
				try { iStream.close(); } catch(IOException e){}
			}
			if(oStream != null){
				try { oStream.close(); } catch(IOException e){}
			}
		}

	}

	/**
	 * Reuses a connection that is still open; otherwise opens DB_PATH read-write into the shared
	 * db field.
	 */
	private boolean open(){
		if(!isDBOpen()){
			db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
			if(db == null){
				return false;
			}
		}
		return true;
	}
	
	public boolean isDBOpen(){
		return (db != null && db.isOpen());
	}

	public void openDatabase() throws IOException, SQLiteException{
		Integer oldDBVersion = getOldDBVersion();
		Integer newDBVersion = getNewDBVersion();
		boolean databaseChanged = false;
		// With nothing installed, the bundled file is copied and then stamped with the bundled
		// version. Installed 3 and bundled 5 runs updateDatabase(5); installed 5 with bundled 5 or
		// unreadable leaves the file as it is.
		if(oldDBVersion == null){
			copyDatabase();
			databaseChanged = true;
		} else{
			if(newDBVersion != null && newDBVersion > oldDBVersion){
				updateDatabase(newDBVersion);
			}
		}
		open();
		if(databaseChanged){
			// The stamp after a fresh copy goes through the connection just opened by open().
			updateVersionInDB(db, newDBVersion);
		}
	}

	@Override
	public void close(){
		if(isDBOpen()){
			db.close();
		}
		super.close();			
	}

	public IDBSelect getDBSelect(){
		// wasOpen is taken before open() so that a connection reopened here gets a new DBSelect
		// instead of one bound to the closed connection.
		boolean wasOpen = isDBOpen();
		if(open() && wasOpen && dbSelect != null){
			return dbSelect;
		}
		// The DBSelect is created on first use and reused while the same connection stays open.
		dbSelect = new DBSelect(db);
		return dbSelect;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
		// Keeps rollback journaling on API 16 and up, so no write-ahead log file sits beside the
		// database file that copyDatabase overwrites.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			db.disableWriteAheadLogging(); 
		}
	}

	/**
	 * One Drills row of user progress, held in memory while the database file is replaced.
	 */
	private class DrillSavedData{
		public DrillSavedData(int drillID, int completed, int testMark){
			this.drillID = drillID;
			this.completed = completed;
			this.testMark = testMark;
		}
		private int drillID;
		private int completed;
		private int testMark;
	}
	
	private IDBSelect dbSelect;
	private SQLiteDatabase db;		
	private final Context context;

	private static final int DB_COPY_BUFFER_SIZE = 1024 * 10;
	private static final String DB_NAME = "eTeacher.db";
	/**
	 * Static, yet reassigned from the context by each constructor call.
	 */
	private static String DB_PATH;
}
