/*
 * Writes a preferences object into a SQLite table of name and text-value rows and rebuilds a
 * preferences object from those rows. The helper also creates a pending_dispatches table, which no
 * method here reads or writes. storePreferences drops and recreates the preferences table, then
 * inserts one text row per setting. getApplicationPreferences looks the rows up one name at a
 * time, parses the text back into ints and booleans, and falls back to defaults for absent rows.
 * Both methods open the database through the helper and close it in finally, so each call stands
 * alone and neither needs the other to have run first.
 */
package com.pelvenia.mitgun.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class PreferenceSerializer extends SQLiteOpenHelper
{
	/**
	 * Handed to SQLiteOpenHelper; raising it makes the helper call onUpgrade on devices that hold
	 * a database built at an older version.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "drivercompleteprefs.db";
	/**
	 * Passes a null cursor factory, so queries use the default cursor; the file is opened lazily
	 * on the first getWritableDatabase or getReadableDatabase call.
	 */
	public PreferenceSerializer(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
        // prefname is UNIQUE, so each name holds at most one row, and inserting the same name
        // twice into one table makes execSQL throw.
        String sql = "CREATE TABLE \"preferences\" (\"prefid\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"prefname\" TEXT NOT NULL  UNIQUE , \"prefvalue\" TEXT )";
        db.execSQL(sql);
        Log.i("Prefs", "Exec SQL: " + sql);
        // IF NOT EXISTS lets onUpgrade rerun onCreate without failing on the pending_dispatches
        // table, which it never drops.
        sql = "CREATE TABLE if not exists \"pending_dispatches\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , \"url\" TEXT NOT NULL , \"postdata\" TEXT, \"type\" TEXT NOT NULL )";
        db.execSQL(sql);
        Log.i("Prefs", "Exec SQL: " + sql);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
	    // Only preferences is dropped, so pending_dispatches and its rows survive. Until the next
	    // storePreferences, getApplicationPreferences returns null because the webServiceURL row
	    // is gone.
	    String sql = "DROP TABLE IF EXISTS preferences";
        db.execSQL(sql);
        onCreate(db);
        Log.i("Prefs", "Exec SQL: " + sql);
    } 
	
	public void storePreferences(DriverCompletePreferences prefs)
	{
		SQLiteDatabase db = null;
		try
		{
			// Creates or upgrades the file first if needed; finally closes it even when an insert
			// throws.
			db = this.getWritableDatabase();
			// Start from an empty preferences table on every store
			String sql = "drop table if exists preferences";
			db.execSQL(sql);
			Log.i("Prefs", "Exec SQL: " + sql);
	        // Must match the statement in onCreate, because getApplicationPreferences reads
	        // prefvalue as column index 2 of SELECT *.
	        sql = "CREATE TABLE \"preferences\" (\"prefid\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"prefname\" TEXT NOT NULL  UNIQUE , \"prefvalue\" TEXT )";
	        db.execSQL(sql); // recreate the table
	        Log.i("Prefs", "Exec SQL: " + sql);
	        
	        // prefs must be non-null; a null argument throws here, after the table has already
	        // been dropped and recreated empty.
	        String webServiceURL 		= prefs.getWebServiceURL();
	        String updateURL 			= prefs.getUpdateURL();
	        int chatRefreshInterval 	= prefs.getChatRefreshInterval();
	        int timeoutValue			= prefs.getTimeoutValue();
            int fontSize                = prefs.getFontSize();
	        boolean askSignatureOnPickup  	= prefs.isAskSignatureOnPickup();
	        boolean disableNavigateTo  = prefs.getdisableNavigateTo();
	        boolean disableDeliveryRefused  = prefs.getdisableDeliveryRefused();
            boolean disableReturnOrder  = prefs.getdisableReturnOrder();
            boolean disableReject  = prefs.getdisableReject();
            boolean disableTransfer  = prefs.getdisableTransfer();
            boolean disablePcsWeight  = prefs.getdisablePcsWeight();
            boolean disableWaitTime  = prefs.getdisableWaitTime();
            boolean disableNotes  = prefs.getdisableNotes();
            boolean disableReports  = prefs.getdisableReports();
            boolean disableArrivalTime  = prefs.getdisableArrivalTime();
            
	        sql	= "insert into preferences (  prefname  , prefvalue ) values ( \"prefsPassword\" , \"\" ) ";
	        db.execSQL(sql);
            Log.i("Prefs", "Exec SQL: " + sql);
            
	        sql	= "insert into preferences (  prefname  , prefvalue ) values ( \"webServiceURL\" , ? ) ";
	        // Bound as a parameter. String.valueOf turns a null URL into the text "null", which is
	        // what the read side later passes to setWebServiceURL.
	        db.execSQL(sql, new Object[]{ String.valueOf(webServiceURL) });
            Log.i("Prefs", "Exec SQL: " + sql);
            
            sql	= "insert into preferences (  prefname  , prefvalue ) values ( \"updateURL\" , ? ) ";
	        db.execSQL(sql, new Object[]{ String.valueOf(updateURL) });
            Log.i("Prefs", "Exec SQL: " + sql);
            
            // Ints are concatenated as decimal text: 120 becomes "120", and Integer.parseInt turns
            // that back into 120. SQLite takes the double-quoted token as a string literal because
            // it names no column.
            sql	= "insert into preferences (  prefname  , prefvalue ) values ( \"chatRefreshInterval\" , \"" + chatRefreshInterval + "\" ) ";
	        db.execSQL(sql);
            Log.i("Prefs", "Exec SQL: " + sql);
            
            sql	= "insert into preferences (  prefname  , prefvalue ) values ( \"timeoutValue\" , \"" + timeoutValue + "\" ) ";
	        db.execSQL(sql);
            Log.i("Prefs", "Exec SQL: " + sql);
            
            sql	= "insert into preferences (  prefname  , prefvalue ) values ( \"fontSize\" , \"" + fontSize + "\" ) ";
	        db.execSQL(sql);
            Log.i("Prefs", "Exec SQL: " + sql);
            
            // A boolean becomes "true" or "false", the forms Boolean.parseBoolean reads back.
            sql	= "insert into preferences (  prefname  , prefvalue ) values ( \"askSignatureOnPickup\" , \"" + askSignatureOnPickup + "\" ) ";
	        db.execSQL(sql);
            Log.i("Prefs", "Exec SQL: " + sql);
            
            // insert binds both name and value and stores String.valueOf(value). Ints and booleans
            // therefore round-trip as text, and a null result is stored as "null".
            insert(db, "waybillOnPickup", prefs.isWaybillOnPickup());
            insert(db, "companyCode", prefs.getCompanyCode());
            insert(db, "companyName", prefs.getCompanyName());
            insert(db, "signatureCaptureEnabled", prefs.isSignatureCaptureEnabled());
            insert(db, "signatureRequired", prefs.isSignatureRequired());
            insert(db, "confirmationSkipped", prefs.isConfirmationSkipped());
            insert(db, "gpsCheckDisabled", prefs.isGpsCheckDisabled());
            insert(db, "locationOptional", prefs.isLocationOptional());
            insert(db, "moveDeliveredButton", prefs.shouldMoveDeliveredButton());
            // The key is trackingDisabled even though the value comes from isDisabled, so the read
            // side must use the same key.
            insert(db, "trackingDisabled", prefs.isDisabled());
            insert(db, "startMode", prefs.getStartMode());
            insert(db, "gpsDisabled", prefs.isGpsDisabled());
            insert(db, "gpsMinutes", prefs.getGpsMinutes());
            insert(db, "gpsMeters", prefs.getGpsMeters());
            
            // These ten flags use the same concatenated "true"/"false" form as
            // askSignatureOnPickup.
            sql	= "insert into preferences (  prefname  , prefvalue ) values ( \"disableNavigateTo\" , \"" + disableNavigateTo + "\" ) ";
            db.execSQL(sql);
            Log.i("Prefs", "Exec SQL: " + sql);
            
            sql = "insert into preferences (  prefname  , prefvalue ) values ( \"disableDeliveryRefused\" , \"" + disableDeliveryRefused + "\" ) ";
            db.execSQL(sql);
            Log.i("Prefs", "Exec SQL: " + sql);
            
            sql = "insert into preferences (  prefname  , prefvalue ) values ( \"disableReturnOrder\" , \"" + disableReturnOrder + "\" ) ";
            db.execSQL(sql);
            Log.i("Prefs", "Exec SQL: " + sql);
            
            sql = "insert into preferences (  prefname  , prefvalue ) values ( \"disableReject\" , \"" + disableReject + "\" ) ";
            db.execSQL(sql);
            Log.i("Prefs", "Exec SQL: " + sql);
            
            sql = "insert into preferences (  prefname  , prefvalue ) values ( \"disableTransfer\" , \"" + disableTransfer + "\" ) ";
            db.execSQL(sql);
            Log.i("Prefs", "Exec SQL: " + sql);
            
            sql = "insert into preferences (  prefname  , prefvalue ) values ( \"disablePcsWeight\" , \"" + disablePcsWeight + "\" ) ";
            db.execSQL(sql);
            Log.i("Prefs", "Exec SQL: " + sql);
            
            sql = "insert into preferences (  prefname  , prefvalue ) values ( \"disableWaitTime\" , \"" + disableWaitTime + "\" ) ";
            db.execSQL(sql);
            Log.i("Prefs", "Exec SQL: " + sql);
            
            sql = "insert into preferences (  prefname  , prefvalue ) values ( \"disableNotes\" , \"" + disableNotes + "\" ) ";
            db.execSQL(sql);
            Log.i("Prefs", "Exec SQL: " + sql);
            
            sql = "insert into preferences (  prefname  , prefvalue ) values ( \"disableReports\" , \"" + disableReports + "\" ) ";
            db.execSQL(sql);
            Log.i("Prefs", "Exec SQL: " + sql);
            
            sql = "insert into preferences (  prefname  , prefvalue ) values ( \"disableArrivalTime\" , \"" + disableArrivalTime + "\" ) ";
            db.execSQL(sql);
            Log.i("Prefs", "Exec SQL: " + sql);
		}
		finally
		{
			// The statements run without a transaction, so rows inserted before a failure stay
			// written. db is null here only if opening it threw.
			if(db != null)
				db.close();
		}
	}
	
	/**
	 * Returns null when either URL row is absent; every other setting gets a default when its row
	 * is missing.
	 */
	public DriverCompletePreferences getApplicationPreferences()
	{
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			// If the file is missing, onCreate runs first and leaves an empty table, which makes
			// this method return null.
			db = this.getReadableDatabase();
			DriverCompletePreferences prefs = new DriverCompletePreferences();
			
			String query = "SELECT * FROM preferences where prefname = ?";
			cursor = db.rawQuery(query, new String[]{"webServiceURL"} );
			if(cursor.moveToNext())
			{
				// Index 2 is prefvalue, since SELECT * returns prefid, prefname and prefvalue in
				// table order.
				String webServiceURL = cursor.getString(2);
				prefs.setWebServiceURL(webServiceURL);
			} else {
				// Returning here still runs finally, which closes this still-open cursor and the
				// database.
				return null;
			}
			if(!cursor.isClosed())
				cursor.close();
			// Cleared so that, if the next rawQuery throws, finally sees no stale cursor.
			cursor = null;
			
			query 	= "SELECT * FROM preferences where prefname = ?";
			cursor 	= db.rawQuery(query, new String[]{"updateURL"} );
			if(cursor.moveToNext())
			{
				String updateURL = cursor.getString(2);
				prefs.setUpdateURL(updateURL);
			} else {
				return null;
			}
			if(!cursor.isClosed())
				cursor.close();
			cursor = null;
			
			query = "SELECT * FROM preferences where prefname = ?";
			cursor = db.rawQuery(query, new String[]{"chatRefreshInterval"} );
			if(cursor.moveToNext())
			{
				// Non-numeric stored text makes Integer.parseInt throw NumberFormatException,
				// which leaves this method after finally closes the database.
				int chatRefreshInterval = Integer.parseInt(cursor.getString(2));
				prefs.setChatRefreshInterval(chatRefreshInterval);
			} else {
				// Default when the row is absent: 3 here, 120 for timeoutValue and 12 for
				// fontSize.
				prefs.setChatRefreshInterval(3);
			}
			if(!cursor.isClosed())
				cursor.close();
			cursor = null;
			
			query = "SELECT * FROM preferences where prefname = ?";
			cursor = db.rawQuery(query, new String[]{"timeoutValue"} );
			if(cursor.moveToNext())
			{
				int timeoutValue = Integer.parseInt(cursor.getString(2));
				prefs.setTimeoutValue(timeoutValue);
			} else {
				prefs.setTimeoutValue(120);
			}
			if(!cursor.isClosed())
				cursor.close();
			cursor = null;

            query = "SELECT * FROM preferences where prefname = ?";
            cursor = db.rawQuery(query, new String[]{"fontSize"} );
            if(cursor.moveToNext())
            {
                int fontSize = Integer.parseInt(cursor.getString(2));
                prefs.setFontSize(fontSize);
            } else {
                prefs.setFontSize(12);
            }
            if(!cursor.isClosed())
                cursor.close();
            cursor = null;
			
			query = "SELECT * FROM preferences where prefname = ?";
			cursor = db.rawQuery(query, new String[]{"askSignatureOnPickup"} );
			if(cursor.moveToNext())
			{
				// Any text other than a case-insensitive "true" parses as false.
				boolean askSignatureOnPickup = Boolean.parseBoolean(cursor.getString(2));
				prefs.setAskSignatureOnPickup(askSignatureOnPickup);
			} else {
				prefs.setAskSignatureOnPickup(false);
			}
			if(!cursor.isClosed())
				cursor.close();
			cursor = null;
			
			// Missing rows leave the defaults: false, "" for the company texts, 0 for the start
			// mode, 3 minutes and 500 meters for tracking.
			prefs.setWaybillOnPickup(Boolean.parseBoolean(read(db, "waybillOnPickup")));
			// Each guarded key is queried twice, once for the null check and once for the value;
			// with no row the setter is skipped.
			if (read(db, "companyCode") != null)
				prefs.setCompanyCode(read(db, "companyCode"));
			if (read(db, "companyName") != null)
				prefs.setCompanyName(read(db, "companyName"));
			// Boolean.parseBoolean(null) is false, so an absent row and a stored "false" give the
			// same result.
			prefs.setSignatureCaptureEnabled(Boolean.parseBoolean(read(db, "signatureCaptureEnabled")));
			prefs.setSignatureRequired(Boolean.parseBoolean(read(db, "signatureRequired")));
			prefs.setConfirmationSkipped(Boolean.parseBoolean(read(db, "confirmationSkipped")));
			prefs.setGpsCheckDisabled(Boolean.parseBoolean(read(db, "gpsCheckDisabled")));
			prefs.setLocationOptional(Boolean.parseBoolean(read(db, "locationOptional")));
			prefs.setMoveDeliveredButton(Boolean.parseBoolean(read(db, "moveDeliveredButton")));
			prefs.setDisabled(Boolean.parseBoolean(read(db, "trackingDisabled")));
			if (read(db, "startMode") != null)
				prefs.setStartMode(Integer.parseInt(read(db, "startMode")));
			prefs.setGpsDisabled(Boolean.parseBoolean(read(db, "gpsDisabled")));
			if (read(db, "gpsMinutes") != null)
				prefs.setGpsMinutes(Integer.parseInt(read(db, "gpsMinutes")));
			if (read(db, "gpsMeters") != null)
				prefs.setGpsMeters(Integer.parseInt(read(db, "gpsMeters")));
			
			// The remaining ten flags follow the same pattern and default to false when their row
			// is missing.
			query = "SELECT * FROM preferences where prefname = ?";
			cursor = db.rawQuery(query, new String[]{"disableNavigateTo"} );
			if(cursor.moveToNext())
			{
				boolean disableNavigateTo = Boolean.parseBoolean(cursor.getString(2));
				prefs.setdisableNavigateTo(disableNavigateTo);
			} else {
				prefs.setdisableNavigateTo(false);
			}
			if(!cursor.isClosed())
                cursor.close();
            cursor = null;
            
            query = "SELECT * FROM preferences where prefname = ?";
            cursor = db.rawQuery(query, new String[]{"disableDeliveryRefused"} );
            if(cursor.moveToNext())
            {
                boolean disableDeliveryRefused = Boolean.parseBoolean(cursor.getString(2));
                prefs.setdisableDeliveryRefused(disableDeliveryRefused);
            } else {
                prefs.setdisableDeliveryRefused(false);
            }
            if(!cursor.isClosed())
                cursor.close();
            cursor = null;
            
            query = "SELECT * FROM preferences where prefname = ?";
            cursor = db.rawQuery(query, new String[]{"disableReturnOrder"} );
            if(cursor.moveToNext())
            {
                boolean disableReturnOrder = Boolean.parseBoolean(cursor.getString(2));
                prefs.setdisableReturnOrder(disableReturnOrder);
            } else {
                prefs.setdisableReturnOrder(false);
            }
            if(!cursor.isClosed())
                cursor.close();
            cursor = null;
            
            query = "SELECT * FROM preferences where prefname = ?";
            cursor = db.rawQuery(query, new String[]{"disableReject"} );
            if(cursor.moveToNext())
            {
                boolean disableReject = Boolean.parseBoolean(cursor.getString(2));
                prefs.setdisableReject(disableReject);
            } else {
                prefs.setdisableReject(false);
            }
            if(!cursor.isClosed())
                cursor.close();
            cursor = null;
            
            query = "SELECT * FROM preferences where prefname = ?";
            cursor = db.rawQuery(query, new String[]{"disableTransfer"} );
            if(cursor.moveToNext())
            {
                boolean disableTransfer = Boolean.parseBoolean(cursor.getString(2));
                prefs.setdisableTransfer(disableTransfer);
            } else {
                prefs.setdisableTransfer(false);
            }
            if(!cursor.isClosed())
                cursor.close();
            cursor = null;
            
            query = "SELECT * FROM preferences where prefname = ?";
            cursor = db.rawQuery(query, new String[]{"disablePcsWeight"} );
            if(cursor.moveToNext())
            {
                boolean disablePcsWeight = Boolean.parseBoolean(cursor.getString(2));
                prefs.setdisablePcsWeight(disablePcsWeight);
            } else {
                prefs.setdisablePcsWeight(false);
            }
            if(!cursor.isClosed())
                cursor.close();
            cursor = null;
            
            query = "SELECT * FROM preferences where prefname = ?";
            cursor = db.rawQuery(query, new String[]{"disableWaitTime"} );
            if(cursor.moveToNext())
            {
                boolean disableWaitTime = Boolean.parseBoolean(cursor.getString(2));
                prefs.setdisableWaitTime(disableWaitTime);
            } else {
                prefs.setdisableWaitTime(false);
            }
            if(!cursor.isClosed())
                cursor.close();
            cursor = null;
            
            query = "SELECT * FROM preferences where prefname = ?";
            cursor = db.rawQuery(query, new String[]{"disableNotes"} );
            if(cursor.moveToNext())
            {
                boolean disableNotes = Boolean.parseBoolean(cursor.getString(2));
                prefs.setdisableNotes(disableNotes);
            } else {
                prefs.setdisableNotes(false);
            }
            if(!cursor.isClosed())
                cursor.close();
            cursor = null;
            
            query = "SELECT * FROM preferences where prefname = ?";
            cursor = db.rawQuery(query, new String[]{"disableReports"} );
            if(cursor.moveToNext())
            {
                boolean disableReports = Boolean.parseBoolean(cursor.getString(2));
                prefs.setdisableReports(disableReports);
            } else {
                prefs.setdisableReports(false);
            }
            if(!cursor.isClosed())
                cursor.close();
            cursor = null;
            
            query = "SELECT * FROM preferences where prefname = ?";
            cursor = db.rawQuery(query, new String[]{"disableArrivalTime"} );
            if(cursor.moveToNext())
            {
                boolean disableArrivalTime = Boolean.parseBoolean(cursor.getString(2));
                prefs.setdisableArrivalTime(disableArrivalTime);
            } else {
                prefs.setdisableArrivalTime(false);
            }
            if(!cursor.isClosed())
                cursor.close();
            cursor = null;
			
			return prefs;
		}
		finally
		{
			// Closes only a cursor left open by an exception or by an early return; on the normal
			// path each cursor is already closed and nulled.
			if(cursor != null && cursor.isClosed() == false)
				cursor.close();
			if(db != null)
				db.close();
		}
	}

	/**
	 * Both the name and the value are bound as parameters, and the log line records the name but
	 * not the value. A second call with the same name on one table throws, because prefname is
	 * UNIQUE.
	 */
	private static void insert(SQLiteDatabase db, String prefname, Object value)
	{
		String sql = "insert into preferences (  prefname  , prefvalue ) values ( ? , ? ) ";
		db.execSQL(sql, new Object[]{ prefname, String.valueOf(value) });
		Log.i("Prefs", "Exec SQL: " + sql + " " + prefname);
	}
	
	/** The stored text of a preference, or null when it has no row. */
	private static String read(SQLiteDatabase db, String prefname)
	{
		// Each call opens its own cursor and closes it in finally, so a caller that reads one key
		// twice runs two queries.
		Cursor cursor = db.rawQuery("SELECT * FROM preferences where prefname = ?", new String[]{ prefname });
		try
		{
			// moveToNext returns false on an empty result; the UNIQUE name means at most one row
			// can match.
			return cursor.moveToNext() ? cursor.getString(2) : null;
		}
		finally
		{
			cursor.close();
		}
	}
}
