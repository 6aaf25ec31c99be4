/*
 * Marks one or more orders as delivered with a typed proof-of-delivery text, then offers to start
 * a return order. The save button or menu item runs markDelivered, which checks the field, stores
 * the text in pods, shows the progress dialog and starts run() on a new thread. run() builds a GET
 * request from the web service URL, driver number, orders and POD, reads the whole reply and hands
 * it to parseResponse. Both post results to handler, so handleMessage runs on the main thread and
 * updates or closes the dialog. Network failures and most parse failures queue the URL through
 * FailedDispatchHandler and are then treated like success.
 */
package com.pelvenia.mitgun;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import com.pelvenia.mitgun.util.OrdersGetPackageCount;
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
 * Screen for entering the proof of delivery for the orders passed in the
 * "com.pelvenia.mitgun.markdeliveredorders" extra. The request runs on a worker thread in run() and
 * reports back through handler. PROGRESS_MESSAGE carries status text, -1 carries an error to show,
 * and 2320 means the order was marked or queued for resending.
 */
public class PODActivity extends Activity implements Runnable, Handler.Callback, View.OnClickListener 
{

	/**
	 * Created in onCreate with this activity as callback, so it is bound to the main thread's
	 * looper; that is what lets run() and parseResponse post to it from the worker thread.
	 */
	private Handler handler = null;

	/**
	 * Dialog id passed to showDialog; onCreateDialog builds the spinner for it.
	 */
	private static final int PROGRESS_DIALOG = 0;

	/**
	 * Set by onCreateDialog and read by markDelivered and handleMessage; it must be non-null
	 * before the worker posts anything.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Message code for status text updates; obj is the text to show in progressDialog.
	 */
	private static final int PROGRESS_MESSAGE = 100;

	/**
	 * POD text copied from the field in markDelivered and read by run() on the worker thread to
	 * fill the pod parameter.
	 */
	private String pods = null;

