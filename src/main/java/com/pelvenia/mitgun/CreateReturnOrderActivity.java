/*
 * Collects a piece count and a weight from the driver and sends them as a createreturnorder GET
 * request, together with the driver number and the orders passed in the launching intent. A click
 * on save, or the save menu item, runs postData, which validates the fields, shows the progress
 * dialog and starts run on a new thread. That thread builds the URL, reads the whole reply and
 * hands it to parseResponse. The worker never touches views: it posts coded messages to handler,
 * and handleMessage on the UI thread updates or cancels the dialog, shows an error, or closes the
 * screen. Network and parse failures other than a FAILED reply are saved through
 * FailedDispatchHandler for a later resend before the screen closes.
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
 * This activity lets the driver create a return order with the pcs and weight entered. 
 */
public class CreateReturnOrderActivity extends Activity implements Runnable, Handler.Callback, View.OnClickListener {
	
	/**
	 * Handler for the progress message
	 */
	private Handler handler = null;
	
	
	/**
	 * Constant for progress dialog identifier  
	 */
	private static int PROGRESS_DIALOG                      = 0;
	
	
	/**
	 * Progress message id for the handler 
	 */
	private final int PROGRESS_MESSAGE                      = 100;
		
	
	/**
	 * Progress dialog box 
	 */
	private ProgressDialog progressDialog                   = null;
	
	
	/**
	 * Stores the Pcs entered by the driver
	 */
	private int pcs								            = 0;
	
	
	/**
	 * Stores the Weight entered by the driver, as typed: a weight may have decimals
	 */
	private String weight						            = null;
	
	
	/**
	 * Applies the stored font size, as a dip value, to every label, field and button on the
	 * screen, and registers this activity as the click listener for save and cancel.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.createreturnorder);
		
		// Force the overflow menu even on devices with a hardware menu key
		try {
			// Set true on the action bar back key handling also.
			getActionBar().setDisplayHomeAsUpEnabled(true);				
			ViewConfiguration config = ViewConfiguration.get(this);
			// Reads a private framework field by reflection so the overflow menu shows even with a
			// hardware menu key. Any failure is swallowed.
			Field menuKeyField       = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch (Exception ex){
				 
		}
		
		// Created on the UI thread, so the handler is bound to the main looper and handleMessage
		// runs there even for messages sent from the worker thread.
		handler = new Handler(this);
		
		PreferenceSerializer pref   = new PreferenceSerializer(this);
		DriverCompletePreferences prefs = pref.getApplicationPreferences();
		// The same font size from the saved application preferences is reused for each text view
		// below.
		int fontSize                    = prefs.getFontSize(); 
				
		
		TextView tv                     = (TextView) findViewById(R.id.createReturnOrderScreenLabel);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		
		tv = (TextView) findViewById(R.id.createReturnOrderScreenPcsLabel);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		
		tv = (TextView) findViewById(R.id.createReturnOrderScreenWeightLabel);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		
		EditText et = (EditText) findViewById(R.id.createReturnOrderScreenPcsText);
		et.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		
		et = (EditText) findViewById(R.id.createReturnOrderScreenWeightText);
		et.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		
		Button b                        = (Button) findViewById(R.id.createReturnOrderScreenSaveButton);
		b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		// Both buttons share this listener; onClick tells them apart by view id.
		b.setOnClickListener(this);		
		
		
		b                               = (Button) findViewById(R.id.createReturnOrderScreenCancelButton);
		b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		b.setOnClickListener(this);		
	}

	
	/**
	 * Creates the progress dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the spinner only for PROGRESS_DIALOG; any other id returns null. The dialog is
		// also kept in progressDialog because handleMessage updates, cancels and dismisses it
		// directly instead of going through dismissDialog.
		ProgressDialog dialog                       = null; 
		
		if (id == PROGRESS_DIALOG) {
			if (progressDialog != null) {
				progressDialog = null;
			}
			 
			dialog = new ProgressDialog(this);
			// Not cancelable, so the driver cannot close it while the request runs; only a handler
			// message removes it.
			dialog.setCancelable(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);			 
			dialog.setMessage("Please wait...");			
			 
			// Store the dialog to progressDialog variable
			progressDialog = dialog;			
		}
		return dialog;
	}
	
	/**
	 * Handles clicks on the save and cancel buttons
	 */
	public void onClick(View v) {
		int viewId                              = v.getId();
		// Save validates and posts, while cancel closes the screen without sending anything.
		if (viewId == R.id.createReturnOrderScreenSaveButton) {
			postData();
		}
		
		if (viewId == R.id.createReturnOrderScreenCancelButton) {
			finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// The save item posts the same way as the save button, and both the home arrow and the
		// back item finish without sending.
		getMenuInflater().inflate(R.menu.changewaitingtimemenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled                    = true;
	    switch (item.getItemId()) {	    
	    	case android.R.id.home:
	    		finish();
	    		break;
	    	case R.id.changeWaitingTimeScreenSaveMenu:
	    		postData();
	    		break;
	    	case R.id.changeWaitingTimeScreenBackMenu:
	    		finish();
	    		break;
	        
	    	default:
	    		// Items not matched here fall through to the superclass, and its result is
	    		// returned.
	    		handled = super.onOptionsItemSelected(item);
	    }
	    return handled;
	}
	
	/**
	 * Validates the input and launches the thread for posting  
	 */
	private void postData() {
		EditText et                             = (EditText) findViewById(R.id.createReturnOrderScreenPcsText);
		String pcs								= et.getText().toString();
		// A blank field stops here with a prompt and moves focus back to it, so no thread is
		// started.
		if (pcs == null || pcs.trim().length() == 0){
			DriverCompleteUtility.showError("Enter the Pcs", this);
			et.requestFocus();
			return;			
		}
		
		try {
			// Pcs must parse as a whole number after trimming: " 12 " gives 12, while "12.5" or
			// "abc" throws NumberFormatException and shows the same prompt as an empty field.
			this.pcs							= Integer.parseInt(pcs.trim());
		}
		catch (NumberFormatException e) {
			DriverCompleteUtility.showError("Enter the Pcs", this);
			et.requestFocus();
			return;
		}
		
		et										= (EditText) findViewById(R.id.createReturnOrderScreenWeightText);
		String weight							= et.getText().toString();
		if (weight == null || weight.trim().length() == 0){
			DriverCompleteUtility.showError("Enter the weight", this);
			et.requestFocus();
			return;			
		}
		
		// Weight is only checked for being non-blank and is trimmed, not parsed, so " 3.5 " is
		// stored as "3.5" and any other text is sent exactly as typed.
		this.weight								= weight.trim();
		
		// showDialog calls onCreateDialog before returning, so progressDialog is already set when
		// the first handler message arrives.
		showDialog(PROGRESS_DIALOG);
		// pcs and weight are assigned before start(), so the worker thread sees the entered values.
		// The request runs off the UI thread and reports back only through handler.
		Thread thread                           = new Thread(this);
		thread.start();		
	}

	/**
	 * Thread which dispatches the create return order request to the server 
	 */
	public void run() {
		// is and conn are declared outside the try so the finally block can release them if an
		// exception interrupts the read; the success path nulls each after closing so it is not
		// closed twice.
		InputStream is                              = null;			
		HttpURLConnection conn                      = null;
		String returnOrderURL                          = null;
				
		try {
			PreferenceSerializer pref                   = new PreferenceSerializer(this);
			DriverCompletePreferences prefs             = pref.getApplicationPreferences();
			// A missing preferences object or a blank service URL is reported through message -1,
			// which cancels the dialog and shows the text, and nothing is queued for resending.
			if (prefs == null) {
				Message msg                         = new Message();
				msg.what                            = -1;
				msg.obj                             = new Exception("Unable to fetch application preferences");
				this.handler.sendMessage(msg);
				return;
			}
			
			String webServiceURL                            = prefs.getWebServiceURL();
			if (webServiceURL == null || webServiceURL.trim().length() == 0) {
				Message msg                         = new Message();
				msg.what                            = -1;
				msg.obj                             = new Exception("Unable to fetch web service url");
				this.handler.sendMessage(msg);
				return;				
			}
			
			Intent intent									= getIntent();
			// The orders value comes from the starting intent under the com.pelvenia.mitgun.orders
			// key and is sent as ordernum.
			String orders									= intent.getStringExtra("com.pelvenia.mitgun.orders");
			
			// Constructing the url
			returnOrderURL                                 = new StringBuilder(webServiceURL)
																.append("?command=createreturnorder")
	                                                            .append("&drivernum=")
	                                                            	.append(URLEncoder.encode(DriverCompleteSession.getUserLoginCredentials(this).getDriverNo(), "UTF-8"))
	                                                            .append("&ordernum=")
	                                                            	.append(URLEncoder.encode(orders, "UTF-8"))
	                                                            .append("&pcs=" )
	                                                            	.append(URLEncoder.encode(Integer.toString(this.pcs), "UTF-8"))
	                                                            .append("&weight=" )
	                                                            	.append(URLEncoder.encode(this.weight, "UTF-8"))
	                                                            .toString();
			
			// Each query value is URL-encoded as UTF-8. With pcs 12 and weight "3.5" the query
			// ends "&pcs=12&weight=3.5", and a space inside a value would be sent as "+".
			URL url                                     = new URL(returnOrderURL);
			conn										= (HttpURLConnection)url.openConnection();																
			conn.setRequestProperty("IF-Modified-Since", 
									"05april 2005 15:17:19 GMT") ;
			conn.setRequestProperty("User-Agent",
									"Profile/MIDP-1.0 Configuration/CLDC-1.0") ;	
			conn.setRequestProperty("Content-Type", 
					   				"application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Language", 
					   "en-CA");
			
			conn.setRequestProperty("Accept", 
									"text/xml");
			// Connecting and reading each time out after 20000 ms. A timeout surfaces as an
			// IOException and takes the resend branch below.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			
			Log.d("CreateReturnOrder", new StringBuilder("Opening url: ").append(returnOrderURL).toString());
			// getResponseCode sends the request. Any status other than 200, other 2xx codes
			// included, is turned into an IOException, so the request is queued for resending.
			int rc 										= conn.getResponseCode();
			if (rc != 200) {
				throw new IOException(new StringBuilder("HTTP Communication Error, CreateReturnOrderActivity.run: ")
											.append(rc).toString());
			}
			
			// Changes the dialog text before the body is read.
			Message msg                                 = new Message();
			msg.what                                    = PROGRESS_MESSAGE;
			msg.obj                                     = "Receiving data from server";
			this.handler.sendMessage(msg);
			
			ByteArrayOutputStream bos                   = new ByteArrayOutputStream();
			byte[] buffer                               = new byte[1024];
			
			is                                          = conn.getInputStream();
			// Reads the body in 1024-byte chunks into bos until read returns -1, so the whole
			// reply is in memory before parsing.
			while (true) {
				int nBytes                              = is.read(buffer);
				if (nBytes == -1) {
					break;
				}
				bos.write(buffer, 0, nBytes);
			}
			
			is.close();
			is                                          = null; 
					
			conn.disconnect();
			conn                                        = null;
			
			byte[] response                             = bos.toByteArray();
			bos.close();
			
			Log.d("CreateReturnOrder", new String(response));			
								
			// Parsing runs on this worker thread, so the two-second pause inside parseResponse
			// does not block the UI.
			this.parseResponse(response, returnOrderURL);
		}
		catch (UnsupportedEncodingException encodingEx) {
			// Encoding and malformed URL failures are shown as errors and are not queued for
			// resending.
			Message msg                                 = new Message();
			msg.what                                    = -1;
			msg.obj                                     = encodingEx;
			this.handler.sendMessage(msg);	
		}
		catch (MalformedURLException e) {
			Message msg                                 = new Message();
			msg.what                                    = -1;
			msg.obj                                     = e;
			this.handler.sendMessage(msg);	
		}		
		catch (IOException e) {
			// Any I/O failure, including timeouts and non-200 replies, saves the URL as a failed
			// dispatch for resending. Message 2320 then closes the screen instead of showing an
			// error.
			FailedDispatchHandler.FailedDispatch dispatch = new FailedDispatchHandler.FailedDispatch(returnOrderURL, null, "createReturnOrder", this.handler);											
			FailedDispatchHandler fdHandler  			= new FailedDispatchHandler(this);
			fdHandler.serialize(dispatch);
			
			Message msg                                 = new Message();
			msg.what                                    = 2320;
			msg.obj                                     = e;
			this.handler.sendMessage(msg);	
		}
		finally {
			// Releases whatever the try left open; exceptions raised while closing are ignored.
			try {
				if (is != null) {
					is.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			catch (IOException ex) {}
		}		
	}

	/**
	 * Examines the messages generated from other threads
	 */
	public boolean handleMessage(Message msg) {
		int type                                = msg.what;
		Object obj                              = msg.obj;
		
		// Code -1 cancels the dialog and shows the exception's message, or its toString when that
		// message is blank. PROGRESS_MESSAGE replaces the dialog text with obj, and 2320 dismisses
		// the dialog and finishes. Other codes are ignored, and true is returned for every
		// message.
		switch (type) {
			case -1: 
				Throwable err                   = (Throwable)obj;
				String errMessage               = err.getMessage();
				if (errMessage == null || errMessage.trim().length() == 0){
					errMessage                  = err.toString();
				}
				progressDialog.cancel();
				DriverCompleteUtility.showError(errMessage, this);
				break;	
       			
			case PROGRESS_MESSAGE :
				progressDialog.setMessage(obj.toString());
				break;	
				
			// Request finished or queued for retry
			case 2320:
				progressDialog.dismiss();
				finish();
				break;				
		}
		return true;
	}
	
	/**
	 * Parses the response returned by the server
	 * @param responseBytes
	 * @param returnOrderURL
	 */
	public void parseResponse(byte [] responseBytes, String returnOrderURL) {
		// Expects an XML reply whose first response element carries a description attribute. For
		// description="OK" it shows "Return Order Created", keeps that text on screen for two
		// seconds, and then sends 2320 to close the screen.
		ByteArrayInputStream bis                    = new ByteArrayInputStream(responseBytes);
		
		try {
			DocumentBuilderFactory factory              = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations where the parser supports it
			try {
				// A parser that lacks this feature throws here; the exception is ignored and
				// parsing continues without it.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException unsupported) {}
			DocumentBuilder builder                     = factory.newDocumentBuilder();
			Document doc                                = builder.parse(bis);
			
			bis.close();
			bis                                         = null;
			
			NodeList responseNodeList                   = doc.getElementsByTagName("response");
			// A missing response element, or a missing or blank description, each throw
			// IOException and so follow the resend path in the catch below.
			if (responseNodeList == null || responseNodeList.getLength() == 0) {
				throw new IOException("responseNodeList is null or zero length");
			}
			
			Node responseNode                           = responseNodeList.item(0);
			if (responseNode == null) {
				throw new IOException("responseNode is null");
			}
			
			Node descriptionNode                        =  responseNode.getAttributes().getNamedItem("description");
			if (descriptionNode == null) {
				throw new IOException("descriptionNode is null");
			}
			
			String description                          = descriptionNode.getNodeValue();
			if (description == null || description.trim().length() == 0) {
				throw new IOException(new StringBuilder("description is ").append(description).toString());
			}
			
			description                                 = description.trim();
			
			// A description of FAILED in any letter case after trimming, " failed " included, is
			// treated as a rights refusal rather than a transport problem.
			if (description.equalsIgnoreCase("FAILED")) {
				throw new IOException("No rights\nYou dont have sufficient rights to create a return order");
			}	
			
			Message msg                                 = new Message();
			msg.what                                    = PROGRESS_MESSAGE;
			msg.obj                                     = "Return Order Created";
			this.handler.sendMessage(msg);	
			
			Thread.sleep(2000);
			msg						                    = new Message();
			msg.what                                    = 2320;
			this.handler.sendMessage(msg);		
		}
		catch (ParserConfigurationException pEx) {
			// Malformed XML or a parser setup failure is shown as an error, and no resend is
			// queued.
			Message msg                                 = new Message();
			msg.what                                    = -1;
			msg.obj                                     = pEx;
			this.handler.sendMessage(msg);	
		}
		catch (SAXException saxEx) {
			Message msg                                 = new Message();
			msg.what                                    = -1;
			msg.obj                                     = saxEx;
			this.handler.sendMessage(msg);	
		}
		catch (IOException e) {
			Message msg                                 = new Message();
			
			String m									= e.getMessage();
			// The refusal is recognised only by its exact message text, so the two strings must
			// stay identical. It becomes message -1, which shows the error and leaves the screen
			// open. Every other IOException is saved for resending and closes the screen with
			// 2320.
			if ( !m.equalsIgnoreCase("No rights\nYou dont have sufficient rights to create a return order")) {
				FailedDispatchHandler.FailedDispatch dispatch = new FailedDispatchHandler.FailedDispatch(returnOrderURL, null, "createReturnOrder", this.handler);											
				FailedDispatchHandler fdHandler  			= new FailedDispatchHandler(this);
				fdHandler.serialize(dispatch);
				msg.what 								    = 2320;
			}
			else {
				msg.what 								    = -1;
			}
			
			msg.obj										= e;
			
			this.handler.sendMessage(msg);	
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		finally {
			// bis is nulled after the normal close, so this closes it only when parsing threw
			// first.
			if (bis != null) {
				try {
					bis.close();
				}
				catch (IOException e) {}
			}
		}	
	}
}
