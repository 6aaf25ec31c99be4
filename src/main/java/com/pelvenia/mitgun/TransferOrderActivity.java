/*
 * Lets a driver hand the orders named in an intent extra to another driver, chosen by number. A
 * button or menu item checks the entered number, shows a modal spinner and starts a background
 * thread running run(). That thread builds a query URL from stored preferences and the session's
 * driver number, calls the web service and passes the XML reply to parseResponse. Results go back
 * as Messages to handleMessage on the UI thread through the shared handler, which updates, cancels
 * or dismisses the dialog. A network failure is saved through FailedDispatchHandler for later
 * sending, and the screen then closes as if it had succeeded.
 */
package com.pelvenia.mitgun;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteSession;
import com.pelvenia.mitgun.util.DriverCompleteUtility;
import com.pelvenia.mitgun.util.FailedDispatchHandler;
import com.pelvenia.mitgun.util.PreferenceSerializer;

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

/**
 * The activity is its own handler callback, worker Runnable and click listener, so the UI thread
 * and the worker thread share state only through these fields.
 */
public class TransferOrderActivity extends Activity implements Handler.Callback, Runnable, View.OnClickListener {

	
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int PROGRESS_DIALOG = 0;
	private ProgressDialog progressDialog = null;
	/**
	 * Message what code for progress text; the error code -1 and the finish code 2320 are written
	 * inline elsewhere.
	 */
	private final int PROGRESS_MESSAGE = 100;
	
	/**
	 * Stays null until onCreate, and run and parseResponse send through it, so the worker thread
	 * must only start after onCreate.
	 */
	private Handler handler = null;
	
