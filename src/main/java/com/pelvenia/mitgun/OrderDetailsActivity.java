/*
 * Fetches one order's details from a web service on a background thread and shows them as HTML in
 * a TextView. Each time the screen resumes, and on Refresh, fetchOrderDetails shows a spinner,
 * installs a new Handler and starts a thread that runs run(). That thread builds the request URL
 * from the stored web service URL, the driver number and the order number extra, downloads the
 * body and passes it to parseResponse, which reads a response element's code attribute and child
 * text. The thread only sets orderDetailsString and posts messages; handleMessage, on the UI
 * thread, updates or closes the spinner and calls showOrderDetails.
 */
package com.pelvenia.mitgun;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteSession;
import com.pelvenia.mitgun.util.DriverCompleteUtility;
import com.pelvenia.mitgun.util.PreferenceSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Implementing Runnable lets the activity act as the worker body, and Handler.Callback routes the
 * worker's messages into handleMessage.
 */
public class OrderDetailsActivity extends Activity implements Runnable, Handler.Callback
{
	private static final int PROGRESS_DIALOG = 0;
	private Handler handler = null;
	private Activity currentAct = null;
	/**
	 * The what code for status text on the spinner; handleMessage also handles -1 for errors and
	 * 2320 for completion.
	 */
	private final int PROGRESS_MESSAGE = 100;

