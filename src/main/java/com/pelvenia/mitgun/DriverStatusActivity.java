/*
 * Shows a driver's current status from a web service and lets the driver send a new status and
 * location back. Each time the activity resumes, getCurrentDriverStatus shows a progress dialog
 * and runs run() on a worker thread. That thread makes a GET request, reads the code attribute of
 * the first response element, and posts it as message 2320 to a Handler bound to the UI thread,
 * where handleMessage checks the matching radio button. Saving, from the button or the menu, goes
 * through setDriverStatus, which validates the form and stores newStatus and driverLocation. The
 * nested SetDriverStatus then sends the change on its own thread and finishes the activity when
 * the server returns code 0. Both flows share progressDialog and the message codes -1 for errors,
 * 100 for progress and 2320 for results.
 */
package com.pelvenia.mitgun;

import android.app.ActionBar;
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
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteSession;
import com.pelvenia.mitgun.util.DriverCompleteUtility;
import com.pelvenia.mitgun.util.PreferenceSerializer;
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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * DriverStatus 
 * Shows the current driver status
 * and lets the driver change it
 *
 */

public class DriverStatusActivity extends Activity implements Runnable, Handler.Callback, View.OnClickListener {
	
	/**
	 * Dialog id passed to showDialog; onCreateDialog builds the spinner only for this id and
	 * returns null for any other.
	 */
	private static final int PROGRESS_DIALOG=0;
	
	/**
	 * Set in onCreateDialog and used by both handlers to update, dismiss or cancel the spinner.
	 * showDialog runs before each worker thread starts, so the field is set before any message can
	 * arrive.
	 */
	private ProgressDialog progressDialog=null;
	
	/**
	 * Value of msg.what for progress text, posted twice by each worker after an HTTP 200.
	 */
	private static final int PROGRESS_MESSAGE=100;
	
	/**
	 * Created in onCreate on the main thread, so messages posted from the worker thread run
	 * handleMessage on the UI thread.
	 */
	private Handler handler=null;
	
	/**
	 * Location text as typed, untrimmed; written by setDriverStatus before the SetDriverStatus
	 * thread reads it through act.driverLocation.
	 */
	private String driverLocation=null;
	
