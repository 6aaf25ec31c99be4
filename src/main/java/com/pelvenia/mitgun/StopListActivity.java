/*
 * Fetches a driver's stop list from a web service and shows it as plain text. onResume and the
 * refresh menu item call startFetchThread, which shows a spinner dialog and runs run() on a new
 * thread. run builds a query URL from stored preferences, the session's driver number and the
 * sortBy code taken from the launching intent, downloads the body over HTTP and hands it to
 * parseResponse. The worker thread never touches views; it posts messages to the handler, tagged
 * 2320 for the stop text, PROGRESS_MESSAGE for status text and -1 for an error, and handleMessage
 * applies them on the main thread. onCreate must have set handler before onResume starts a fetch.
 */
package com.pelvenia.mitgun;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteSession;
import com.pelvenia.mitgun.util.DriverCompleteUtility;
import com.pelvenia.mitgun.util.PreferenceSerializer;
import com.pelvenia.mitgun.util.ResponseParser;
import com.pelvenia.mitgun.util.UserLoginCredentials;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class StopListActivity extends Activity
    implements Runnable,
               Handler.Callback,
               ResponseParser
{
    /**
     * Dialog id passed to showDialog; onCreateDialog builds the spinner only for this id.
     */
    private static final int PROGRESS_DIALOG = 0;
    /**
     * List-order code sent as the listtype query parameter; 0 when the intent has no extra, 1 to 5
     * when StopListSortActivity launches this screen.
     */
    private int sortBy = 0;
    private ProgressDialog progressDialog = null;
    /**
     * Message code for status text, distinct from the 2320 (stop text) and -1 (error) codes
     * handled in handleMessage.
     */
    private final int PROGRESS_MESSAGE = 100;
    /**
     * Set in onCreate and used by the worker thread to hand every result back to the main thread.
     */
    private Handler handler = null;
    
    @Override protected void onCreate (Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stoplist);
        
        // Clearing the private sHasPermanentMenuKey flag makes ViewConfiguration report no
        // hardware menu key, so the action bar shows the overflow menu. Every failure is
        // swallowed.
        try
        {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null)
            {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch(Exception e)
        {
            // presumably, not relevant
        }
        
        // The key must match the one StopListSortActivity puts in its intent; a missing extra
        // leaves the code at 0.
        sortBy = getIntent().getIntExtra("com.pelvenia.mitgun.stoplistsortby", 0);

        // Built on the main thread, so it uses the main looper; with this activity as Callback,
        // messages sent from the worker run handleMessage on the UI thread.
        handler = new Handler(this);
        
        PreferenceSerializer pref = new PreferenceSerializer(this);
        DriverCompletePreferences prefs = pref.getApplicationPreferences();
        int fontSize = prefs.getFontSize();
        
        TextView stopListScreenMainView = (TextView)findViewById(R.id.stopListScreenMainView);
        // The preference value is applied as density-independent pixels, so the same number gives
        // a similar size on any screen density.
        stopListScreenMainView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        
    }

    @Override protected void
    onResume()
    {
        super.onResume();
        // Fetches every time the screen comes to the foreground, including right after onCreate on
        // first launch.
        startFetchThread();
        
    }

    @Override public boolean
    onCreateOptionsMenu (Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.stoplistmenu, menu);
        return true;
    }

    @Override public boolean
    onOptionsItemSelected(MenuItem item)
    {
        // Stays true for the items handled here; any other item is passed to the base class.
        boolean operationResult = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
            case R.id.stopListScreenRefreshMenu:
                startFetchThread();
                break;
            case R.id.stopListScreenBackMenu:
                finish();
                break;
            default:
                operationResult = super.onOptionsItemSelected(item);
        }

        return operationResult;
    }
    
    @Override protected Dialog
    onCreateDialog(int dialogID)
    {
        Dialog dialog = null;
        
        // Any other id returns null.
        if(dialogID == PROGRESS_DIALOG)
        {
            if(progressDialog != null)
            {
                progressDialog = null;
            }
            
            progressDialog = new ProgressDialog ( this );

            // Not cancelable, so the user cannot close it while the fetch runs; only handleMessage
            // dismisses or cancels it.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Fetching stop list, please wait...");
            dialog = progressDialog;
        }
        
        return dialog;
        
        
    }
    
    private void
    startFetchThread()
    {
        // The dialog is shown before the thread starts, so progressDialog exists by the time the
        // main thread processes the first message.
        showDialog(PROGRESS_DIALOG);
        Thread thread = new Thread(this);
        thread.start();
        
    }

    /**
     * Worker-thread body; the two flags record what the finally block still has to close and are
     * cleared after a normal close so nothing is closed twice.
     */
    public void
    run()
    {
        HttpURLConnection conn = null;
        InputStream is = null;
        boolean connectionOpen = false;
        boolean streamOpen = false;
        
        try
        {
            PreferenceSerializer serializer = new PreferenceSerializer(this);
            DriverCompletePreferences prefs = serializer.getApplicationPreferences ( );
            // Missing preferences are reported as a -1 message and the method returns before any
            // request is made.
            if(prefs == null)
            {
                Message msg = new Message ( );
                msg.what = -1;
                msg.obj = new Exception("Unable to fetch application preferences");
                handler.sendMessage(msg);
                return;
            }

            String webServiceURL = prefs.getWebServiceURL ( );
            if(webServiceURL == null || webServiceURL.trim().length() == 0)
            {
                Message msg = new Message ( );
                msg.what = -1;
                msg.obj = new Exception("Unable to fetch web service url");
                handler.sendMessage(msg);
                return;
            }

            UserLoginCredentials  credentials = DriverCompleteSession.getUserLoginCredentials ( this );
            String driverNo = credentials.getDriverNo ( );
            // For a preference value W, driver number 42 and sortBy 3 this yields
            // W?command=liststops&drivernum=42&listtype=3; each parameter value is URL-encoded as
            // UTF-8.
            String stopListURL =  webServiceURL  + 
                                  "?command=" + URLEncoder.encode("liststops", "UTF-8")  + 
                                  "&drivernum=" + URLEncoder.encode(driverNo, "UTF-8") +
                                  "&listtype=" + URLEncoder.encode(sortBy + "","UTF-8");
                                   


            URL url = new URL ( stopListURL ) ;
            // Open a connection to the URL
            conn = ( HttpURLConnection ) url.openConnection ( ) ;
            // Set right after opening so the finally block disconnects even if a later step
            // throws.
            connectionOpen = true;


            conn.setRequestProperty ( "IF-Modified-Since", "05april 2005 15:17:19 GMT" ) ;
            conn.setRequestProperty ( "User-Agent",  "Profile/MIDP-1.0 Configuration/CLDC-1.0" ) ;
            conn.setRequestProperty ( "Content-Type","application/x-www-form-urlencoded" ) ;
            conn.setRequestProperty ( "Content-Language", "en-CA" ) ;
            conn.setRequestProperty ( "Accept", "text/xml" ) ;
            // Both limits are 20000 ms; an expired timeout throws an IOException subclass, which
            // the catch below reports as an error.
            conn.setConnectTimeout(20000); //set timeout to 20 seconds
            conn.setReadTimeout(20000);
            Log.d("StopListActivity", "Opening url: " + stopListURL);
            
            // Sends the request and blocks until the status line arrives.
            int rc = conn.getResponseCode ( );
            
            // Throw an exception if the server did not answer with HTTP 200

            if ( rc != HttpURLConnection.HTTP_OK )
            {
                throw new IOException ("HTTP Communication Error, StopListActivity.run: "  + rc ) ;
            }

            Message msg = new Message();
            msg.what = PROGRESS_MESSAGE;
            msg.obj = "Connected to server";
            handler.sendMessage(msg);
                
            msg = new Message();
            msg.what = PROGRESS_MESSAGE;
            msg.obj = "Receiving data from server";
            handler.sendMessage(msg);
                

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead = -1;
            is = conn.getInputStream();
            streamOpen = true;
            // Copies the body in 1024-byte chunks until read returns -1 at end of stream; the
            // whole response is held in memory.
            while((bytesRead = is.read(buffer)) != -1)
            {
                out.write(buffer, 0, bytesRead);
            }
            is.close();
            streamOpen = false;
            is = null;
            conn.disconnect();
            connectionOpen = false;
            conn = null;
            byte[] responseBytes = out.toByteArray();
            out.close();
            
            // Logs the body decoded with the platform default charset.
            Log.d("StopListActivity", new String(responseBytes));
            // Parsing runs on this worker thread and reports its own success or failure through
            // the handler.
            parseResponse(responseBytes);
        }
        catch(UnsupportedEncodingException e)
        {
            // Each caught failure becomes a -1 message carrying the exception, which handleMessage
            // turns into an error dialog.
            Message msg = new Message();
            msg.what = -1;
            msg.obj = e;
            handler.sendMessage(msg);
            
        }
        catch(MalformedURLException e)
        {
            Message msg = new Message();
            msg.what = -1;
            msg.obj = e;
            handler.sendMessage(msg);
            
            
        }
        catch(IOException e)
        {
            Message msg = new Message();
            msg.what = -1;
            msg.obj = e;
            handler.sendMessage(msg);
            
            
        }
        finally
        {
            // Errors while closing in cleanup are ignored, since a result or error has already
            // been sent.
            try
            {
                if(streamOpen)
                {
                    is.close();
                }
                if(connectionOpen)
                {
                    conn.disconnect();
                }
            }
            catch(IOException ioe)
            {
                // do nothing
            }
        }

    
    }


    public boolean 
    handleMessage (Message msg)
    {
        
        int code = msg.what;
        Object data = msg.obj;
        // Runs on the main thread, so it may update the dialog and views directly.
        switch(code)
        {
            case 2320:
                progressDialog.dismiss();
                // The 2320 payload is always the String built in parseResponse.
                String stops = (String)data;
                TextView stopListScreenMainView = (TextView)findViewById(R.id.stopListScreenMainView);
                stopListScreenMainView.setText(stops);
                break;
            case PROGRESS_MESSAGE:
                progressDialog.setMessage(data.toString());
                break;
            case -1:
                Throwable err = (Throwable)data;
                String errMessage = err.getMessage();
                // A blank or null message falls back to toString; an exception with no message
                // then shows its class name.
                if(errMessage == null || errMessage.trim().length() == 0)
                {
                    errMessage = err.toString();
                }
                // The spinner is closed before the error is shown.
                progressDialog.cancel();
                DriverCompleteUtility.showError(errMessage, this);
                break;
        }
        // Returns true for every code, so the Handler does not go on to its own handleMessage.
        return true;
    }

    /**
     * Expects XML whose first response element has an integer code attribute. For example, a
     * response element with code 0 and the text "A B C" as its first child sends 2320 with "A B
     * C"; code 3 with description "Bad driver" sends a -1 message whose error reads "Bad driver".
     */
    public void
    parseResponse(byte[] responseBytes)
    {
        ByteArrayInputStream in = new ByteArrayInputStream(responseBytes);

        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Refuse DOCTYPE declarations where the parser supports it
            try
            {
                // setFeature throws ParserConfigurationException when the parser lacks the
                // feature; catching it here lets parsing go on without the restriction.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }
            catch(ParserConfigurationException pce)
            {
                // feature not supported by this parser
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(in);
            in.close();
            // Cleared so the finally block skips the second close.
            in=null;
            
            // Matches are in document order, so item(0) is the first response element anywhere in
            // the document.
            NodeList responseNodeList = doc.getElementsByTagName("response");
            if(responseNodeList == null || responseNodeList.getLength() == 0)
            {
                throw new IOException("responseNodeList is null or zero length");
            }
            Node responseNode = responseNodeList.item(0);
            
            Node codeAttribute = responseNode.getAttributes().getNamedItem("code");  
            if(codeAttribute == null)
            {
                throw new IOException("codeAttribute is null");
            }
            String code = codeAttribute.getNodeValue();
            // A non-numeric code throws NumberFormatException, reported by its catch below.
            int codeValue = Integer.parseInt(code);
            // A nonzero code is rejected: "FAILED" (trimmed, any case) as no rights, any other
            // description shown as it is.
            if(codeValue != 0)
            {
                Node descriptionAttribute = responseNode.getAttributes().getNamedItem("description");
                if(descriptionAttribute == null)
                {
                    throw new IOException("descriptionAttribute is null");
                }
                String description = descriptionAttribute.getNodeValue();
                if(description.trim().equalsIgnoreCase("FAILED"))
                {
                    throw new IOException("No rights.\nYou dont have sufficient rights to add notes to an order");
                }
                throw new IOException(description);
            }
            
            // The stop list must be the first child; a text node yields its text, while an element
            // child yields a null value and is rejected below.
            Node kid = responseNode.getFirstChild();
            if(kid == null)
            {
                throw new IOException("responseNode.getFirstChild ( ) is null");
            }
            String stops = kid.getNodeValue();
            if(stops == null || stops.trim().length() == 0)
            {
                // The message shows the bad value, such as "Stop list is null" for a null value.
                throw new IOException("Stop list is " + stops);
            }

            
             Message msg = new Message ( ) ;

             // Route the stop list to the main thread

             msg.what  = 2320 ;
             msg.obj   = stops ;
             handler.sendMessage ( msg ) ;
        }
        catch(ParserConfigurationException e)
        {
             Message msg = new Message ( ) ;
             msg.what  = -1 ;
             msg.obj   = e ;
             handler.sendMessage ( msg ) ;
        }
        catch(SAXException e)
        {
             Message msg = new Message ( ) ;
             msg.what  = -1 ;
             msg.obj   = e ;
             handler.sendMessage ( msg ) ;
        }
        catch(NumberFormatException e)
        {
             Message msg = new Message ( ) ;
             msg.what  = -1 ;
             msg.obj   = e ;
             handler.sendMessage ( msg ) ;
        }
        catch(IOException e)
        {
             Message msg = new Message ( ) ;
             msg.what  = -1 ;
             msg.obj   = e ;
             handler.sendMessage ( msg ) ;
        }
        finally
        {
            // Non-null only when parsing failed before the explicit close above.
            if(in != null)
            {
                try
                {
                    in.close();
                }
                catch(IOException ioe)
                {
                    //do nothing
                }
            }
        }

    }
}