	public TransferOrderActivity() {
		handler = null;
	}
	
	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.transferorder);
        
        try {
            // This sits inside the same try, so a null action bar only loses these touches and
            // never stops the screen from opening.
            getActionBar().setDisplayHomeAsUpEnabled(true);
        	// Sets the private permanent-menu-key flag to false on this configuration through
        	// reflection, so the options menu is offered from the action bar even on devices with
        	// a hardware menu key.
        	ViewConfiguration config = ViewConfiguration.get(this);    	        
        	Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
        	if (menuKeyField != null) {
        	    menuKeyField.setAccessible(true);
        	    menuKeyField.setBoolean(config, false);
        	}
        } catch (Exception ex) {
            // Ignore
        }
    
        Intent intent = getIntent();
        // The same extra is read again in run and sent as ordernum, so the title shows exactly
        // what will be transferred.
        String orders = intent.getStringExtra("com.pelvenia.mitgun.TransferOrders");
        this.setTitle("Orders: " + orders);
        
        // Built on the UI thread, so messages sent from the worker are handled on the UI thread.
        this.handler = new Handler(this);
        
        //attach the listener for the transfer button
        Button transferOrderScreenTransferButton = (Button) findViewById(R.id.transferOrderScreenTransferButton);
        transferOrderScreenTransferButton.setOnClickListener(this);
        
        // The stored font size is applied in dip to the label, the driver field and the button.
        PreferenceSerializer pref = new PreferenceSerializer(this);
        DriverCompletePreferences prefs = pref.getApplicationPreferences();
        int fontSize = prefs.getFontSize();
        
        TextView transferOrderScreenMainLabel = (TextView) findViewById(R.id.transferOrderScreenMainLabel);
        transferOrderScreenMainLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        
        EditText transferOrderScreenDriverNoField = (EditText) findViewById(R.id.transferOrderScreenDriverNoField);
        transferOrderScreenDriverNoField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        
        transferOrderScreenTransferButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);        
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;
		// showDialog calls this only the first time an id is shown and reuses the cached dialog
		// after that, so keeping it in progressDialog gives handleMessage a handle to update and
		// close it.
		switch (id) {
			case PROGRESS_DIALOG:
				if (this.progressDialog != null) {
					this.progressDialog = null;
				}
				ProgressDialog myprogressDialog = new ProgressDialog(this);
				// Not cancelable, so the user cannot leave the wait before the worker reports
				// back.
				myprogressDialog.setCancelable(false);
				myprogressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				myprogressDialog.setMessage("Please wait...");
				this.progressDialog = myprogressDialog;
				dialog = myprogressDialog;
				break;
		}
		
		return dialog;
	}
	
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
    	MenuInflater mi = getMenuInflater();
    	mi.inflate(R.menu.transferordermenu, menu);    	
    	return true;
    }
	
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
        switch (item.getItemId()) {
        	// The home arrow enabled in onCreate and the back menu item both close the screen, and
        	// the transfer menu item does the same as the button.
        	case android.R.id.home:
        		this.finish();
        		break;
        	case R.id.transferOrderScreenTransferMenu:
        		this.transferOrder();
        		break;
        	case R.id.transferOrderScreenBackMenu:
        		this.finish();
        		break;
            default:
            	result = super.onOptionsItemSelected(item);
        }
        
        return result;
	}
    
	/* Handles the messages posted by the transfer thread; runs on the UI thread.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		//get out the message type
		final int what = msg.what;
		final Object obj = msg.obj;
		
		switch (what) {
			case -1: { //error
				// Every message with code -1 must carry a Throwable in obj.
				Throwable err = (Throwable) obj;
				String errMessage = err.getMessage();
				// A message that is null or blank falls back to toString; for example, an
				// exception with no message shows its class name.
				if (errMessage == null || errMessage.trim().length() == 0) {
					errMessage = err.toString();
				}
				// Cancel, not dismiss, closes the spinner while the screen stays open, so the user
				// can correct the driver number and try again.
				this.progressDialog.cancel();				
				DriverCompleteUtility.showError(errMessage, this);
				break;
			}
			// Sent both on a confirmed transfer and after a network failure has been queued; obj
			// is ignored here, so either way the screen simply closes.
			case 2320: //transfer order done
				this.progressDialog.dismiss();				
				this.finish();
				break;
			case PROGRESS_MESSAGE:
				this.progressDialog.setMessage(obj.toString());
				break;
			default:
				//Nothing to do
		}
		
		// Returning true marks the message as handled.
		return true; //I have handled your message and it will not be processed by others
	}
	
	private void transferOrder() {
		
		EditText transferOrderScreenDriverNoField = (EditText) findViewById(R.id.transferOrderScreenDriverNoField);
		String driver = transferOrderScreenDriverNoField.getText().toString();
		
		// A number of only spaces, such as "  ", counts as empty, so no request is sent.
		if (driver == null || driver.trim().length() == 0) {
			DriverCompleteUtility.showError("Enter the driver to whom you wish to transfer this order", this);
			transferOrderScreenDriverNoField.requestFocus();
			return;
		}
		
		//pop up a progress dialog
		this.showDialog(PROGRESS_DIALOG);
		
		//Use a thread to fire the transfer request
		Thread t = new Thread(this);
		// The thread is not kept or joined, and all results come back through the handler.
		t.start(); 		
	}
	
	@Override
	public void run() {

		HttpURLConnection conn = null; 
		InputStream is = null;
		String url = null;
		
		try {		

			PreferenceSerializer pref = new PreferenceSerializer(this);
			DriverCompletePreferences prefs = pref.getApplicationPreferences();
			
			// Each early exit reports through the handler with code -1 so the spinner is cancelled
			// rather than left spinning.
			if (prefs == null) {
				Message msg = new Message();
				msg.what = -1;
				msg.obj = new Exception("Unable to fetch application preferences");
				
		        handler.sendMessage(msg);
		        
		        return; //that's it
			}
			
			String webServiceURL = prefs.getWebServiceURL();
			
			if (webServiceURL == null || webServiceURL.trim().length() == 0) {
				Message msg = new Message();
				msg.what = -1;
				msg.obj = new Exception("Unable to fetch web service url");
				
		        handler.sendMessage(msg);
		        
		        return; //that's it				
			}

			String driverNum = DriverCompleteSession.getUserLoginCredentials(this).getDriverNo();
			
			Intent intent = this.getIntent();
			String orders = intent.getStringExtra("com.pelvenia.mitgun.TransferOrders");
			
			// The field is read again on this thread, so the value sent is whatever it holds when
			// the thread runs, which is normally the value just checked.
			EditText transferOrderScreenDriverNoField = (EditText) findViewById(R.id.transferOrderScreenDriverNoField);
			String driver = transferOrderScreenDriverNoField.getText().toString();
			
			String command = "transferorder";		
			// Each parameter is URL-encoded. For example, with base W, driverNum 12, orders "A 1"
			// and driver 7 this gives
			// W?command=transferorder&drivernum=12&ordernum=A+1&transferto=7.
			url =  webServiceURL + "?command=" + command + 
		        			"&drivernum=" + URLEncoder.encode(driverNum, "UTF-8") + 
		        			"&ordernum=" + URLEncoder.encode(orders, "UTF-8") + 
		        			"&transferto=" + URLEncoder.encode(driver, "UTF-8");
			
		    conn = (HttpURLConnection) new URL(url).openConnection();
		    
		    conn.setRequestProperty("IF-Modified-Since", "05april 2005 15:17:19 GMT");
		    conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
		    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		    conn.setRequestProperty("Content-Language", "en-CA" );
		    conn.setRequestProperty("Accept", "text/xml");
		    
			// Connecting and reading each time out after 20000 ms, that is 20 seconds, and a
			// timeout surfaces as an IOException.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			
			//open a connection to the server		
			Log.d("TransferOrder", "Opening url: " + url);
			
			// getResponseCode sends the request and blocks until the status line arrives.
			int rc = conn.getResponseCode();
			switch (rc) {
				case 200:
					Message msg = new Message();
					msg.what = PROGRESS_MESSAGE;
					msg.obj = "Receiving data from server";
					this.handler.sendMessage(msg);
					
					//read in the response from the server
					ByteArrayOutputStream out = new ByteArrayOutputStream();
		            // The body is copied in chunks of up to 1024 bytes until read returns -1, so
		            // the parser gets the complete reply.
		            byte[] b = new byte[1024];
		            int read = 0;
	
		            is = conn.getInputStream();
		            
			        while ((read = is.read(b)) != -1) {
			        	out.write(b, 0, read);
			        }
			        
			        is.close();
			        is = null;
			        
			        // The stream and connection are closed and nulled here so the finally block
			        // does not close them again.
			        conn.disconnect();
			        conn = null;			        
			        
			        byte[] response = out.toByteArray();
			        
			        out.close();
			        
			        // This string uses the platform default charset and is only logged; the parser
			        // receives the raw bytes.
			        String str = new String(response);
			        Log.d("TransferOrder", str);
			        
			        //parse out the response
			        this.parseResponse(response, url);
					break;
				default:
					// Any status other than 200 becomes an IOException and takes the
					// queue-and-close path below.
					throw new IOException("HTTP Communication Error, TransferOrderActivity.run: " + rc);
			}
			
		} catch (UnsupportedEncodingException ex) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = ex;

			//notify the Handler to update thr GUI
	        handler.sendMessage(msg);			
		} catch (MalformedURLException ex) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = ex;

			//notify the Handler to update thr GUI
	        handler.sendMessage(msg);			
		} catch (IOException ex) {
			
			// Keeps the full request URL so it can be sent again later; url is still null if the
			// failure happened before it was built.
			FailedDispatchHandler.FailedDispatch dispatch = new FailedDispatchHandler.FailedDispatch(url, null, "TRANSFER_ORDER", handler);
			
			//serialize the failed dispatch for future processing
			FailedDispatchHandler fdHandler = new FailedDispatchHandler(this);
			fdHandler.serialize(dispatch);
			
			Message msg = new Message();
			// Uses the finish code, not the error code, so the user is not stopped by a failure
			// that has been queued for retry.
			msg.what = 2320; //transfer order failed, queued for later dispatch
			msg.obj = ex;

			//notify the Handler to update thr GUI
	        handler.sendMessage(msg);
		} finally {
			// Closes whatever is still open if an exception left the stream or connection set.
			try {
				if (is != null) {
					is.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (IOException ex) {
				//do nothing
			}
		}		
	}

	public void onClick(View view) {
		
		switch (view.getId()) {
			case R.id.transferOrderScreenTransferButton:
				this.transferOrder();
				break;
		}		
	}
	
	/**
	 * Runs on the worker thread and reports its result only through the handler; its own
	 * IOExceptions are caught here, so run never treats a server refusal as a network failure to
	 * queue.
	 */
	private void parseResponse(byte[] response, String url) {
		
		InputStream is = null;
		
		try {
			is = new ByteArrayInputStream(response);
		
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            //keep the parser from resolving external entities where supported
            try {
            	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            	//feature not supported by this parser
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document xmlDocument = db.parse(is);
        	
            is.close();
            is = null;

            // Only the first response element is examined; for example, <response code="0"/>
            // reports success.
            NodeList responseNodeList = xmlDocument.getElementsByTagName("response");
            if (responseNodeList != null && responseNodeList.getLength() != 0) {
                Node responseNode = responseNodeList.item(0);
                Node codeAttribute = responseNode.getAttributes().getNamedItem("code");
                if (codeAttribute != null) {
                	String code = codeAttribute.getNodeValue();
                	// A code that is not a number, such as code="x", throws NumberFormatException
                	// and is reported as an error.
                	int responseCode = Integer.parseInt(code);
                	switch (responseCode) {
	                	// Code 0 is the only success. Every other code becomes an IOException,
	                	// shown as an error by the catch below.
	                	case 0: //Transferred
	                		Message msg = new Message();
	                		msg.what = 2320;
	                		this.handler.sendMessage(msg);
	                		return;
	                	default:
	                		// For example, code="3" with description="FAILED" (in any case) gives
	                		// the no-rights message, and description="Busy" gives "Error: Busy".
	                		Node descriptionAttribute = responseNode.getAttributes().getNamedItem("description");
	                		if (descriptionAttribute != null) {
	                			String description = descriptionAttribute.getNodeValue();	                			
		                		if (description.equalsIgnoreCase("FAILED")) {
		                			throw new IOException("No rights.\nYou dont have sufficient rights to transfer an order");
		                		}
		                		throw new IOException("Error: " + description);
	                		} else {
	                			throw new IOException("descriptionAttribute is null");
	                		}	                		
                	}
                } else {
                	throw new IOException("codeAttribute is null");
                }
            } else {
            	throw new IOException("responseNodeList is null or zero length");
            }			
		} catch (ParserConfigurationException ex) {
			// Parser setup failures, malformed XML and bad codes are all reported the same way,
			// with code -1, so the dialog is cancelled and the error is shown.
			Message msg = new Message();
			msg.what = -1;
			msg.obj = ex;

	        handler.sendMessage(msg);			
		} catch (SAXException ex) {			
			Message msg = new Message();
			msg.what = -1;
			msg.obj = ex;

	        handler.sendMessage(msg);			
		} catch (NumberFormatException ex) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = ex;

	        handler.sendMessage(msg);
		} catch (IOException ex) {
			
			Message msg = new Message();
			
			// The whole reply was read before parsing, so this is the server's answer: a rights
			// failure, any other refusal or a reply without a code is shown and not queued.
			msg.what = -1;
			
			msg.obj = ex;
			handler.sendMessage(msg);			
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ex2) {
				//do nothing
			}
		}
		
	}

}