	/**
	 * Index of the chosen option plus one, 1 to 5; 0 until setDriverStatus finds a checked option.
	 */
	private int newStatus=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.driverstatus);
        try {
	        // If getActionBar returns null, the resulting exception also lands in the empty catch,
	        // which skips the menu-key change as well.
	        ActionBar actionBar = getActionBar();
	        actionBar.setDisplayHomeAsUpEnabled(true);
	        ViewConfiguration config = ViewConfiguration.get(this);    
	        // Clearing this private flag makes the options menu show as the action bar overflow
	        // even on devices with a hardware menu key. If the field is missing, the exception
	        // lands in the empty catch below.
	        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	        if(menuKeyField != null) {
	        	menuKeyField.setAccessible(true);
	            menuKeyField.setBoolean(config, false);
	        }
        } catch (Exception e) { }
        // Must exist before onResume starts the fetch thread, because that thread posts straight
        // to it.
        handler = new Handler(this);
        Button driverStatusScreenSaveButton = (Button) this.findViewById(R.id.driverStatusScreenSaveButton);
        driverStatusScreenSaveButton.setOnClickListener(this);
        // One size in dip applied to every label, option, field and button below; with a stored
        // size of 18, each view gets 18dip text.
        int fontSize = (new PreferenceSerializer(this)).getApplicationPreferences().getFontSize();
        TextView driverStatusScreenTopLabel = (TextView) this.findViewById(R.id.driverStatusScreenTopLabel);
        driverStatusScreenTopLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        RadioButton driverStatusScreenOffOption = (RadioButton) this.findViewById(R.id.driverStatusScreenOffOption);
        driverStatusScreenOffOption.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        RadioButton driverStatusScreenWorkingOption = (RadioButton) this.findViewById(R.id.driverStatusScreenWorkingOption);
        driverStatusScreenWorkingOption.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        RadioButton driverStatusScreenStandByOption = (RadioButton) this.findViewById(R.id.driverStatusScreenStandByOption);
        driverStatusScreenStandByOption.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        RadioButton driverStatusScreenLunchOption = (RadioButton) this.findViewById(R.id.driverStatusScreenLunchOption);
        driverStatusScreenLunchOption.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        RadioButton driverStatusScreenBrokenDownOption = (RadioButton) this.findViewById(R.id.driverStatusScreenBrokenDownOption);
        driverStatusScreenBrokenDownOption.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        TextView driverStatusScreenCurrentLocationLabel = (TextView) this.findViewById(R.id.driverStatusScreenCurrentLocationLabel);
        driverStatusScreenCurrentLocationLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        EditText driverStatusScreenLocationField = (EditText) this.findViewById(R.id.driverStatusScreenLocationField);
        driverStatusScreenLocationField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        driverStatusScreenSaveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
	}
	
	@Override
	protected void onResume() {
		// Refetches on every resume, so the checked option reflects the server each time the
		// screen comes back to the foreground.
		super.onResume();
		this.getCurrentDriverStatus();
	}
	
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog=null;
		
		if(id!=PROGRESS_DIALOG){
			return dialog;
		}	
		if(progressDialog!=null){
			progressDialog=null;
		}
		// Not cancelable, so the user cannot dismiss the spinner while a worker thread is still
		// posting to it.
		dialog=new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage("Fetching driver status, please wait...");
		progressDialog=dialog;
		return dialog;
	}	

	public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	android.view.MenuInflater inflater=this.getMenuInflater();
    	inflater.inflate(R.menu.driverstatusmenu,menu);
    	return true;
    }  

    /**
     * Home and the back item both just finish; the change-status item takes the same path as the
     * save button.
     */
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
    	boolean handled=true;
    	switch (item.getItemId()) {
    	case android.R.id.home:
			this.finish();
			break;
    	case R.id.driverStatusScreenChangeStatusMenu:
    		this.setDriverStatus();
			break;

		case R.id.driverStatusScreenBackMenu:
			this.finish();
			break;

		default:
			handled=super.onOptionsItemSelected(item);    		
			break;
    	}	    	
    	return handled;
    }
    
    private void getCurrentDriverStatus(){
    	// The dialog is shown before the thread starts so progressDialog is non-null when the
    	// first message is handled.
    	this.showDialog(PROGRESS_DIALOG);
    	Thread thread=new Thread(this);
    	thread.start();
    }
    
    @Override
	public void run() {
    	HttpURLConnection conn=null;
    	InputStream is=null;
    	try{
    		PreferenceSerializer ps=new PreferenceSerializer(this);
    		DriverCompletePreferences prefs=ps.getApplicationPreferences();
    		if(prefs==null){
    			Message msg=new Message();
    			msg.what=-1;
    			msg.obj=new Exception("Unable to fetch application preferences");
    			handler.sendMessage(msg);
    			return;	
    		}
    		String webServiceURL=prefs.getWebServiceURL();
    		if(webServiceURL==null||webServiceURL.trim().length()==0){
    			Message msg=new Message();
    			msg.what=-1;
    			msg.obj=new Exception("Unable to fetch web service url");
    			handler.sendMessage(msg);
    			return;	
    		}
    		UserLoginCredentials ulc=DriverCompleteSession.getUserLoginCredentials(this);
    		String driverNo=ulc.getDriverNo();
    		
    		
    		// With driver number "A 7", the query becomes
    		// <base>?command=getdriverstatus&drivernum=A+7, since URLEncoder turns the space into
    		// +.
    		StringBuilder sb = new StringBuilder(webServiceURL);
    		sb.append("?command=").append("getdriverstatus");
    		sb.append("&drivernum=").append(URLEncoder.encode(driverNo, "UTF-8"));
    		String driverStatusURL=sb.toString();

    		URL url = new URL(driverStatusURL);
    		conn = (HttpURLConnection)url.openConnection();
    		
    		conn.setRequestProperty("IF-Modified-Since", "05april 2005 15:17:19 GMT");
    		conn.setRequestProperty("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
    		conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
    		conn.setRequestProperty("Content-Language", "en-CA"); 
    		conn.setRequestProperty("Accept","text/xml"); 
    		// Twenty seconds each for connecting and for reading; a timeout arrives as an
    		// IOException and is shown as an error.
    		conn.setConnectTimeout(20*1000);
    		conn.setReadTimeout(20*1000);
    		
    		Log.d("DriverStatusActivity", "Opening url: "+driverStatusURL);
    		        		
    		int rc=conn.getResponseCode();
    		// Any code other than 200 becomes an IOException caught below, so the user sees the
    		// numeric code in the error text.
    		if(rc!=HttpURLConnection.HTTP_OK){
    			throw new IOException("HTTP Communication Error, DriverStatusActivity: "+rc);
    		}
    		// Both progress messages are queued in order; the dialog ends up showing the second
    		// text.
    		Message msg=new Message();
			msg.what=PROGRESS_MESSAGE;
			msg.obj="Connected to server";
			handler.sendMessage(msg);
			msg=new Message();
			msg.what=PROGRESS_MESSAGE;
			msg.obj="Receiving data from server";
			handler.sendMessage(msg);
			
			// The whole body is buffered in memory, read in 1024-byte chunks until read returns
			// -1.
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			
			byte[] b=new byte[1024];
			int l=0;
			is=conn.getInputStream();  

			while((l=is.read(b))!=-1){
				out.write(b, 0, l);
			}
			is.close();
			// Nulling after closing keeps the finally block from closing or disconnecting a second
			// time.
			is=null;
			conn.disconnect();
			conn=null;
			
			byte[] responseBytes = out.toByteArray();
			out.close();
			// This string, in the platform default charset, is only logged; the parser gets the
			// raw bytes.
			String response=new String(responseBytes);
			Log.d("DriverStatusActivity", response);
			// Parsing stays on this worker thread, and parseResponse posts the result or error
			// itself.
			parseResponse(responseBytes);
    	} catch(UnsupportedEncodingException uee){
    		Message msg=new Message();
			msg.what=-1;
			msg.obj=uee;
			handler.sendMessage(msg);
    	}catch(MalformedURLException mue){
    		Message msg=new Message();
			msg.what=-1;
			msg.obj=mue;
			handler.sendMessage(msg);
    	}catch(IOException e){
    		Message msg=new Message();
			msg.what=-1;
			msg.obj=e;
			handler.sendMessage(msg);	
    	}finally{
    		try{
    			if(is!=null){
    				is.close();
    			}
    			if(conn!=null){
    				conn.disconnect();
    			}
    		}catch(IOException ioe){
    			
    		}
    	}    	
	}

	// message codes: -1 error, 100 progress text, 2320 status received
	@Override
	public boolean handleMessage(Message msg) {
		int code=msg.what;
		Object data=msg.obj;
		switch(code){
		// obj holds the Integer status parsed from the response; the spinner is closed before the
		// option is checked.
		case 2320:
			progressDialog.dismiss();
			Integer status=(Integer)data;
			this.setDriverStatusRadioButtonChecked(status);
			break;

		case PROGRESS_MESSAGE:
			this.progressDialog.setMessage(data.toString());
			break;
		case -1:
			Throwable t=(Throwable)data;
			String message=t.getMessage();
			// A blank exception message falls back to toString, so the error dialog always has
			// some text.
			if(message==null||message.trim().length()==0){
				message=t.toString();
			}
			this.progressDialog.cancel();
			DriverCompleteUtility.showError(message,this);
			break;
		}
		return true;		
	}
	
	// status codes: 1 off, 2 working, 3 stand by, 4 lunch, 5 broken down
	private void setDriverStatusRadioButtonChecked(int status){
		RadioButton driverStatusScreenOffOption = (RadioButton) this.findViewById(R.id.driverStatusScreenOffOption);
        RadioButton driverStatusScreenWorkingOption = (RadioButton) this.findViewById(R.id.driverStatusScreenWorkingOption);
        RadioButton driverStatusScreenStandByOption = (RadioButton) this.findViewById(R.id.driverStatusScreenStandByOption);
        RadioButton driverStatusScreenLunchOption = (RadioButton) this.findViewById(R.id.driverStatusScreenLunchOption);
        RadioButton driverStatusScreenBrokenDownOption = (RadioButton) this.findViewById(R.id.driverStatusScreenBrokenDownOption);
		
        // Each case unchecks the other four options explicitly; a value outside 1 to 5 leaves
        // every option as it was.
        switch(status){
        case 1:
        	driverStatusScreenOffOption.setChecked(true);
        	driverStatusScreenWorkingOption.setChecked(false);
        	driverStatusScreenStandByOption.setChecked(false);
        	driverStatusScreenLunchOption.setChecked(false);
        	driverStatusScreenBrokenDownOption.setChecked(false);
        	break;
        case 2:
        	driverStatusScreenOffOption.setChecked(false);
        	driverStatusScreenWorkingOption.setChecked(true);
        	driverStatusScreenStandByOption.setChecked(false);
        	driverStatusScreenLunchOption.setChecked(false);
        	driverStatusScreenBrokenDownOption.setChecked(false);
        	break;
        case 3:
        	driverStatusScreenOffOption.setChecked(false);
        	driverStatusScreenWorkingOption.setChecked(false);
        	driverStatusScreenStandByOption.setChecked(true);
        	driverStatusScreenLunchOption.setChecked(false);
        	driverStatusScreenBrokenDownOption.setChecked(false);
        	break;
        case 4:
        	driverStatusScreenOffOption.setChecked(false);
        	driverStatusScreenWorkingOption.setChecked(false);
        	driverStatusScreenStandByOption.setChecked(false);
        	driverStatusScreenLunchOption.setChecked(true);
        	driverStatusScreenBrokenDownOption.setChecked(false);
        	break;
        case 5:
        	driverStatusScreenOffOption.setChecked(false);
        	driverStatusScreenWorkingOption.setChecked(false);
        	driverStatusScreenStandByOption.setChecked(false);
        	driverStatusScreenLunchOption.setChecked(false);
        	driverStatusScreenBrokenDownOption.setChecked(true);
        	break;
        }
	}
	
	/**
	 * Reads the code attribute of the first response element anywhere in the document as an int;
	 * for example, a response with code="3" posts 2320 with 3, and the stand-by option is checked.
	 * A missing element or attribute becomes an IOException and non-numeric text a
	 * NumberFormatException, both posted as what=-1.
	 */
	public void parseResponse(byte[] responseBytes){
		ByteArrayInputStream in=new ByteArrayInputStream(responseBytes);
		Message errorMsg=null;
		try{
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        // Entity references stay as reference nodes in the tree instead of being replaced by
	        // their text.
	        dbf.setExpandEntityReferences(false);
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        Document document = db.parse(in);
	        in.close();
	        in=null;
	        NodeList responseNodeList=document.getElementsByTagName("response");
	    		if(responseNodeList==null||responseNodeList.getLength()==0){
			        throw new IOException("responseNodeList is null or zero length");
	        }
	        Node responseNode=responseNodeList.item(0);
	        NamedNodeMap attributes=responseNode.getAttributes();
	        Node codeAttribute=attributes.getNamedItem("code");
	        if(codeAttribute==null){
	        		throw new IOException("codeAttribute is null");
	        }
	        String code=codeAttribute.getNodeValue();
	        int codeValue=Integer.parseInt(code);
	        Message msg=new Message();
			msg.what=2320;
			msg.obj=codeValue;
			handler.sendMessage(msg);
	        
		}catch(ParserConfigurationException e){
			errorMsg=new Message();
			errorMsg.what=-1;
			errorMsg.obj=e;
			handler.sendMessage(errorMsg);
		}catch(SAXException e){
			errorMsg=new Message();
			errorMsg.what=-1;
			errorMsg.obj=e;
			handler.sendMessage(errorMsg);
		}catch(NumberFormatException e){
			errorMsg=new Message();
			errorMsg.what=-1;
			errorMsg.obj=e;
			handler.sendMessage(errorMsg);
		}catch(IOException e){
			errorMsg=new Message();
			errorMsg.what=-1;
			errorMsg.obj=e;
			handler.sendMessage(errorMsg);
		}finally{
			try{
				if(in!=null){
					in.close();
				}
			}catch(IOException e){
				
			}
		}
	}
	
	/**
	 * Static nested class holding the activity explicitly; it reuses the activity's progressDialog
	 * and newStatus and driverLocation fields but has its own handler and message handling.
	 */
	private static class SetDriverStatus implements Runnable, Handler.Callback {

		private DriverStatusActivity act=null;
		
		private Handler handler=null;
		
		private SetDriverStatus(DriverStatusActivity act) {
			this.act=act;
			// The handler binds to the calling thread's looper; setDriverStatus builds this object
			// on the UI thread, so messages arrive there.
			handler=new Handler(this);
		}

		private void setStatus(){
			act.showDialog(PROGRESS_DIALOG);
			// The managed dialog can be reused from an earlier fetch, so its text is reset here
			// instead of keeping onCreateDialog's fetch wording.
			act.progressDialog.setMessage("Updating driver status, please wait...");
			Thread thread=new Thread(this);
			thread.start();
		}
		
		@Override
		public void run() {
			HttpURLConnection conn=null;
	    	InputStream is=null;
	    	try{
	    		PreferenceSerializer ps=new PreferenceSerializer(act);
	    		DriverCompletePreferences prefs=ps.getApplicationPreferences();
	    		// These early returns report missing preferences or a blank URL through this
	    		// class's handler, which cancels the dialog and leaves the activity open.
	    		if(prefs==null){
	    			Message msg=new Message();
	    			msg.what=-1;
	    			msg.obj=new Exception("Unable to fetch application preferences");
	    			handler.sendMessage(msg);
	    			return;	
	    		}
	    		String webServiceURL=prefs.getWebServiceURL();
	    		if(webServiceURL==null||webServiceURL.trim().length()==0){
	    			Message msg=new Message();
	    			msg.what=-1;
	    			msg.obj=new Exception("Unable to fetch web service url");
	    			handler.sendMessage(msg);
	    			return;	
	    		}
	    		UserLoginCredentials ulc=DriverCompleteSession.getUserLoginCredentials(act);
	    		String driverNo=ulc.getDriverNo();
	    		StringBuilder sb = new StringBuilder(webServiceURL);
	    		sb.append("?command=").append("changedriverstatus");
	    		sb.append("&drivernum=").append(URLEncoder.encode(driverNo, "UTF-8"));
	    		sb.append("&status=").append(act.newStatus);
	    		sb.append("&location=").append(URLEncoder.encode(act.driverLocation, "UTF-8"));
	    		
	    		String driverStatusURL=sb.toString();
	    		URL url = new URL(driverStatusURL);
	    		conn = (HttpURLConnection)url.openConnection();
	    		
	    		conn.setRequestProperty("IF-Modified-Since", "05april 2005 15:17:19 GMT");
	    		conn.setRequestProperty("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
	    		conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
	    		conn.setRequestProperty("Content-Language", "en-CA"); 
	    		conn.setRequestProperty("Accept","text/xml"); 
	    		conn.setConnectTimeout(20*1000);
	    		conn.setReadTimeout(20*1000);
	    		Log.d("SetDriverStatus", "Opening url: "+driverStatusURL);	    		        		
	    		int rc=conn.getResponseCode();
	    		// A non-200 code is reported as an error naming this method, which tells it apart
	    		// from a failure during the fetch.
	    		if(rc!=HttpURLConnection.HTTP_OK){
	    			throw new IOException("HTTP Communication Error, DriverStatusActivity.SetDriverStatus.run: "+rc);
	    		}
	    		Message msg=new Message();
				msg.what=PROGRESS_MESSAGE;
				msg.obj="Connected to server";
				handler.sendMessage(msg);
				msg=new Message();
				msg.what=PROGRESS_MESSAGE;
				msg.obj="Receiving data from server";
				handler.sendMessage(msg);
				
				ByteArrayOutputStream out=new ByteArrayOutputStream();
				
				byte[] b=new byte[1024];
				int l=0;
				is=conn.getInputStream();  

				while((l=is.read(b))!=-1){
					out.write(b, 0, l);
				}
				is.close();
				is=null;
				conn.disconnect();
				conn=null;
				
				byte[] responseBytes = out.toByteArray();
				out.close();
				String response=new String(responseBytes);
				Log.d("SetDriverStatus", response);
				// Parsing runs on this worker thread and posts success or failure to this class's
				// handler.
				parseResponse(responseBytes,driverStatusURL);
	    	} catch(UnsupportedEncodingException uee){
	    		Message msg=new Message();
				msg.what=-1;
				msg.obj=uee;
				handler.sendMessage(msg);
	    	}catch(MalformedURLException mue){
	    		Message msg=new Message();
				msg.what=-1;
				msg.obj=mue;
				handler.sendMessage(msg);
	    	}catch(IOException e){
	    		Message msg=new Message();
				msg.what=-1;
				msg.obj=e;
				handler.sendMessage(msg);	
	    	}finally{
	    		try{
	    			if(is!=null){
	    				is.close();
	    			}
	    			if(conn!=null){
	    				conn.disconnect();
	    			}
	    		}catch(IOException ioe){
	    			
	    		}
	    	}    	
		}  

		/**
		 * Only code 0 counts as success and posts 2320 with no obj. For example, code="2" is
		 * posted as the error "Unable to change status at this time", and a missing code attribute
		 * or non-numeric text is posted as an error too.
		 */
		public void parseResponse(byte[] responseBytes,String driverStatusURL){
			ByteArrayInputStream in=new ByteArrayInputStream(responseBytes);
			Message errorMsg=null;
			try{
		        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		        dbf.setExpandEntityReferences(false);
		        DocumentBuilder db = dbf.newDocumentBuilder();
		        Document document = db.parse(in);
		        in.close();
		        in=null;
		        NodeList responseNodeList=document.getElementsByTagName("response");
		        if(responseNodeList==null||responseNodeList.getLength()==0){
			        throw new IOException("responseNodeList is null or zero length");
		        }
		        
		       
		        Node responseNode=responseNodeList.item(0);
		        NamedNodeMap attributes=responseNode.getAttributes();
		        Node codeAttribute=attributes.getNamedItem("code");
		        if(codeAttribute==null){
		        		throw new IOException("codeAttribute is null");
		        }

		        String code=codeAttribute.getNodeValue();
		        int codeValue=Integer.parseInt(code);
		        // any non-zero code means the change was rejected
		        if(codeValue!=0){
			        throw new IOException("Unable to change status at this time");
		        }
		        
		        Message msg=new Message();
				msg.what=2320;
				handler.sendMessage(msg);
			}catch(ParserConfigurationException e){
				errorMsg=new Message();
				errorMsg.what=-1;
				errorMsg.obj=e;
				handler.sendMessage(errorMsg);
			}catch(SAXException e){
				errorMsg=new Message();
				errorMsg.what=-1;
				errorMsg.obj=e;
				handler.sendMessage(errorMsg);
			}catch(NumberFormatException e){
				errorMsg=new Message();
				errorMsg.what=-1;
				errorMsg.obj=e;
				handler.sendMessage(errorMsg);
			}catch(IOException e){
				errorMsg=new Message();
				errorMsg.what=-1;
				errorMsg.obj=e;
				handler.sendMessage(errorMsg);
			}finally{
				try{
					if(in!=null){
						in.close();
					}
				}catch(IOException e){
					
				}
			}
		}

		@Override
		public boolean handleMessage(Message msg) {
			int code=msg.what;
			Object data=msg.obj;
			switch(code){
			case 2320:
				act.progressDialog.dismiss();
				act.finish();
				break;

			case PROGRESS_MESSAGE:
				act.progressDialog.setMessage(data.toString());
				break;
			case -1:
				Throwable t=(Throwable)data;
				String message=t.getMessage();
				if(message==null||message.trim().length()==0){
					message=t.toString();
				}
				act.progressDialog.cancel();
				DriverCompleteUtility.showError(message,act);
				break;
			}
			return true;		
		}
		
	}

	@Override
	public void onClick(View v) {
		// Only the save button is registered in onCreate, so this id check is the only branch.
		if(v.getId()==R.id.driverStatusScreenSaveButton){
			this.setDriverStatus();
		}
		
	}

	/**
	 * Validates on the UI thread before anything is sent. The options are scanned in the order
	 * off, working, stand by, lunch, broken down, and the first checked one gives its index plus
	 * one; lunch at index 3 gives status 4. With none checked, or a blank or whitespace-only
	 * location, an error is shown and no request is made.
	 */
	private void setDriverStatus() {
		
		RadioButton driverStatusScreenOffOption = (RadioButton) this.findViewById(R.id.driverStatusScreenOffOption);
        RadioButton driverStatusScreenWorkingOption = (RadioButton) this.findViewById(R.id.driverStatusScreenWorkingOption);
        RadioButton driverStatusScreenStandByOption = (RadioButton) this.findViewById(R.id.driverStatusScreenStandByOption);
        RadioButton driverStatusScreenLunchOption = (RadioButton) this.findViewById(R.id.driverStatusScreenLunchOption);
        RadioButton driverStatusScreenBrokenDownOption = (RadioButton) this.findViewById(R.id.driverStatusScreenBrokenDownOption);
        
        RadioButton[] allOptions={driverStatusScreenOffOption, driverStatusScreenWorkingOption,driverStatusScreenStandByOption,driverStatusScreenLunchOption,driverStatusScreenBrokenDownOption};
        int status=0;
        for(int i=0;i<allOptions.length;i++){
        	if(allOptions[i].isChecked()){
        		status=i+1;
        		break;
        	}
        }
        
        if(status==0){
        	DriverCompleteUtility.showError("Please select your current status", this);
        	return;
        }
        // newStatus is written before the location check, so a rejected save still leaves it set;
        // only the request below reads it.
        this.newStatus=status;
        EditText driverStatusScreenLocationField = (EditText) this.findViewById(R.id.driverStatusScreenLocationField);
        String location=driverStatusScreenLocationField.getText().toString();
    		if(location==null||location.trim().length()==0){
    			DriverCompleteUtility.showError("Please enter your location", this);
        		driverStatusScreenLocationField.requestFocus();
        		return;
    		}
    		this.driverLocation=location;
    		// A new instance, with its own handler, is made for each save.
    		SetDriverStatus setDriverStatus=new SetDriverStatus(this);
    		setDriverStatus.setStatus();
	}	
}
