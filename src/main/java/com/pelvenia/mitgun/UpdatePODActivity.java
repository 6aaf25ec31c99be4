/*
 * Collects proof-of-delivery text for the orders passed in through the launching intent and sends
 * it to the configured web service as a GET query on a background thread. updatePOD is reached
 * from the save button or the save menu item. It checks the field, stores the text in pod, shows
 * the progress dialog and starts run on a new thread. run builds the URL, reads the whole reply
 * and passes it to parseResponse. Both methods report back only through handler messages, which
 * handleMessage processes on the main thread to update, cancel or dismiss the dialog. When a
 * request fails with an I/O error, its URL is given to FailedDispatchHandler to be stored for a
 * later attempt.
 */
package com.pelvenia.mitgun;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
 * Acts as its own Runnable, Handler.Callback and click listener, so the worker thread and the UI
 * callbacks share the orders and pod fields and the handler.
 */
public class UpdatePODActivity extends Activity implements Runnable, 
Handler.Callback, View.OnClickListener {
	
	/**
	 * Raw value of the updatepodorders intent extra; it is URL-encoded as it stands into the
	 * ordernum parameter.
	 */
	private String orders = null;
	/**
	 * Written on the UI thread by updatePOD just before the worker starts, and read by run; each
	 * save overwrites it.
	 */
	private String pod = null;
	private Handler handler = null;
	/**
	 * Message code for status text updates, distinct from -1 and 2320, the other codes
	 * handleMessage switches on.
	 */
	private final int PROGRESS_MESSAGE = 100;
	/**
	 * Id passed to showDialog; onCreateDialog builds the spinner only for this id.
	 */
	private final int PROGRESS_DIALOG = 0;
	/**
	 * Set by onCreateDialog and used by handleMessage, which relies on showDialog having run
	 * before any message arrives.
	 */
	private ProgressDialog progressDialog = null;
	
	public UpdatePODActivity() {
		//Do nothing
	}
	
	/**
	 * Reads the order list from the intent and applies the stored font size in dip to the label,
	 * the POD field and the save button; for example, a stored 18 renders all three at 18dip.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updatepod);
		
		// Force the overflow menu even on devices with a hardware menu key, and enable the home button
		try {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			ViewConfiguration mViewConfig = ViewConfiguration.get(this);
			// The field is private to the platform class, so it is reached by reflection; any
			// failure, such as the field not existing, falls into the empty catch and the screen
			// loads normally.
			Field mMenuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (mMenuKeyField != null) {
				mMenuKeyField.setAccessible(true);
				mMenuKeyField.setBoolean(mViewConfig, false);
			}
		} catch (Exception e) {
			// No need to handle this case
		}
		
		// Created on the main thread with this activity as its callback, so messages sent from the
		// worker thread are handled on the UI thread; it must exist before updatePOD starts the
		// worker.
		handler = new Handler(this);
		orders = getIntent().getStringExtra("com.pelvenia.mitgun.updatepodorders");
		
		Button saveButton = (Button)findViewById(R.id.updatePODScreenSaveButton);
		saveButton.setOnClickListener(this);
		
		PreferenceSerializer pref = new PreferenceSerializer(this);
		DriverCompletePreferences prefs = pref.getApplicationPreferences();
		int fontSize = prefs.getFontSize();
		
		TextView topLabel = (TextView)findViewById(R.id.updatePODScreenTopLabel);
		topLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		
		EditText podField = (EditText)findViewById(R.id.updatePODScreenPODField);
		podField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		
		saveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		
	}
	
	/**
	 * Called by the framework the first time showDialog(PROGRESS_DIALOG) runs. The spinner cannot
	 * be cancelled by the user, so only handleMessage closes it. Any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;
		if(id == PROGRESS_DIALOG) {
			
			if(progressDialog != null) {
				progressDialog = null;
			}
			
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Please wait...");
			dialog = progressDialog;
			
		}
		
        return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.updatepodmenu, menu);
		return true;
	}
	
	/**
	 * The home and back items both just close the screen, and the save item takes the same path as
	 * the save button. Unknown ids go to the superclass, whose result is returned.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean status = true;
		switch(item.getItemId()) {
			
			case android.R.id.home:				
				finish();
				break;

			case R.id.updatePODScreenSaveMenu:
				updatePOD();
				break;

			case R.id.updatePODScreenBackMenu:
				finish();
				break;
				
			default:
				status = super.onOptionsItemSelected(item);
				break;
		}
		
		return status;
	}
	

	/**
	 * Runs on the worker thread started by updatePOD, so it must not touch views and reports every
	 * outcome through handler. Missing preferences or a blank service URL end the method early
	 * with a -1 message.
	 */
	public void run() {
		
		String uurl = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
						
			PreferenceSerializer pref = new PreferenceSerializer(this);
			DriverCompletePreferences prefs = pref.getApplicationPreferences();
			
			if(prefs == null) {
				Message message = new Message();
				message.what = -1;
				message.obj = new Exception("Unable to fetch application preferences");
				handler.sendMessage(message);
				return;
			}
			
			String wsurl = prefs.getWebServiceURL();
			if(wsurl == null || wsurl.trim().length() == 0) {
				Message message = new Message();
				message.what = -1;
				message.obj = new Exception("Unable to fetch web service url");
				handler.sendMessage(message);
				return;
			}
			
			// Each value is UTF-8 form-encoded, so a POD of "left at door" is sent as
			// pod=left+at+door.
			uurl = wsurl + "?command=updatepod" + "&drivernum=" + 
			URLEncoder.encode(DriverCompleteSession.getUserLoginCredentials(this).getDriverNo(), "UTF-8") + "&ordernum=" + 
			URLEncoder.encode(orders, "UTF-8") + "&pod=" + URLEncoder.encode(pod, "UTF-8");
			
			URL turl = new URL(uurl);
			conn = (HttpURLConnection)turl.openConnection();
			conn.setRequestProperty("IF-Modified-Since", "05april 2005 15:17:19 GMT");
			conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Language", "en-CA");
			conn.setRequestProperty("Accept", "text/xml");
			// Both the connect and read phases time out after 20 seconds; a timeout surfaces as an
			// IOException and is handled below.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
	        
			android.util.Log.d("UpdatePODActivity", "Opening url: " + uurl);
			// Any status other than 200 becomes an IOException, so it takes the same
			// store-for-later path as a network failure.
			int rc = conn.getResponseCode();
			if (rc != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP Communication Error, UpdatePODActivity.run: " + rc);
	        }
			
			Message message = new Message();
			message.what = PROGRESS_MESSAGE;
			message.obj = "Receiving data from server";
			handler.sendMessage(message);
	       
			// Copies the body into memory in 1 KB chunks so the connection can be closed before
			// parsing.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
	        is = conn.getInputStream();
	        int read = 0;
	        while((read = is.read(b)) != -1) {
	           baos.write(b, 0, read);
	        }
	        is.close();
	        is = null;
	        conn.disconnect();
	        conn = null;
	        
	        byte[] response = baos.toByteArray();
	        baos.close();
	       	        
	        android.util.Log.d("UpdatePODActivity", new String(response));
	        // uurl is passed along so parseResponse can store the same request for a later
	        // attempt.
	        parseResponse(response, uurl);

		} catch(UnsupportedEncodingException encex) {
			
			// Encoding and malformed-URL errors show the error and keep the screen open; they are
			// not stored for a later attempt.
			Message message = new Message();
			message.what = -1;
			message.obj = encex;
			handler.sendMessage(message);
			
		} catch(MalformedURLException muex) {
			
			Message message = new Message();
			message.what = -1;
			message.obj = muex;
			handler.sendMessage(message);

		} catch(IOException ex) {

			// An I/O failure closes the screen through code 2320 instead of showing an error, and
			// then the request is stored with FailedDispatchHandler.
			Message message = new Message();
			message.what = 2320;
			message.obj = ex;
			handler.sendMessage(message);
			
			//Try serializing this for later dispatch
			FailedDispatchHandler.FailedDispatch fdispatch = new FailedDispatchHandler.FailedDispatch(uurl, null, "UPDATE_POD", handler);
			FailedDispatchHandler fdhandler = new FailedDispatchHandler(this);
			fdhandler.serialize(fdispatch);
		} finally {
			
			// Cleanup only matters when an exception left the stream or connection open; on
			// success both were already set to null.
			try {
				if(is != null) {
					is.close();
				}
				if(conn != null) {
					conn.disconnect();
				}
			} catch(IOException e) {
				//do nothing
			}
		}
		
	}

	/**
	 * Runs on the main thread. A -1 message cancels the dialog and shows the throwable's message,
	 * falling back to its toString when the message is blank. PROGRESS_MESSAGE replaces the dialog
	 * text, and 2320 dismisses the dialog and closes the activity. Other codes are ignored, and
	 * true is always returned.
	 */
	public boolean handleMessage(Message msg) {
		
		int msgtype = msg.what;
		Object msgobj = msg.obj;
		
		switch(msgtype) {
		
			case -1:
					Throwable th = (Throwable)msgobj;
					String pmsg = th.getMessage();
					if(pmsg == null || pmsg.trim().length() == 0) {
						pmsg = th.toString();
					}				
					progressDialog.cancel();
					DriverCompleteUtility.showError(pmsg, this);
					break;
					
			case PROGRESS_MESSAGE:			
					progressDialog.setMessage(msgobj.toString());
					break;
					
			case 2320:
					progressDialog.dismiss();
					finish();
					break;
		}
		
		return true;
	}
	
	/**
	 * Treats the reply as a success when the XML holds at least one response element, without
	 * inspecting its contents; for example, a body with an empty response element counts as
	 * success.
	 */
	public void parseResponse(byte[] response, String url) {
		
		ByteArrayInputStream bais = new ByteArrayInputStream(response);
		
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(bais);
			bais.close();
			bais = null;

			NodeList responseNodeList = doc.getElementsByTagName("response");
			// A missing response element is raised as an IOException, so it gets the same
			// close-and-store handling as a network failure.
			if (responseNodeList == null || responseNodeList.getLength() == 0) {
				throw new IOException("responseNodeList is null or zero length");
			}
			Node responseNode = responseNodeList.item(0);
			if (responseNode == null) {
				throw new IOException("responseNode is null");
			}			

			//we have successfully dispatched the orders
			Message message = new Message();
			message.what = 2320;
			handler.sendMessage(message);
			
		} catch(ParserConfigurationException pcex) {
			
			// Parser setup errors and malformed XML are shown as errors; the screen stays open and
			// the request is not stored.
			Message message = new Message();
			message.what = -1;
			message.obj = pcex;
			handler.sendMessage(message);
			
		} catch(SAXException saxe) {
			
			Message message = new Message();
			message.what = -1;
			message.obj = saxe;
			handler.sendMessage(message);
		
		} catch(IOException ioex) {
		
			//we have failed to send the order
			Message message = new Message();
			message.what = 2320;
			message.obj = ioex;
			handler.sendMessage(message);
			
			//Try serializing this for later dispatch
			FailedDispatchHandler.FailedDispatch fdispatch = new FailedDispatchHandler.FailedDispatch(url, null, "UPDATE_POD", handler);
			FailedDispatchHandler fdhandler = new FailedDispatchHandler(this);
			fdhandler.serialize(fdispatch);
		
		} finally {
			    		    		    
			if(bais != null) {
				try {
					bais.close();
				} catch(IOException e) {
					//do nothing
				}
			}			    
		}
		
	}
	
	@Override
	public void onClick(View v) {
		
		int vid = v.getId();
		
		switch(vid) {
		
			case R.id.updatePODScreenSaveButton:
				updatePOD();
				break;
				
			}
	}
	
	/**
	 * Empty or whitespace-only input shows an error and returns focus to the field without
	 * starting a request. Otherwise the dialog is shown before the thread starts, so
	 * progressDialog exists before any message reaches handleMessage.
	 */
	private void updatePOD() {
		
		EditText podField = (EditText)findViewById(R.id.updatePODScreenPODField);
		String pod = podField.getText().toString();

		if (pod == null || pod.trim().length() == 0) {
			DriverCompleteUtility.showError("Please enter the POD for the orders", this);
			podField.requestFocus();
			return;
		}
		
		this.pod = pod;
			
		//show the progress dialog box and start the thread
		showDialog(PROGRESS_DIALOG);
		Thread tupdatepodThread = new Thread(this);
		tupdatepodThread.start();		
	}

}