	/**
	 * Order string from the intent, set in onResume and handed on to CreateReturnOrderActivity.
	 */
	private String orderno = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.pod);

		try
		{
			this.getActionBar().setDisplayHomeAsUpEnabled(true);
			ViewConfiguration config = ViewConfiguration.get(this);
			// Makes ViewConfiguration report no hardware menu key, so the options menu shows as an
			// action bar overflow. Any failure here is swallowed.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

			if(menuKeyField != null)
			{
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}catch(Exception ex)
		{

		}

		handler = new Handler(this);

		PreferenceSerializer pref = new PreferenceSerializer(this);
		DriverCompletePreferences prefs  = pref.getApplicationPreferences();
		// One font size from preferences is applied in dip to the button, both labels and the
		// field.
		int fontSize = prefs.getFontSize();
		
		Button podScreenSaveButton = (Button) this.findViewById(R.id.podScreenSaveButton);
		podScreenSaveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		podScreenSaveButton.setOnClickListener(this);
		
		
		TextView podScreenTopLabel = (TextView) this.findViewById(R.id.podScreenTopLabel);
		podScreenTopLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
	
		EditText podScreenPODField = (EditText) this.findViewById(R.id.podScreenPODField);
		podScreenPODField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		
		TextView podScreenPackageCountLabel = (TextView) this.findViewById(R.id.podScreenPackageCountLabel);
		podScreenPackageCountLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		
	}

	@Override
	protected 	void onResume()
	{
		super.onResume();
		final TextView podScreenPackageCountLabel = (TextView) this.findViewById(R.id.podScreenPackageCountLabel);

		Intent intent = this.getIntent();
		// Read again on every resume so the package count label reflects the orders in the current
		// intent.
		String orders = intent.getStringExtra("com.pelvenia.mitgun.markdeliveredorders");
		this.orderno = orders;

		OrdersGetPackageCount pkgCnt = new OrdersGetPackageCount(this);

		podScreenPackageCountLabel.setText("Package count: " + pkgCnt.getPackageCount(orders));

	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{

		ProgressDialog dialog = null;

		switch (id) 
		{
		case PROGRESS_DIALOG:
			// The old reference is dropped and replaced by the new dialog, so handleMessage acts
			// on the dialog built last.
			if(progressDialog != null)
			{
				progressDialog = null;
			}

			dialog = new ProgressDialog(this);
			// Not cancelable, so the user cannot dismiss it while the worker runs; in this class
			// only handleMessage closes it.
			dialog.setCancelable(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("");

			progressDialog = dialog;
			break;
		}
		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podmenu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;

		switch(item.getItemId())
		{
		// Home and the back menu item both just close the screen without saving.
		case android.R.id.home:
			finish();
			break;
		case R.id.podScreenSaveMenu:
			markDelivered();
			break;
		case R.id.podScreenBackMenu:
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	private void markDelivered()
	{
		
		EditText podScreenPODField = (EditText) this.findViewById(R.id.podScreenPODField);
		String pod = podScreenPODField.getText().toString();
		
		// Whitespace-only input counts as empty: the error is shown, focus returns to the field
		// and no request is made.
		if(pod == null || pod.trim().length() == 0)
		{
			DriverCompleteUtility.showError("Enter the POD for the order", this);
			podScreenPODField.requestFocus();
			return;
		}
		
		this.pods = pod;
		
		// showDialog must come first, because it creates progressDialog through onCreateDialog and
		// the next line dereferences it.
		showDialog(PROGRESS_DIALOG);
		progressDialog.setMessage("Marking as delivered, please wait...");
		Thread thread = new Thread(this);
		thread.start();

	}
	
	/**
	 * Worker body. Early failures (no preferences, blank URL, encoding, malformed URL) post -1 and
	 * only show an error; any IOException while connecting or reading, including a non-200 status,
	 * queues the URL for resending and posts 2320.
	 */
	public void run()
	{

		HttpURLConnection conn = null;
		InputStream is = null;
		Exception exToThrow = null;
		// These flags tell the finally block whether is or conn still need closing; the normal
		// path clears them once it has closed each itself.
		boolean inputstreamcreated = false, connectioncreated = false;
		String url = null; 

		try
		{
			Intent intent = this.getIntent();
			String orders = intent.getStringExtra("com.pelvenia.mitgun.markdeliveredorders");
			PreferenceSerializer pref = new PreferenceSerializer(this);
			DriverCompletePreferences prefs  = pref.getApplicationPreferences();

			if(prefs == null)
			{
				exToThrow = new Exception("Unable to fetch application preferences");
				Message msg = new Message();
				msg.what = -1;
				msg.obj = exToThrow;
				handler.sendMessage(msg);				
				return;
			}

			String webServiceURL = prefs.getWebServiceURL();

			if(webServiceURL == null || webServiceURL.trim().length() == 0)
			{
				exToThrow = new Exception("Unable to fetch web service url");
				Message msg = new Message();
				msg.what = -1;
				msg.obj = exToThrow;
				handler.sendMessage(msg);				
				return;
			}

			// Example: base URL B, driver 7, orders A1 and pod J Smith give
			// B?command=markasdelivered&drivernum=7&ordernum=A1&pod=J+Smith, since URLEncoder
			// turns spaces into plus signs.
			String commandURL =  String.format("%s?command=markasdelivered&drivernum=%s&ordernum=%s&pod=%s", 
					webServiceURL, URLEncoder.encode(DriverCompleteSession.getUserLoginCredentials(this).getDriverNo(), "UTF-8"), 
					URLEncoder.encode(orders, "UTF-8"), URLEncoder.encode(pods, "UTF-8"));


			// url lives outside the try so the IOException handler can queue exactly this request.
			url = commandURL;

			commandURL = null;

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestProperty("IF-Modified-Since","05april 2005 15:17:19 GMT");
			conn.setRequestProperty("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
			conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Language", "en-CA");
			conn.setRequestProperty("Accept", "text/xml"); 
			// Twenty-second limits for connect and read; hitting either raises an IOException,
			// which leads to queueing.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);

			connectioncreated = true;
			
			Log.d("PODActivity", "Opening url: " + url);

			int rc = conn.getResponseCode();

			// A non-200 status is thrown as IOException so it takes the same queue-and-continue
			// path as a network failure.
			if(rc != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP Communication Error, PODActivity.run: " + rc);					
			}

			Message msg = new Message();
			msg.obj = "Receiving data from server";
			msg.what = PROGRESS_MESSAGE;
			handler.sendMessage(msg);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int read = -1;
			byte[] buffer = new byte[1024];

			is = conn.getInputStream();
			
			inputstreamcreated = true;
			
			// Copies the body in 1024-byte chunks until read returns -1 at end of stream.
			while(true)
			{				

				read = is.read(buffer);

				if(read == -1)
				{
					break;
				}
				out.write(buffer, 0, read);
			}

			is.close();
			
			inputstreamcreated = false;
			
			is = null;

			conn.disconnect();
			connectioncreated = false;
			conn = null;

			byte[] bytes = out.toByteArray();
			out.close();

			Log.d("PODActivity", new String(bytes));

			// Parsing also runs on this worker thread and reports only through handler.
			this.parseResponse(bytes, url);

		}catch(UnsupportedEncodingException uee)
		{
			Message msg = new Message();
			msg.what = -1;
			msg.obj = uee;
			handler.sendMessage(msg);			
		}catch(MalformedURLException e)
		{
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			handler.sendMessage(msg);			
		}catch(IOException e)
		{
			// Keep the request so it can be sent again later
			String dataToPost = null;
			// dataToPost stays null because the whole request is carried in the URL.
			FailedDispatchHandler.FailedDispatch  failedDispatch = new FailedDispatchHandler.FailedDispatch(url, dataToPost, "MARK_AS_DELIVERED", handler);
			FailedDispatchHandler fdHandler = new FailedDispatchHandler(this);
			fdHandler.serialize(failedDispatch);

			// 2320 here means queued, yet handleMessage treats it like a confirmed delivery and
			// goes on to the return order prompt.
			Message msg = new Message();
			msg.what = 2320;
			msg.obj = e;
			handler.sendMessage(msg);					
		}finally
		{	
			// Closes only what the normal path left open; close errors are ignored.
			try
			{
				if(inputstreamcreated)
				{
					if(is != null)
					{
						is.close();
						is = null;
					}
				}

				if(connectioncreated)
				{
					if(conn != null)
					{
						conn.disconnect();
						conn = null;
					}
				}
			}catch (IOException ie) 
			{

			}
		}      

	}
	
	/**
	 * Runs on the main thread for each message from run() and parseResponse. For -1 it cancels the
	 * dialog and shows the message, falling back to toString() when the message is blank, so an
	 * exception without a message shows its class name. Other codes are ignored and every message
	 * is reported as handled.
	 */
	public boolean 	handleMessage(Message msg)
	{

		int what = msg.what;
		Object obj = msg.obj;

		switch(what)
		{
		case PROGRESS_MESSAGE:
			progressDialog.setMessage(obj.toString());
			break;			

		case -1:

			Throwable e =  (Throwable) obj;
			String errMessage = e.getMessage();

			if(errMessage == null || errMessage.trim().length() == 0)
			{
				errMessage = e.toString();
			}

			progressDialog.cancel();

			DriverCompleteUtility.showError(errMessage, this);					
			break;
			
		// Reached both on server success and on a queued failure; the dialog is dismissed and the
		// user is asked about a return order.
		case 2320:
			progressDialog.dismiss();			
			createReturnOrder() ;

			break;
	
		}

		return true;
	}
	
	 /**
	  * Yes opens the return order screen and No just closes this one; either way this activity
	  * finishes.
	  */
	 private void createReturnOrder()
	    {
	    	
				DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener()
				{
		        	
		        	public void onClick(DialogInterface dialog, int which) 
		        	{	
		        		createReturnOrder2();
		        	}
		        	
		        };
		        
		        DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener()
				{
		        	
		        	public void onClick(DialogInterface dialog, int which) 
		        	{	
		        		finishit();
		        	}
		        	
		        };
				
		        DriverCompleteUtility.confirm("Create Return Order?", "Confirmation", this, yesListener, noListener);

	    }
	    
	    
	    public void createReturnOrder2()
	    {
	    	Intent cro_Intent = new Intent(this, CreateReturnOrderActivity.class);
			// The same order string is passed on under a different extra key.
			cro_Intent.putExtra("com.pelvenia.mitgun.orders", orderno);
			this.startActivity(cro_Intent);
			// Finishing after startActivity removes this screen from the back stack.
			finish();
	    }
	    
	    public void finishit()
	    {
	    	finish();
	    }

	    public void onClick(View v)
	    {

	    	int id = v.getId();

	    	switch(id)
	    	{
	    	case R.id.podScreenSaveButton:
	    		markDelivered();
	    		break;
	    	}

	    }
	    
	    /**
	     * Expects XML whose first response element has a numeric code attribute. Code 0 with a
	     * non-blank return attribute other than FAILED posts 2320. FAILED and any nonzero code are
	     * shown as errors; structural gaps thrown as IOException are queued and posted as 2320,
	     * while SAXException and NumberFormatException only show an error.
	     */
	    public void parseResponse(byte[] bytes, String url)
		{
			ByteArrayInputStream in = new ByteArrayInputStream(bytes);
			boolean compliant = false;

			try 
			{

				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(in);

				in.close();
				in = null;

				// getElementsByTagName searches the whole document, so response need not be the
				// root; only the first match is read.
				NodeList responseNodeList = doc.getElementsByTagName("response");

				if(responseNodeList == null || responseNodeList.getLength() == 0)
				{
					throw new IOException("responseNodeList is null or zero length");
				}

				Node responseNode = responseNodeList.item(0);

				if(responseNode == null)
				{
					throw new IOException("responseNode is null");
				}

				Node responseCodeNode = responseNode.getAttributes().getNamedItem("code");
				if(responseCodeNode == null)
				{
					// A missing code is thrown as SAXException, so it is shown as an error rather
					// than queued.
					throw new SAXException("responseCodeNode is null");
				}
				// A non-numeric code such as abc throws NumberFormatException and is shown as an
				// error.
				int responsecode = Integer.parseInt(responseCodeNode.getNodeValue());
				if(responsecode == 0)
				{
					Node returnNode = responseNode.getAttributes().getNamedItem("return");

					if(returnNode == null)
					{
						throw new IOException("returnNode is null");
					}

					String returnValue = returnNode.getNodeValue();

					if(returnValue == null || returnValue.trim().length() == 0)
					{
						throw new IOException("returnValue is " + returnValue);
					}

					// Only the exact value FAILED is refused; its fixed message is what the
					// IOException handler checks to show an error instead of queueing.
					if(returnValue.equals("FAILED"))
					{
						throw new IOException("Unable to commit changes. Order may be open by others. Please try again");
					}
					
					Message msg = new Message();
					msg.what = 2320;			
					handler.sendMessage(msg);
					   
				    

				}else
				{
					// A nonzero code is the server's refusal: its description is shown, nothing is queued.
					Node descriptionNode = responseNode.getAttributes().getNamedItem("description");
					Message msg = new Message();
					msg.what = -1;
					msg.obj = new Exception(descriptionNode == null ? "responsecode is " + responsecode : descriptionNode.getNodeValue());
					handler.sendMessage(msg);
				}
				// Set only when no exception escaped, so finally closes the stream only on failure
				// paths.
				compliant = true;
			}catch(ParserConfigurationException e)
			{
				Message msg = new Message();
				msg.what = -1;
				msg.obj = e;
				handler.sendMessage(msg);

			}catch (SAXException e) 
			{
				Message msg = new Message();
				msg.what = -1;
				msg.obj = e;
				handler.sendMessage(msg);

			}catch(NumberFormatException e)
			{
				Message msg = new Message();
				msg.what = -1;
				msg.obj = e;
				handler.sendMessage(msg);

			}catch(IOException e)
			{
				Message msg = new Message();
				String m = e.getMessage();

				// This text must match the message thrown for FAILED above; any other IOException
				// here, such as a missing response or return attribute, is queued for resending.
				if(m.equalsIgnoreCase("Unable to commit changes. Order may be open by others. Please try again"))
				{
					msg.what = -1;
				}else
				{
					FailedDispatchHandler.FailedDispatch  failedDispatch = new FailedDispatchHandler.FailedDispatch(url, null, "MARK_AS_DELIVERED", handler);
					FailedDispatchHandler fdHandler = new FailedDispatchHandler(this);
					fdHandler.serialize(failedDispatch);
					msg.what = 2320;
				}

				msg.obj = e;
				handler.sendMessage(msg);

			}finally
			{
				if(!compliant)
				{
					if(in != null)
					{
						try 
						{
							in.close();
						} catch(IOException e)
						{

						}	
						in = null;
					}
				}
			}
		}

}
