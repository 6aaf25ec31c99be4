/*
 * Lets the driver enter pickup and delivery waiting times for the orders passed in the launching
 * intent, then sends them to the configured web service. postData validates both fields, stores
 * them in fields, shows a spinner and starts a worker thread running run. run builds the GET URL,
 * reads the reply and hands it to parseResponse. Both report back only through handler messages,
 * which handleMessage processes on the main thread: -1 shows an error, PROGRESS_MESSAGE updates
 * the spinner text, and 2320 closes the screen. Requests that fail in transit or return an
 * unexpected reply are saved through FailedDispatchHandler under "CHANGE_WAIT_TIME".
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
 * Serves as its own Runnable for the worker thread, its own Handler.Callback for results, and its
 * own click listener for the save button.
 */
public class ChangeWaitingTimeActivity extends Activity implements Runnable,
		Handler.Callback, View.OnClickListener {

	/**
	 * Built in onCreate on the main thread, so messages sent from the worker thread are handled on
	 * the main thread, where touching the dialog and views is allowed.
	 */
	private Handler handler = null;

	/**
	 * Id passed to showDialog; onCreateDialog builds a dialog only for this id.
	 */
	private static int PROGRESS_DIALOG = 0;

	/**
	 * Message code whose obj is a status String for the spinner; the other codes are -1, whose obj
	 * is a Throwable, and 2320, which closes the screen.
	 */
	private final int PROGRESS_MESSAGE = 100;

	/**
	 * Set in onCreateDialog; handleMessage uses it without a null check, which holds because
	 * postData shows the dialog before starting the worker thread.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Trimmed, non-blank text written by postData before the worker thread starts and read by run
	 * to build the URL; deliveryTime below follows the same rule.
	 */
	private String pickupTime = null;

	private String deliveryTime = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changewaitingtime);
		try {
			getActionBar().setDisplayHomeAsUpEnabled(true);

			// Hiding the hardware menu key flag makes the overflow menu appear in the action bar.
			ViewConfiguration config = ViewConfiguration.get(this);
			// If the field does not exist, getDeclaredField throws, the catch below swallows it,
			// and the menu keeps its default behaviour.
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			// Ignore
		}
		handler = new Handler(this);
		Button changeWaitingTimeScreenSaveButton = (Button) findViewById(R.id.changeWaitingTimeScreenSaveButton);
		changeWaitingTimeScreenSaveButton.setOnClickListener(this);
		// The stored font size is applied in dip to every label, input field and the save button.
		PreferenceSerializer pref = new PreferenceSerializer(this);
		DriverCompletePreferences prefs = pref.getApplicationPreferences();
		final int fontSize = prefs.getFontSize();

		TextView changeWaitingTimeScreenTopLabel = (TextView) findViewById(R.id.changeWaitingTimeScreenTopLabel);
		changeWaitingTimeScreenTopLabel.setTextSize(
				TypedValue.COMPLEX_UNIT_DIP, fontSize);
		TextView changeWaitingTimeScreenLabel2 = (TextView) findViewById(R.id.changeWaitingTimeScreenLabel2);
		changeWaitingTimeScreenLabel2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				fontSize);
		EditText changeWaitingTimeScreenPickupField = (EditText) findViewById(R.id.changeWaitingTimeScreenPickupField);
		changeWaitingTimeScreenPickupField.setTextSize(
				TypedValue.COMPLEX_UNIT_DIP, fontSize);
		TextView changeWaitingTimeScreenLabel3 = (TextView) findViewById(R.id.changeWaitingTimeScreenLabel3);
		changeWaitingTimeScreenLabel3.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				fontSize);
		EditText changeWaitingTimeScreenDeliveryField = (EditText) findViewById(R.id.changeWaitingTimeScreenDeliveryField);
		changeWaitingTimeScreenDeliveryField.setTextSize(
				TypedValue.COMPLEX_UNIT_DIP, fontSize);
		changeWaitingTimeScreenSaveButton.setTextSize(
				TypedValue.COMPLEX_UNIT_DIP, fontSize);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.changewaitingtimemenu, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnSelected = true;
        switch (item.getItemId()) {
        // Up and the Back menu item both close without saving; the Save menu item goes through the
        // same validation as the button.
        case android.R.id.home: {
            finish();
            break;
        }
        case R.id.changeWaitingTimeScreenBackMenu: {
            finish();
            break;
        }
        case R.id.changeWaitingTimeScreenSaveMenu: {
            postData();
            break;
        }
        default:
            returnSelected = super.onOptionsItemSelected(item);
            break;
        }
        return returnSelected;
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;
		// Non-cancelable, so the user cannot leave the spinner while a request is pending; only
		// handleMessage closes it.
		if (id == PROGRESS_DIALOG) {
			if (progressDialog != null) {
				progressDialog = null;
			}
			dialog = new ProgressDialog(this);
			dialog.setCancelable(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("Please wait...");
			progressDialog = dialog;
		}
		return dialog;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			String waitTimeURL = null;
			try {
				PreferenceSerializer pref = new PreferenceSerializer(this);
				DriverCompletePreferences prefs = pref
						.getApplicationPreferences();
				// Missing preferences or a blank service URL are reported as -1 errors without
				// contacting the server.
				if (prefs == null) {
					Message msg = new Message();
					msg.what = -1;
					msg.obj = new Exception(
							"Unable to fetch application preferences");
					handler.sendMessage(msg);
					return;
				}
				String webServiceURL = prefs.getWebServiceURL();
				if (webServiceURL == null
						|| (webServiceURL.trim().length() == 0)) {
					Message msg = new Message();
					msg.what = -1;
					msg.obj = new Exception(
							"Unable to fetch web service url");
					handler.sendMessage(msg);
					return;
				}
				Intent intent = getIntent();
				String orders = intent
						.getStringExtra("com.pelvenia.mitgun.changewaitingtimeorders");
				// Every value is URL-encoded as UTF-8; for example, with driver "D 7", orders
				// "12,13", pickup "5" and delivery "10", the query becomes
				// ?command=changewaitingtime&drivernum=D+7&ordernum=12%2C13&pickuptime=5&deliverytime=10.
				waitTimeURL = webServiceURL + "?command=changewaitingtime"
						+ "&drivernum="
						+ URLEncoder.encode(DriverCompleteSession.getUserLoginCredentials(this).getDriverNo(), "UTF-8")
						+ "&ordernum=" + URLEncoder.encode(orders, "UTF-8")
						+ "&pickuptime=" + URLEncoder.encode(pickupTime, "UTF-8") + "&deliverytime=" 
						+ URLEncoder.encode(deliveryTime, "UTF-8");
				URL url = new URL(waitTimeURL);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestProperty("IF-Modified-Since",
						"05april 2005 15:17:19 GMT");
				conn.setRequestProperty("User-Agent",
						"Profile/MIDP-1.0 Configuration/CLDC-1.0");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				conn.setRequestProperty("Content-Language", "en-CA");
				conn.setRequestProperty("Accept", "text/xml");
				// Connect and read each time out after 20 seconds; a timeout is an IOException and
				// takes the failed-dispatch path below.
				conn.setConnectTimeout(20000);
				conn.setReadTimeout(20000);
				Log.d("ChangeWaitingTimeActivity", "Opening url: " + waitTimeURL);
				int rc = conn.getResponseCode();
				// A non-200 status is turned into an IOException, so it is saved for retry rather
				// than parsed.
				if (rc != HttpURLConnection.HTTP_OK) {
					throw new IOException(
							"HTTP Communication Error, ChangeWaitingTimeActivity.run: "
									+ rc);
				}
				Message msg = new Message();
				msg.what = PROGRESS_MESSAGE;
				msg.obj = "Connected to server";
				handler.sendMessage(msg);
				msg = new Message();
				msg.what = PROGRESS_MESSAGE;
				msg.obj = "Receiving data from server";
				handler.sendMessage(msg);
				// Start receiving information.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				is = conn.getInputStream();
				int bytesRead = 0;
				// Reads 1024 bytes at a time until read returns -1, keeping the whole body in
				// memory.
				while ((bytesRead = is.read(buffer)) != -1) {
					out.write(buffer, 0, bytesRead);
				}
				// Closed and nulled here so the finally block does not close them again.
				is.close();
				is = null;
				conn.disconnect();
				conn = null;
				byte[] responseBytes = out.toByteArray();
				out.close();
				// Decodes with the platform default charset; used only for the log line.
				Log.d("ChangeWaitingTimeActivity", new String(responseBytes));
				// parseResponse sends the final success or failure message itself.
				parseResponse(responseBytes, waitTimeURL);
			} catch (UnsupportedEncodingException e) {
				Message msg = new Message();
				msg.what = -1;
				msg.obj = e;
				handler.sendMessage(msg);
				return;
			} catch (MalformedURLException e) {
				Message msg = new Message();
				msg.what = -1;
				msg.obj = e;
				handler.sendMessage(msg);
				return;
			} catch (IOException e) {
				// Connection errors, timeouts and non-200 statuses are saved with the full request
				// URL; code 2320 then closes the screen without showing an error.
				FailedDispatchHandler.FailedDispatch dispatch = new FailedDispatchHandler.FailedDispatch(waitTimeURL, null,
						"CHANGE_WAIT_TIME", handler);
				FailedDispatchHandler fdHandler = new FailedDispatchHandler(this);
				fdHandler.serialize(dispatch);
				Message msg = new Message();
				msg.what = 2320;
				msg.obj = e;
				handler.sendMessage(msg);
				return;
			}
		} finally {
			// Releases the stream and connection when an exception skipped the explicit close
			// above.
			try {
				if (is != null) {
					is.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (IOException ex) {
				// Ignore
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		int id = msg.what;
		Object message = msg.obj;
		switch (id) {
		case -1: {
			// Errors cancel the spinner and leave the screen open so the user can correct the
			// input and retry.
			Throwable ex = (Throwable) message;
			String errMessage = ex.getMessage();
			if (errMessage == null || (errMessage.trim().length() == 0)) {
				errMessage = ex.toString();
			}
			progressDialog.cancel();
			DriverCompleteUtility.showError(errMessage, this);
			break;
		}
		case 2320: {
			// Success and saved-for-retry outcomes both dismiss the spinner and close the screen.
			progressDialog.dismiss();
			finish();
			break;
		}
		case PROGRESS_MESSAGE: {
			progressDialog.setMessage(message.toString());
			break;
		}
		}
		return true;
	}

	/**
	 * Expects a response element whose description attribute is not blank; any description other
	 * than FAILED (trimmed, any case) counts as success. For example, " failed " trims to
	 * "failed", matches, and is reported as a rights error.
	 */
	public void parseResponse(byte[] responseBytes, String waitTimeURL) {
		ByteArrayInputStream in = new ByteArrayInputStream(responseBytes);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			try {
				// Refuse DOCTYPE declarations where the parser supports it
				factory.setFeature(
						"http://apache.org/xml/features/disallow-doctype-decl",
						true);
			} catch (ParserConfigurationException ex) {
				// Feature not supported by this parser
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(in);
			in.close();
			in = null;
			NodeList responseNodeList = doc.getElementsByTagName("response");
			if (responseNodeList == null
					|| responseNodeList.getLength() == 0) {
				throw new IOException("responseNodeList is null or zero length");
			}
			// getElementsByTagName searches the whole document, so item(0) is the first response
			// element in document order.
			Node responseNode = responseNodeList.item(0);
			if (responseNode == null) {
				throw new IOException("responseNode is null");
			}
			Node descriptionNode = responseNode.getAttributes().getNamedItem(
					"description");
			if (descriptionNode == null) {
				throw new IOException("descriptionNode is null");
			}
			String description = descriptionNode.getNodeValue();
			if (description == null || description.trim().length() == 0) {
				throw new IOException("description is " + description);
			}
			description = description.trim();
			if(description.equalsIgnoreCase("FAILED")){
				throw new IOException("No rights\nYou dont have sufficient rights to change the waiting time of an order");
			}
			Message msg = new Message();
			msg.what = 2320;
			this.handler.sendMessage(msg);
		} catch (ParserConfigurationException e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			this.handler.sendMessage(msg);
		} catch (SAXException e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			this.handler.sendMessage(msg);
		} catch (IOException e) {
			// The rights message is matched against the exact text thrown above, so the two
			// strings must stay identical. That case is shown as a -1 error and is not stored.
			// Every other IOException, such as a missing node or a blank description, is saved for
			// retry and closes the screen with 2320.
			Message msg = new Message();
			String m  = e.getMessage();
			if(!m.equalsIgnoreCase("No rights\nYou dont have sufficient rights to change the waiting time of an order")){
				FailedDispatchHandler.FailedDispatch dispatch = new FailedDispatchHandler.FailedDispatch(waitTimeURL, null,
						"CHANGE_WAIT_TIME", handler);
				FailedDispatchHandler fdHandler = new FailedDispatchHandler(this);
				fdHandler.serialize(dispatch);
				msg.what = 2320;
			}else{
				msg.what = -1;
			}
			msg.obj = e;
			this.handler.sendMessage(msg);
		} finally {
			// Still set only when parsing threw before the explicit close.
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					// Ignore
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.changeWaitingTimeScreenSaveButton) {
			postData();
		}
	}
	
	/**
	 * Checks pickup first, then delivery. The first blank field gets an error and focus, and no
	 * request is sent. Values are trimmed but otherwise sent as typed.
	 */
	private void postData(){
		EditText changeWaitingTimeScreenPickupField = (EditText) findViewById(R.id.changeWaitingTimeScreenPickupField);
		EditText changeWaitingTimeScreenDeliveryField = (EditText) findViewById(R.id.changeWaitingTimeScreenDeliveryField);
		String pickupTime = changeWaitingTimeScreenPickupField
				.getText().toString();
		if (pickupTime == null || pickupTime.trim().length() == 0) {
			DriverCompleteUtility
					.showError(
							"Enter the waiting time at pickup location",
							this);
			changeWaitingTimeScreenPickupField.requestFocus();
			return;
		}
		pickupTime = pickupTime.trim();
		this.pickupTime = pickupTime;
		String deliveryTime = changeWaitingTimeScreenDeliveryField
				.getText().toString();
		if (deliveryTime == null || deliveryTime.trim().length() == 0) {
			DriverCompleteUtility
					.showError(
							"Enter the waiting time at delivery location",
							this);
			changeWaitingTimeScreenDeliveryField.requestFocus();
			return;
		}
		deliveryTime = deliveryTime.trim();
		this.deliveryTime = deliveryTime;
		// The dialog is shown before the thread starts, so progressDialog is set before any
		// handler message arrives. Assigning the fields before Thread.start makes them visible to
		// run.
		showDialog(PROGRESS_DIALOG);
		Thread thread = new Thread(this);
		thread.start();
	}
}
