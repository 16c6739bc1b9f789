/*
 * Wraps the app's SQLite database. A passfile_content table maps pass file paths to serial
 * numbers, and a geofence table holds fence ids, serials, coordinates and messages. Each data
 * method opens a fresh helper through openDataBase, runs one statement and closes it again,
 * synchronized on both the instance and the static mutex. Calls from separate LocalDatabase
 * instances in services and activities therefore run one at a time. Fetch methods return rows
 * flattened into delimited strings.
 */
package com.bridetro.passwallet;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LocalDatabase
{
  public static final String TABLE_OF_PASSFILE_CONTENT          = "passfile_content";
  private static final String DATABASE_NAME = "PBOOKDB";
  public static final String KEY_PASSFILE_PATH           = "passfile_path";
  public static final String KEY_PASSFILE_SERIAL_NUMBER           = "passfile_serialNumber";

  private static final String TABLE_OF_PASSFILE_CONTENT_CREATE =
    "CREATE TABLE "+TABLE_OF_PASSFILE_CONTENT+" ("+
    KEY_PASSFILE_PATH + " TEXT, "+
    KEY_PASSFILE_SERIAL_NUMBER + " TEXT);";

  /**
   * These column names are written out literally and must stay equal to the KEY_ constants below,
   * which the queries use.
   */
  private static final String GEOFENCE_TABLE_CREATE =
		  "CREATE TABLE geofence (id TEXT, passfile_serialNumber TEXT, latitude TEXT, longitude TEXT, notification_message TEXT);";

  private static final int DATABASE_VERSION = 2;
  /**
   * Static lock shared by all instances; the synchronized methods alone only serialize calls on
   * one instance.
   */
  public static Object mutex = new Object();

  private DatabaseHelper mDbHelper;
  private SQLiteDatabase mSQLiteDb;

  private final Context mCtx;

  public LocalDatabase(Context ctx) {
      this.mCtx = ctx;
  }

  private static class DatabaseHelper extends SQLiteOpenHelper {

      DatabaseHelper(Context context) {
          super(context, DATABASE_NAME, null, DATABASE_VERSION);
      }

      @Override
	public void onCreate(SQLiteDatabase mSQLiteDatabase) {
    	  mSQLiteDatabase.execSQL(TABLE_OF_PASSFILE_CONTENT_CREATE);
    	  createGeoFenceTable(mSQLiteDatabase);
      }
      
      @Override
  	public void onUpgrade(SQLiteDatabase mSQLiteDatabase, int oldVersion, int newVersion) {
    	  // Upgrading from an older version only creates the geofence table, leaving
    	  // passfile_content and its rows in place.
    	  createGeoFenceTable(mSQLiteDatabase);
      }
  
  }
  private static void createGeoFenceTable(SQLiteDatabase mSQLiteDatabase){
	  mSQLiteDatabase.execSQL(GEOFENCE_TABLE_CREATE);
  }
  
  
  public synchronized void deleteAllPassFileContent()
  {
    synchronized (mutex)
    {
      openDataBase();
      mSQLiteDb.delete(TABLE_OF_PASSFILE_CONTENT, null, null);
      closeDataBase();
    }
  }

  public synchronized void deletePassFileContentByFilePath(String path)
  {
    synchronized (mutex)
    {
      openDataBase();
      // String.valueOf turns a null argument into the text "null", so null matches only rows
      // holding that literal text.
      mSQLiteDb.delete(TABLE_OF_PASSFILE_CONTENT, KEY_PASSFILE_PATH+" = ?", new String[] {String.valueOf(path)});
      closeDataBase();
    }
  }

  public synchronized void deletePassFileContentBySerialNumber(String serialNumber)
  {
    synchronized (mutex)
    {
      openDataBase();
      mSQLiteDb.delete(TABLE_OF_PASSFILE_CONTENT, KEY_PASSFILE_SERIAL_NUMBER+" = ?", new String[] {String.valueOf(serialNumber)});
      closeDataBase();
    }
  }

  public synchronized void insertPassFileContentData(String filePath, String serialNumber)
  {
    synchronized (mutex)
    {
      openDataBase();
      ContentValues initialValues = new ContentValues();
      initialValues.put(KEY_PASSFILE_PATH, filePath);
      initialValues.put(KEY_PASSFILE_SERIAL_NUMBER, serialNumber);
      // No uniqueness is enforced, so inserting the same serial twice leaves two rows, and
      // fetchPassFileContent then returns both paths.
      mSQLiteDb.insert(TABLE_OF_PASSFILE_CONTENT, null, initialValues);
      closeDataBase();
    }
  }


public synchronized void updatePassFileContentData(String filePath, String serialNumber) {
	synchronized (mutex) {

		openDataBase();
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PASSFILE_PATH, filePath);

		// Rewrites the path on every row with this serial; when none matches, nothing is inserted.
		mSQLiteDb.update(TABLE_OF_PASSFILE_CONTENT, initialValues, KEY_PASSFILE_SERIAL_NUMBER + " = ?", new String[] {String.valueOf(serialNumber)});
		closeDataBase();
	}
}

  public synchronized String fetchAllPassFileContent()
  {
    synchronized (mutex)
    {

      openDataBase();
      StringBuilder passFileContent = new StringBuilder();
      Cursor cursor = mSQLiteDb.query(TABLE_OF_PASSFILE_CONTENT, new String[] {KEY_PASSFILE_PATH},
                                       null, null, null, null, null);
      if (cursor != null) {
          if (cursor.moveToFirst())
          {
            do
            {
              // Each path is followed by '|', so two rows give "a|b|" and an empty table gives an
              // empty string.
              passFileContent.append(cursor.getString(0) +"|");
            } while (cursor.moveToNext());
          }
          cursor.close();
      }
      closeDataBase();
      return passFileContent.toString();
    }
  }

  public synchronized String fetchPassFileContent(String serialNumber)
  {
    synchronized (mutex)
    {
      openDataBase();
      StringBuilder passFileContent = new StringBuilder();
      // Uses the same '|'-terminated format as fetchAllPassFileContent, limited to rows with this
      // serial.
      Cursor cursor = mSQLiteDb.query(TABLE_OF_PASSFILE_CONTENT, new String[] {KEY_PASSFILE_PATH, KEY_PASSFILE_SERIAL_NUMBER},
    		  KEY_PASSFILE_SERIAL_NUMBER+" = ?", new String[] {String.valueOf(serialNumber)}, null, null, null);

    	  if (cursor != null) {
            if (cursor.moveToFirst())
            {
              do
              {
                passFileContent.append(cursor.getString(0) +"|");
              } while (cursor.moveToNext());
            }
            cursor.close();
        }
    	  closeDataBase();
      return passFileContent.toString();
    }
  }


  /*================== Geo Fence Location =======================*/

  private static final String KEY_ID = "id";
  private static final String KEY_PASS_LATITUDE = "latitude";
  private static final String KEY_PASS_LONGITUDE = "longitude"; 
  private static final String KEY_PASS_SERIAL_NUMBER = "passfile_serialNumber"; 
  private static final String KEY_GEO_FENCE_MESSAGE = "notification_message";
  private static final String GEOFENCE_TABLE = "geofence";

  public synchronized void insertGeoFenceLocationPoints(String mID, String mSerialNumber, String mLatitude, String mLongitude, String mNotificationMessage){
	  synchronized (mutex){
		  openDataBase();
		  ContentValues initialValues = new ContentValues();

		  initialValues.put(KEY_ID, mID);
		  initialValues.put(KEY_PASS_SERIAL_NUMBER, mSerialNumber);
		  initialValues.put(KEY_PASS_LATITUDE, mLatitude);
		  initialValues.put(KEY_PASS_LONGITUDE, mLongitude);
		  initialValues.put(KEY_GEO_FENCE_MESSAGE, mNotificationMessage);

		  mSQLiteDb.insert(GEOFENCE_TABLE, null, initialValues);
		  closeDataBase();
	  }
  }
  
  public synchronized void deleteGeoFenceLocationPoints(String mSerialNumber){
	  synchronized (mutex){
		  openDataBase();
		  mSQLiteDb.delete(GEOFENCE_TABLE, KEY_PASS_SERIAL_NUMBER+" = ?", new String[] {String.valueOf(mSerialNumber)});
		  closeDataBase();
	  }
  }
  
  public synchronized String fetchGeoFenceLocationPoints(){
      synchronized (mutex){

          openDataBase();
          StringBuilder mGeoFenceLocationPoints = new StringBuilder();
          Cursor cursor = mSQLiteDb.query(GEOFENCE_TABLE, new String[] {KEY_ID, KEY_PASS_SERIAL_NUMBER, KEY_PASS_LATITUDE, KEY_PASS_LONGITUDE},
                  null, null, null, null, null);
          if (cursor != null) {
              if (cursor.moveToFirst())
              {
                  do
                  {
                      // Rows come out as "id|serial|lat|lng###"; the message column is not
                      // included.
                      mGeoFenceLocationPoints.append(cursor.getString(0)+ "|" + cursor.getString(1) +  "|" + cursor.getString(2) +  "|" + cursor.getString(3) +"###");
                  } while (cursor.moveToNext());
              }
              cursor.close();
          }
          closeDataBase();
          return mGeoFenceLocationPoints.toString();
      }
  }
  
  public synchronized String fetchOfferNotificationMessage(String id){
      synchronized (mutex){

          openDataBase();
          StringBuilder passFileContent = new StringBuilder();
          Cursor cursor = mSQLiteDb.query(GEOFENCE_TABLE, new String[] {KEY_PASS_SERIAL_NUMBER, KEY_GEO_FENCE_MESSAGE},
                  "id = ?", new String[] {String.valueOf(id)}, null, null, null);
          if (cursor != null) {
              if (cursor.moveToFirst())
              {
              	  // Only the first matching row is read, giving "serial|message", which
              	  // GeofenceIntentService splits on '|'.
              	  passFileContent.append(cursor.getString(0) + "|" + cursor.getString(1));
              }
              cursor.close();
          }
          closeDataBase();
          return passFileContent.toString();
      }
  }

  /**
   * Same as openDataBase but returns this for chaining.
   */
  public synchronized LocalDatabase open() throws SQLException {
    mDbHelper = new DatabaseHelper(mCtx);
    try {
      mSQLiteDb = mDbHelper.getWritableDatabase();
    } catch (Exception e) {
      Log.v("Pocket", e.getMessage());
    }
    return this;
  }

  /**
   * Requires an earlier open or openDataBase on this instance, since mDbHelper is only set there.
   */
  public synchronized void close()
  {
    mDbHelper.close();
  }

  /**
   * Each call replaces the previous helper with a new one. If getWritableDatabase throws, the
   * error is logged and mSQLiteDb keeps its earlier value (null on a fresh instance), so the
   * following statement then throws.
   */
  public synchronized void openDataBase() throws SQLException {
    mDbHelper = new DatabaseHelper(mCtx);
    try {
      mSQLiteDb = mDbHelper.getWritableDatabase();
    } catch (Exception e) {
      Log.v("Pocket", e.getMessage());
    }
  }

  public synchronized void closeDataBase() {
	    mDbHelper.close();
	  }
}
