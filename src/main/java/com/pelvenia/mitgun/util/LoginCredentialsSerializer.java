/*
 * Stores the driver's login number and password in the login table of the local database
 * driver.db. SQLiteOpenHelper creates the table the first time the database opens.
 * storeCredentials replaces the table with a single new row, and getCredentials reads that row
 * back. Each call opens the database and closes it before returning.
 */
package com.pelvenia.mitgun.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LoginCredentialsSerializer extends SQLiteOpenHelper {

  /**
   * Raising DATABASE_VERSION makes onUpgrade run on existing installs, and that drops the saved
   * login.
   */
  private static final String DATABASE_NAME = "driver.db";
  private static final int DATABASE_VERSION = 1;

  public LoginCredentialsSerializer( Context ctx ) {
    super( ctx , DATABASE_NAME , null , DATABASE_VERSION );
  }

  @Override
  public void onCreate( SQLiteDatabase db ) {
    String sql = "CREATE TABLE \"login\" (\"loginid\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"driverno\" TEXT NOT NULL  UNIQUE , \"driverpassword\" TEXT NOT NULL )";
    db.execSQL( sql );
    Log.i( "LoginCredentials" , "Exec SQL: " + sql );
  }

  @Override
  public void onUpgrade( SQLiteDatabase db , int oldVersion , int newVersion ) {
    // Upgrading rebuilds the table empty, so the driver has to log in again.
    String sql = "DROP TABLE IF EXISTS login";
    db.execSQL( sql );
    onCreate( db );
    Log.i( "LoginCredentials" , "Exec SQL: " + sql );
  }
  
  /**
   * The table is dropped and recreated first, so it never holds more than one login. A null number
   * or password is stored as the text "null", because String.valueOf turns null into that string.
   */
  public void storeCredentials( UserLoginCredentials userLoginCredentials ) {

    SQLiteDatabase db = null;
    try {
      db = getWritableDatabase();

      String sql = "drop table if exists login";
      db.execSQL( sql );
      Log.i( "Prefs" , "Exec SQL: " + sql );
      sql = "CREATE TABLE \"login\" (\"loginid\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"driverno\" TEXT NOT NULL  UNIQUE , \"driverpassword\" TEXT NOT NULL )";
      db.execSQL( sql );
      Log.i( "LoginCredentials" , "Exec SQL: " + sql );
      String driverno = userLoginCredentials.getDriverNo();
      String driverpassword = userLoginCredentials.getDriverPassword();
      // Values are bound, so neither they nor the password end up in the SQL text or the log
      sql = "insert into login (  driverno  , driverpassword ) values ( ? , ? ) ";
      db.execSQL( sql , new Object[] { String.valueOf( driverno ) , String.valueOf( driverpassword ) } );
      Log.i( "LoginCredentials" , "Exec SQL: " + sql );
    } finally {
      if ( db != null ) {
        db.close();
      }
    }
  }

  /**
   * Returns the first row only when both fields are non-blank; otherwise it returns null,
   * including when the table is empty.
   */
  public UserLoginCredentials getCredentials() {
    UserLoginCredentials retval = null;

    SQLiteDatabase db = null;
    Cursor cursor = null;
    try {
      String sql = "select * from login";
      db = getReadableDatabase();
      cursor = db.rawQuery( sql , null );
      if ( cursor.moveToNext() ) {
        // Columns are read by position from select *: 1 is driverno and 2 is driverpassword, after
        // loginid at 0. Reordering the table's columns would change what is read here.
        String driverno = cursor.getString( 1 );
        if ( driverno != null && driverno.trim().length() > 0 ) {
          String driverpassword = cursor.getString( 2 );
          if ( driverpassword != null && driverpassword.trim().length() > 0 ) {
            // The cursor is closed and set to null here, so the finally block closes it only on
            // the paths that skip this.
            cursor.close();
            cursor = null;
            retval = new UserLoginCredentials();
            retval.setDriverNo( driverno );
            retval.setDriverPassword( driverpassword );
          }
        }
      }
    } finally {
      if ( cursor != null && !cursor.isClosed() ) {
        cursor.close();
      }
      if ( db != null ) {
        db.close();
      }
    }
    return retval;
  }
}
