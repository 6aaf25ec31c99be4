/*
 * Queues HTTP requests that failed in a local SQLite table and sends them again later. serialize
 * adds one queued row. submitFailedDispatches reads every row on a background thread and retries
 * each one in turn. A retry that gets HTTP 200 deletes its row, and a failed retry leaves the row
 * for the next run. Every database step opens its own connection through PreferenceSerializer and
 * closes it before returning.
 */
package com.pelvenia.mitgun.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.util.Log;

import com.pelvenia.mitgun.Base64_old;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class FailedDispatchHandler {

  /**
   * Used only to build a PreferenceSerializer for each database operation; no connection is kept
   * between calls.
   */
  private Context ctx = null;
  
  public FailedDispatchHandler( Context ctx ) {
    this.ctx = ctx;
  }
  
  /**
   * Only stores the request and makes no network call; sending waits until submitFailedDispatches
   * runs.
   */
  public void serialize( final FailedDispatch failedDispatch ) {
    final Handler handler = failedDispatch.getHandler();
    
    PreferenceSerializer preferenceSerializer = null;
    SQLiteDatabase db = null;
    try {
      preferenceSerializer = new PreferenceSerializer( ctx );
      
      db = preferenceSerializer.getWritableDatabase();
      // The insert leaves id for the table to supply; that id is later used to delete the row
      // after a successful retry.
      String sql = "insert into pending_dispatches ( url , postdata , type ) values ( ? , ? , ? )";
      SQLiteStatement sqLiteStatement = db.compileStatement( sql );
      String url = failedDispatch.getUrl();
      String postdata = failedDispatch.getPostdata();
      String type = failedDispatch.getType();
      
      sqLiteStatement.bindString( 1 , url );
      // Blank post data is stored as NULL. On retry, a row with no body is sent without POST,
      // using the connection's default method. For example, postdata "  " becomes NULL and is
      // later sent without a body.
      if ( postdata != null && postdata.trim().length() > 0 ) {
        sqLiteStatement.bindString( 2 , postdata );
      } else {
        sqLiteStatement.bindNull( 2 );
      }
      sqLiteStatement.bindString( 3 , type );
      
      sqLiteStatement.executeInsert();
      
      sqLiteStatement.close();
      
      // Each object is set to null right after it is closed, so the finally block does not close
      // it a second time.
      db.close();
      db = null;
      preferenceSerializer.close();
      preferenceSerializer = null;
    } catch ( final Throwable ex ) {
      // Failures are reported through the dispatch's Handler rather than thrown, so callers must
      // pass a non-null Handler.
      handler.post( new Runnable() {   // Post Screen Messages to main message handler to report UI Information.
        public void run() {
        
          DriverCompleteUtility.showError( ex , ctx );
        }
      }); 
    } finally {
      if ( db != null ) {
        db.close();
      }
      if ( preferenceSerializer != null ) {
        preferenceSerializer.close();
      }      
    }

  }
  
  /**
   * Returns straight after starting the worker thread, so the caller is never blocked by network
   * or database work.
   */
  public int submitFailedDispatches() {
    int retval = 0;
    
    Thread processThread = new Thread( new Runnable() {
      public void run() {
        try {

          // The list is loaded once at the start, so rows added while the loop runs wait for the
          // next call.
          FailedDispatch[] fdl = getFailedDispatchList();
          for ( FailedDispatch fd : fdl ) {
            // Each retry joins its own thread before returning, so requests go out one at a time
            // in the order the list returned them.
            executeFailedDispatchRetry( fd );
          }
        } catch ( Throwable ex ) {
          Log.e( "FailedDispatchHandler::submitFailedDispatches" , ex.getMessage(), ex );
        }
      }
    } );
    processThread.start();
    
    // Always 0, returned before any retry has finished.
    return retval;
  }
  
  /**
   * Sends one queued request. On HTTP 200 it reads the whole response and deletes the row. On any
   * other result it logs the failure and keeps the row. Blocks the calling thread until the
   * attempt ends.
   */
  private void executeFailedDispatchRetry( final FailedDispatch dispatch ) {
    Thread processThread = new Thread( new Runnable() {
      public void run() {
        int id = dispatch.getId();
        String url = dispatch.getUrl();
        String postString = dispatch.getPostdata();
        Log.i( "FailedDispatchHandler::executeFailedDispatchRetry" , "Retrying failed dispatch with id : " + id + " , url: " + url );
        URL dispatchURL = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
          
          // Every ".asp1" in the stored URL becomes ".asp" before sending, so "a.asp1?x=1" is sent
          // as "a.asp?x=1".
          url = url.replace( ".asp1", ".asp" );
          // a queued attachment names its image file: it goes as the file's Base64
          if ( postString != null && postString.startsWith( "image/jpeg:" ) ) {
            // The text after the "image/jpeg:" prefix is taken as a file path, and the whole file
            // is read into memory.
            RandomAccessFile file = new RandomAccessFile( postString.substring( "image/jpeg:".length() ) , "r" );
            byte[] image = new byte[ (int)file.length() ];
            file.readFully( image );
            file.close();
            // The file bytes become Base64, then are URL-encoded, so the body is sent as the
            // single form field data.
            postString = "data=" + URLEncoder.encode( Base64_old.encodeBytes( image ) , "UTF-8" );
          }
          dispatchURL = new URL( url );

          conn = (HttpURLConnection)dispatchURL.openConnection();

          // POST and output are turned on only when there is a non-blank body, the same test used
          // when the row was stored.
          if ( postString != null && postString.trim().length() > 0 ) {
            conn.setRequestMethod( "POST" );
            conn.setDoOutput( true );
          }
                    
          conn.setRequestProperty( "IF-Modified-Since" ,"05april 2005 15:17:19 GMT" );
          conn.setRequestProperty( "User-Agent" ,"Profile/MIDP-1.0 Configuration/CLDC-1.0" );
          conn.setRequestProperty( "Content-Type" ,"application/x-www-form-urlencoded" );
          conn.setRequestProperty( "Content-Language" ,"en-CA" );
          conn.setRequestProperty( "Accept" ,"text/xml" );
          
          // Connect and read each time out after 20000 ms; a timeout throws an IOException, which
          // keeps the row.
          conn.setConnectTimeout( 20000 );
          conn.setReadTimeout( 20000 );
          
          if ( postString != null && postString.trim().length() > 0 ) {
            OutputStream os = conn.getOutputStream();
            // getBytes() uses the platform default charset. After URL-encoding, the image body is
            // ASCII only.
            os.write( postString.getBytes() );
            os.flush();
            os.close();
          }
        
          Log.d( "FailedDispatchHandler::executeFailedDispatchRetry" , "Opening url: " + url );

          int rc = conn.getResponseCode();
          // Any status other than 200 is turned into an IOException, so the catch below keeps the
          // row for a later retry.
          if ( rc != HttpURLConnection.HTTP_OK ) {
            throw new IOException( "HTTP Communication Error, executeFailedDispatchRetry: " + rc );
          }
          
          // The response is read in 1024-byte chunks only so it can be logged; nothing else is
          // done with its content.
          ByteArrayOutputStream bout = new ByteArrayOutputStream();
          byte[] bbuf = new byte[ 1024 ];
          
          is = conn.getInputStream();
          int bc = -1;
          
          while ( ( bc = is.read( bbuf ) ) != -1 ) {
            bout.write( bbuf , 0 , bc );
          }
          
          is.close();
          is = null;
          
          conn.disconnect();
          conn = null;
          
          byte[] barr = bout.toByteArray();
          bout.close();
          
          String result = new String( barr );
          Log.d( "FailedDispatchHandler::executeFailedDispatchRetry" , "Received response " + result );
          
          // Reached only after a 200 status and a full response read, so a row is never deleted
          // for a request that failed.
          deleteFailedDispatch( id );
        } catch ( UnsupportedEncodingException ex ) {
          Log.e( "FailedDispatchHandler::executeFailedDispatchRetry" , "Retry failed for id: " + id , ex );
        } catch ( MalformedURLException ex ) {
          Log.e( "FailedDispatchHandler::executeFailedDispatchRetry" , "Retry failed for id: " + id , ex );
        } catch ( IOException ex ) {
          Log.e( "FailedDispatchHandler::executeFailedDispatchRetry" , "Retry failed for id: " + id , ex );
        } finally {
          try {
            if ( is != null ) {
              is.close();
            }
            if ( conn != null ) {
              conn.disconnect();
            }
          } catch ( IOException ex ) {
          }
        }
      }
    } );
    
    processThread.start();
    
    try {
      // Joining makes this method synchronous, even though the work runs on a separate thread.
      processThread.join();
    } catch ( InterruptedException ex ) {
      Log.e( "FailedDispatchHandler::executeFailedDispatchRetry" , ex.getMessage(), ex );
    }
  }
  
  /**
   * Removes exactly one row by its numeric id; an id that is not in the table deletes nothing.
   */
  private void deleteFailedDispatch( int id ) {
    Log.i( "FailedDispatchHandler::deleteFailedDispatch" , "Deleting failed dispatch with id: " + id );
   
    PreferenceSerializer preferenceSerializer = null;
    SQLiteDatabase db = null;
    try {
      preferenceSerializer = new PreferenceSerializer( ctx );
      
      db = preferenceSerializer.getWritableDatabase();
      String sql = "delete from pending_dispatches where id = " + id;
      db.execSQL( sql );
      db.close();
      db = null;
      preferenceSerializer.close();
      preferenceSerializer = null;
    } finally {
      if ( db != null ) {
        db.close();
      }
      if ( preferenceSerializer != null ) {
        preferenceSerializer.close();
      }      
    }
  }
  
  /**
   * Returns every queued row as a new array, or an empty array when the table is empty. The query
   * has no ORDER BY, so SQLite decides the row order.
   */
  private FailedDispatch[] getFailedDispatchList() {
    FailedDispatch[] retval = null;
    
    PreferenceSerializer preferenceSerializer = null;
    SQLiteDatabase db = null;
    Cursor cursor = null;
    try {
      preferenceSerializer = new PreferenceSerializer( ctx );
      
      db = preferenceSerializer.getReadableDatabase();
      String sql = "select * from pending_dispatches";
      cursor = db.rawQuery( sql, null );
      List<FailedDispatch> fdl = new ArrayList<FailedDispatch>();
      FailedDispatch fd = null;
      while ( cursor .moveToNext() ) {
        int id = cursor.getInt( cursor.getColumnIndex( "id" ) );
        String url = cursor.getString( cursor.getColumnIndex( "url" ) );
        String postdata = cursor.getString( cursor.getColumnIndex( "postdata" ) );
        String type = cursor.getString( cursor.getColumnIndex( "type" ) );
        // Rows read back have no Handler, because a Handler is not stored in the table.
        fd = new FailedDispatch( id , url , postdata , type , null );
        fdl.add( fd ); 
      }
      cursor.close();
      
      db.close();
      db = null;
      preferenceSerializer.close();
      preferenceSerializer = null;
      
      FailedDispatch[] farr = new FailedDispatch[ fdl.size() ];
      retval = fdl.toArray( farr );
      
    } finally {
      if ( db != null ) {
        db.close();
      }
      if ( preferenceSerializer != null ) {
        preferenceSerializer.close();
      }      
    }
    
    return retval;
  }
  
  /**
   * Carries one queued request: target URL, optional body, a type string stored with it, and an
   * optional Handler for reporting errors to the UI.
   */
  public static class FailedDispatch implements Serializable {
    private static final long serialVersionUID = -1764299620306719313L;
    
    private int id = 0;
    private String url = null;
    private String postdata = null;
    private String type = null;
    private Handler handler = null;
    
    public FailedDispatch( int id , String url , String postdata , String type , Handler handler ) {
      this.setId( id );
      this.setUrl( url );
      this.setPostdata( postdata );
      this.setType( type ); 
      this.setHandler( handler );
    }
    
    /**
     * Used for requests not yet stored, with id 0 until the row is read back from the table.
     */
    public FailedDispatch( String url , String postdata , String type , Handler handler ) {
      this( 0, url , postdata , type , handler );
    }
    
    public void setUrl( String url ) {
      this.url = url;
    }
    
    public String getUrl() {
      return this.url;
    }
    
    public void setPostdata( String postdata ) {
      this.postdata = postdata;
    }
    
    public String getPostdata() {
      return this.postdata;
    }
    
    public void setType( String type ) {
      this.type = type;
    }
    
    public String getType() {
      return this.type;
    }
    
    public void setHandler( Handler handler ) {
      this.handler = handler;
    }
    
    public Handler getHandler() {
      return this.handler;
    }

    public void setId( int id ) {
      this.id = id;
    }

    public int getId() {
      return this.id;
    }
  }

}