	private ProgressDialog progressDialog;
	/**
	 * Written by the worker thread and read by showOrderDetails on the UI thread after a message
	 * arrives; null means there are no details to show.
	 */
	private String orderDetailsString = null;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.orderdetails);
        
      
		String orderNo = getIntent().getStringExtra("com.pelvenia.mitgun.orderNo");
		setTitle("Order No " + orderNo);
		
		currentAct = this;
		
		PreferenceSerializer pref = new PreferenceSerializer(this);
		DriverCompletePreferences prefs = pref.getApplicationPreferences();
		// The font size stored in preferences is applied in dip units, so text scales with screen
		// density.
		int fontSize = prefs.getFontSize();
		TextView orderDetailsView = (TextView) findViewById(R.id.pickedupDetailsView);
		orderDetailsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		
    }

    @Override
    protected void onResume() {
    	super.onResume();
		// Fetching here, rather than in onCreate, reloads the details every time the activity
		// returns to the foreground.
		fetchOrderDetails();
    }

    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only PROGRESS_DIALOG builds a dialog; any other id returns null. It is not cancelable,
		// so only handleMessage can close it.
		if (id == PROGRESS_DIALOG) {
			if (progressDialog != null) {
				progressDialog = null;
			}

			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Fetching order details, please wait...");
			dialog = progressDialog;
		}

		return dialog;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.orderdetailsmenu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Both menu items are checked independently, and the method returns false for each of
		// them.
		boolean retValue = false;
		if (itemId == R.id.orderDetailsScreenBackMenu) {
			finish();
		}
		if (itemId == R.id.orderDetailsScreenRefreshMenu) {
			fetchOrderDetails();
		}

		return retValue;
	}
	
	/**
	 * The new handler is assigned before the thread starts, because run() and parseResponse send
	 * every message through it. Each call starts a separate thread.
	 */
	private synchronized void fetchOrderDetails()
	{
		if (handler != null)
			handler = null;

		showDialog(PROGRESS_DIALOG);

		handler = new Handler(this);
		// Cleared here, so a failed fetch never shows the details of an earlier one.
		orderDetailsString = null;
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Shows run()'s result. Called from handleMessage once the worker has finished, so the UI
	 * thread never waits for the network.
	 */
	private void showOrderDetails()
	{
		String orderNo = getIntent().getStringExtra("com.pelvenia.mitgun.orderNo");
		if (orderDetailsString == null)
			orderDetailsString = "Unable to fetch order details for order no " + orderNo;
		
		TextView orderDetailsView = (TextView) findViewById(R.id.pickedupDetailsView);
		// "\r\n" is replaced first so it becomes one break rather than two: "a\r\nb" becomes
		// "a<br>b". LinkMovementMethod makes any links in the HTML clickable.
		orderDetailsView.setText(Html.fromHtml(orderDetailsString.replace("\r\n", "<br>").replace("\r", "<br>").replace("\n", "<br>")));
		orderDetailsView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Every failure path sends what = -1 with a Throwable in obj and leaves orderDetailsString
	 * null. handleMessage casts obj to Throwable, so obj must always be one.
	 */
	@Override
	public void run() {
		HttpURLConnection conn = null;
		InputStream is = null;
		
		try {
			PreferenceSerializer serializer = new PreferenceSerializer(currentAct);
			DriverCompletePreferences prefs = serializer.getApplicationPreferences();
			// Missing preferences or a blank URL end the thread before any network call, after
			// reporting an error.
			if (prefs == null) {
				Message msg = new Message();
				msg.what = -1;
				msg.obj = new Exception("Unable to fetch application preferences");
				handler.sendMessage(msg);
				return;
			}
			
			String webServiceURL = prefs.getWebServiceURL();
			if (webServiceURL == null || webServiceURL.trim().length() == 0) {
				Message msg = new Message();
				msg.what = -1;
				msg.obj = new Exception("Unable to fetch web service url");
				handler.sendMessage(msg);
				return;
			}
			
			String driverNo = DriverCompleteSession.getUserLoginCredentials(this).getDriverNo();
			Intent intent = getIntent();
			String orderNo = intent.getStringExtra("com.pelvenia.mitgun.orderNo");
			
			// The driver and order numbers are URL-encoded, so an order number "A 1" is sent as
			// "A+1".
			String orderDetailsURL = webServiceURL + "?command=orderdetails" +
					"&drivernum=" + URLEncoder.encode(driverNo, "UTF-8") +
					"&ordernum=" + URLEncoder.encode(orderNo, "UTF-8");
			
			URL url = new URL(orderDetailsURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("IF-Modified-Since", "05april 2005 15:17:19 GMT" );
			conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Language", "en-CA");
			conn.setRequestProperty("Accept", "text/xml");
			
			// Connect and read timeouts are 20000 ms each; a timeout raises an IOException, which
			// reaches the catch below.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);

			Log.d("OrderDetailsActivity", "Opening url: " + orderDetailsURL);
			int responseCode = conn.getResponseCode();
			// Only status 200 is accepted; any other code, for example 404, becomes an IOException
			// and is reported as an error.
			if (responseCode != 200) {
				throw new IOException("HTTP Communication Error, OrderDetailsActivity.run: " +
						responseCode);
			}

			Message msg = new Message();
			msg.what = PROGRESS_MESSAGE;
			msg.obj = "Receiving data from server";
			handler.sendMessage(msg);
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int numRead = 0;

			is = conn.getInputStream();
			// The body is copied into memory in 1024-byte chunks until read returns -1.
			while ((numRead = is.read(buffer)) != -1)
				out.write(buffer, 0, numRead);

			// Closing here and setting both references to null keeps the finally block from
			// closing them a second time.
			is.close();
			is = null;
			conn.disconnect();
			conn = null;
			byte[] response = out.toByteArray();

			out.close();

			// new String(response) uses the platform default charset, and only for the log; the
			// parser gets the raw bytes.
			Log.d("OrderDetailsActivity", "Received response " + (new String(response)));
			parseResponse(response);
		}
		catch (UnsupportedEncodingException e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			handler.sendMessage(msg);
			orderDetailsString = null;
		}
		catch (MalformedURLException e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			handler.sendMessage(msg);
			orderDetailsString = null;
		}
		catch (IOException e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			handler.sendMessage(msg);
			orderDetailsString = null;
		}
		finally {
			// Anything still open at this point was left by an exception thrown before the normal
			// close. Errors from closing are ignored.
			try {
				if (is != null)
					is.close();
				
				if (conn != null)
					conn.disconnect();
			}
			catch (IOException e) {}
		}
	}

	/**
	 * Expects a response element with a numeric code attribute. With code="0", its first child's
	 * text becomes orderDetailsString. With code="3" and description="Bad order", the IOException
	 * "Error: Bad order" goes out as message -1.
	 */
	private void parseResponse(byte[] xml) {
		ByteArrayInputStream in = new ByteArrayInputStream(xml);

		try {
			Message msg = new Message();
			msg.what = PROGRESS_MESSAGE;
			msg.obj = "Building data structures";
			handler.sendMessage(msg);
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// never resolve external entities from the server response
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document doc = builder.parse(in);
			in.close();
			in = null;

			// The whole document is searched, and only the first response element is used.
			NodeList responseNodeList = doc.getElementsByTagName("response");
			if (responseNodeList == null || responseNodeList.getLength() == 0)
				throw new IOException("response node is null");

			Node responseNode = responseNodeList.item(0);
			NamedNodeMap responseAttrMap = responseNode.getAttributes();
			Node codeAttribute = responseAttrMap.getNamedItem("code");
			if (codeAttribute == null)
				throw new IOException("codeAttribute is null");

			String codeValue = codeAttribute.getNodeValue();
			// A non-numeric code throws NumberFormatException, which the catch below reports as an
			// error.
			int intCodeValue = Integer.parseInt(codeValue);
			if (intCodeValue != 0) {
				NamedNodeMap attrMap = responseNode.getAttributes();
				Node descriptionNode = attrMap.getNamedItem("description");
				if (descriptionNode == null)
					throw new IOException("description node not found for error value");
				
				String description = descriptionNode.getNodeValue();
				if (description == null || description.trim().length() == 0)
					throw new IOException("No description found for error");
				else
					throw new IOException("Error: " + description);
			}
			else {
				// If the first child is an element rather than text, getNodeValue returns null,
				// and showOrderDetails then shows its fallback text.
				Node child = responseNode.getFirstChild();
				if (child != null) {
					String value = child.getNodeValue();
					orderDetailsString = value;
				}
				else {
					Intent intent = getIntent();
					String orderNo = intent.getStringExtra("com.pelvenia.mitgun.orderNo");
					orderDetailsString = "Unable to fetch order details for order no " + orderNo;
				}
				
				// signals that the order details were fetched
				msg = new Message();
				msg.what = 2320;
				handler.sendMessage(msg);
			}
		}
		catch (ParserConfigurationException e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			handler.sendMessage(msg);
			orderDetailsString = null;
		}
		catch (SAXException e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			handler.sendMessage(msg);
			orderDetailsString = null;
		}
		catch (NumberFormatException e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			handler.sendMessage(msg);
			orderDetailsString = null;
		}
		catch (IOException e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			handler.sendMessage(msg);
			orderDetailsString = null;
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) {}
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		int what = msg.what;
		Object obj = msg.obj;

		switch (what) {
		// error
		case -1:
			// Blank messages fall back to toString, so an exception with no message still shows
			// its class name.
			Throwable err = (Throwable) obj;
			String errMessage = err.getMessage();
			if (errMessage == null || errMessage.trim().length() == 0)
				errMessage = err.toString();

			progressDialog.cancel();
			DriverCompleteUtility.showError(errMessage, currentAct);
			// On error, orderDetailsString is null, so this shows the "Unable to fetch" text
			// instead of any stale content.
			showOrderDetails();

			break;

		case PROGRESS_MESSAGE:
			// Replaces the spinner text with the status string sent by the worker.
			progressDialog.setMessage(obj.toString());
			break;
			
		// order details fetched
		case 2320:
			progressDialog.dismiss();
			showOrderDetails();
			break;

		default:
			break;
		}

		// True is returned for every what code, including ones not handled above.
		return true;
	}
}
