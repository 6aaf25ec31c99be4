/*
 * Fetches a driver report from a web service and shows it as HTML text. onCreate sets the title
 * and the font size, and creates the handler. onResume and the refresh menu call getReportContent,
 * which shows a spinner dialog and starts a worker thread that runs run(). run builds the request
 * URL from the preferences, the session's driver number and the intent's stored-procedure name,
 * and reads the whole body. It then passes the bytes to parseResponse, which posts the report text
 * or an error. The worker thread never touches views: every result goes through handler messages
 * (100 progress, -1 error, 2320 report text) that handleMessage applies on the UI thread, using
 * the shared progressDialog field.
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
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteSession;
import com.pelvenia.mitgun.util.DriverCompleteUtility;
import com.pelvenia.mitgun.util.PreferenceSerializer;
import com.pelvenia.mitgun.util.ResponseParser;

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
 * Activity to show driver report
 * 
 */
public class DriverReportActivity extends Activity implements Runnable,
		Handler.Callback, ResponseParser {
	/**
	 * A progress dialog to show when accessing network
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Progress dialog identifier for network access
	 */
	private final static int PROGRESS_DIALOG = 0;
	/**
	 * Message codes for handler
	 */
	private final int PROGRESS_MESSAGE = 100;
	/**
	 * Handler to communicate from worker thread to UI thread
	 */
	private Handler handler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driverreport);

		/* modify action bar if possible */
		try {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			ViewConfiguration config = ViewConfiguration.get(this);
			// Reflection forces the permanent-menu-key flag to false so the overflow menu shows in
			// the action bar even on devices with a hardware menu key. If the field is missing, the
			// exception is swallowed and the screen works without this change.
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception exception) {
		}

		// grab the incoming intent object
		Intent intent = getIntent();
		// The report name only feeds the title; if the extra is absent, string concatenation shows
		// "Driver Reports: null".
		String reportName = intent
				.getStringExtra("com.pelvenia.mitgun.driverReportName");

		this.setTitle("Driver Reports: " + reportName);

		// read application preferences
		PreferenceSerializer pref = new PreferenceSerializer(this);
		DriverCompletePreferences prefs = pref.getApplicationPreferences();

		// get font size from preference object
		int fontSize = prefs.getFontSize();

		// set font size
		TextView driverReportScreenReportView = (TextView) findViewById(R.id.driverReportScreenReportView);
		// The size is applied in density-independent units, so a preference of 16 gives 16 dip
		// text.
		driverReportScreenReportView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				fontSize);

		// The handler is built on the UI thread, so it binds to the main looper and messages sent
		// from the worker thread run handleMessage there. onResume always follows onCreate, so the
		// handler exists before any fetch starts.
		handler = new Handler(this);
	}

	@Override
	protected void onResume() {
		// The report is fetched again each time the activity returns to the foreground, not only
		// on first creation.
		super.onResume();
		// get the report content
		getReportContent();
	}

	/**
	 * Under the managed-dialog model, showDialog calls this only the first time for an id and then
	 * reuses the dialog, so progressDialog keeps pointing at the instance that handleMessage later
	 * closes.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog returnDialog = null;

		if (id == PROGRESS_DIALOG) {
			if (progressDialog != null)
				progressDialog = null;

			ProgressDialog localProgressDialog = new ProgressDialog(this);
			// The dialog cannot be cancelled by the user; only a handler message closes it once
			// the worker finishes or fails.
			localProgressDialog.setCancelable(false);
			localProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			localProgressDialog.setMessage("Fetching report, please wait...");
			progressDialog = localProgressDialog;
			returnDialog = progressDialog;
		}

		// Any id other than PROGRESS_DIALOG yields null.
		return returnDialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.driverreportmenu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Handled items return true; others return whatever the superclass decides.
		boolean returnResult = true;

		switch (menuItem.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;

		case R.id.driverReportScreenRefreshMenu:
			// Refresh repeats the same flow as onResume: dialog plus a new worker thread.
			getReportContent();
			break;

		case R.id.driverReportScreenBackMenu:
			this.finish();
			break;

		default:
			returnResult = super.onOptionsItemSelected(menuItem);
			break;
		}

		return returnResult;
	}

	/**
	 * Called to get the report content from the web service
	 */
	private void getReportContent() {
		// show progress dialog
		showDialog(PROGRESS_DIALOG);

		// start a separate thread to perform network access
		Thread workerThread = new Thread(this);
		// Each call starts its own thread, so a refresh during a running fetch gives two workers
		// posting to the same handler.
		workerThread.start();
	}

	/**
	 * This gets called from a separate thread. This gets called to get
	 * the report content from the web service
	 */
	@Override
	public void run() {
		HttpURLConnection httpURLConnection = null;
		InputStream inputStream = null;

		try {
			PreferenceSerializer pref = new PreferenceSerializer(this);
			DriverCompletePreferences prefs = pref
					.getApplicationPreferences();

			// Missing preferences are reported as a -1 message, so the dialog is cancelled and an
			// error shown instead of a request being made.
			if (prefs == null) {
				Message message = new Message();
				message.what = -1;
				message.obj = new Exception(
						"Unable to fetch application preferences");
				handler.sendMessage(message);
				return;
			}

			String webServiceURL = prefs.getWebServiceURL();

			// A null, empty or all-blank URL stops here with the same error path.
			if (webServiceURL == null || webServiceURL.trim().length() == 0) {
				Message message = new Message();
				message.what = -1;
				message.obj = new Exception("Unable to fetch web service url");
				handler.sendMessage(message);
				return;
			}

			// grab the incoming intent object & get the stored procedure name
			Intent intent = getIntent();
			String SP = intent
					.getStringExtra("com.pelvenia.mitgun.driverReportSPName");

			// now create the url
			String url = webServiceURL + "?command=viewreport"
					+ "&drivernum="
					+ URLEncoder.encode(DriverCompleteSession
							.getUserLoginCredentials(this).getDriverNo(),
							"UTF-8") + "&SP="
					+ URLEncoder.encode(SP, "UTF-8");

			// The parameters are URL-encoded, e.g. driver number "12 3" and SP "rpt" give base +
			// "?command=viewreport&drivernum=12+3&SP=rpt".
			URL urlObj = new URL(url);
			httpURLConnection = (HttpURLConnection) urlObj.openConnection();

			// set the request headers
			httpURLConnection.setRequestProperty("IF-Modified-Since",
					"05april 2005 15:17:19 GMT");
			httpURLConnection.setRequestProperty("User-Agent",
					"Profile/MIDP-1.0 Configuration/CLDC-1.0");
			httpURLConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			httpURLConnection.setRequestProperty("Content-Language",
					"en-CA");
			httpURLConnection.setRequestProperty("Accept",
					"text/xml");

			// set the timeouts
			httpURLConnection
					.setConnectTimeout(20000);
			// Both timeouts are 20000 ms, that is 20 seconds. Expiry throws
			// SocketTimeoutException, an IOException, which ends in the -1 error message.
			httpURLConnection
					.setReadTimeout(20000);

			Log.d("DriverReportActivity", "Opening url: "
					+ url);

			// send request to the server and get the response code
			int responseCode = httpURLConnection.getResponseCode();
			// Any status other than 200 becomes an IOException carrying the code, e.g. "HTTP
			// Communication Error, DriverReportActivity: 404".
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException(
						"HTTP Communication Error, DriverReportActivity: "
								+ responseCode);
			}

			// report progress to the UI thread
			Message message = new Message();
			// Both progress messages are queued at once, so the dialog text ends on "Receiving
			// data from server" almost immediately.
			message.what = PROGRESS_MESSAGE;
			message.obj = "Connected to server";
			handler.sendMessage(message);

			message = new Message();
			message.what = PROGRESS_MESSAGE;
			message.obj = "Receiving data from server";
			handler.sendMessage(message);

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int size = 0;
			inputStream = httpURLConnection.getInputStream();
			// The whole body is copied in 1024-byte chunks until read returns -1, so the full
			// response is in memory before parsing.
			while ((size = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, size);
			}

			inputStream.close();
			// Nulling the stream and the connection after closing them keeps the finally block
			// from closing them a second time.
			inputStream = null;

			httpURLConnection.disconnect();
			httpURLConnection = null;

			byte[] response = outputStream.toByteArray();
			outputStream.close();

			// The bytes are decoded with the platform default charset for the log only; parsing
			// uses the raw bytes.
			Log.d("DriverReportActivity", new String(
					response));

			// parse the response and display result
			parseResponse(response);

		} catch (UnsupportedEncodingException usexception) {
			// Each failure is sent as a -1 message carrying the exception itself, which
			// handleMessage turns into the error text.
			Message message = new Message();
			message.what = -1;
			message.obj = usexception;
			handler.sendMessage(message);
		} catch (MalformedURLException muException) {
			Message message = new Message();
			message.what = -1;
			message.obj = muException;
			handler.sendMessage(message);
		} catch (IOException ioException) {
			Message message = new Message();
			message.what = -1;
			message.obj = ioException;
			handler.sendMessage(message);
		} finally {
			// This only acts on what a failure left open; errors while closing are ignored.
			try {
				if (inputStream != null)
					inputStream.close();

				if (httpURLConnection != null)
					httpURLConnection.disconnect();
			} catch (IOException nestException) {
			}
		}
	}

	/**
	 * Runs on the UI thread. It returns true for every code; codes other than 100, -1 and 2320 are
	 * ignored.
	 */
	@Override
	public boolean handleMessage(Message message) {
		int messageCode = message.what;
		Object messageObject = message.obj;

		switch (messageCode) {
		case PROGRESS_MESSAGE:
			// set the message
			progressDialog.setMessage(messageObject.toString());
			break;

		case -1:
			// this is an exception object
			Throwable throwable = (Throwable) messageObject;
			String errMessage = throwable.getMessage();
			// An exception without a usable message falls back to toString, which at least names
			// the exception class.
			if (errMessage == null || errMessage.trim().length() == 0)
				errMessage = throwable.toString();

			progressDialog.cancel();
			DriverCompleteUtility.showError(errMessage, this);
			break;

		case 2320:
			progressDialog.dismiss();

			// get the report text
			String reportText = (String) messageObject;

			// show the report
			TextView driverReportScreenReportView = (TextView) findViewById(R.id.driverReportScreenReportView);
			// Clickable plus LinkMovementMethod lets links inside the HTML report be tapped.
			driverReportScreenReportView.setClickable(true);
			driverReportScreenReportView.setMovementMethod(LinkMovementMethod
					.getInstance());

			// Html.fromHtml treats raw line breaks as spaces, so they become <br>. "\r\n" is
			// replaced first so a CRLF pair yields one <br>, e.g. "a\r\nb" becomes "a<br>b".
			reportText = reportText.replace("\r\n", "<br>")
					.replace("\r", "<br>").replace("\n", "<br>");

			driverReportScreenReportView.setText(Html.fromHtml(reportText));

			break;
		}

		return true;
	}

	/**
	 * Expects a first <response> element with a numeric code attribute. For example, <response
	 * code="0">Hi</response> posts "Hi" with code 2320, while <response code="3" description="x"/>
	 * posts an IOException "Error: x" with code -1.
	 */
	@Override
	public void parseResponse(byte[] response) {
		// now read the response xml
		ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(
				response);

		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			// keep the parser from resolving DTDs and external entities
			documentBuilderFactory.setExpandEntityReferences(false);
			try {
				documentBuilderFactory.setFeature(
						"http://apache.org/xml/features/disallow-doctype-decl",
						true);
			} catch (ParserConfigurationException unsupported) {
				// feature not supported by this parser
			}
			DocumentBuilder documentBuilder = documentBuilderFactory
					.newDocumentBuilder();
			Document document = documentBuilder.parse(arrayInputStream);

			arrayInputStream.close();
			arrayInputStream = null;

			NodeList responseNodeList = document
					.getElementsByTagName("response");

			// A document without any response element is treated as an I/O failure.
			if (responseNodeList == null || responseNodeList.getLength() == 0)
				throw new IOException("responseNodeList is null or zero length");

			Node responseNode = responseNodeList.item(0);

			Node codeAttribute = responseNode
					.getAttributes()
					.getNamedItem("code");

			if (codeAttribute == null)
				throw new IOException("codeAttribute is null");

			String codeValue = codeAttribute.getNodeValue();
			// A non-numeric code throws NumberFormatException, caught below and reported the same
			// way.
			int intValue = Integer.parseInt(codeValue);

			// is there any error ?
			if (intValue != 0) {
				Node descriptionAttribute = responseNode
						.getAttributes()
						.getNamedItem("description");

				if (descriptionAttribute == null)
					throw new IOException(
							"description node not found for error value");

				String descriptionMesg = descriptionAttribute.getNodeValue();

				// A description of only whitespace falls back to the generic message.
				if (descriptionMesg != null
						&& descriptionMesg.trim().length() != 0)
					throw new IOException("Error: " + descriptionMesg);
				else
					throw new IOException("No description found for error");
			}

			// there is no error - get the text content from text node
			Node textNode = responseNode.getFirstChild();

			// Only the first child is read, so for a text node its text is the report; later
			// children such as text after a nested element are not included.
			if (textNode == null) {
				throw new IOException("reportNode is null");
			}

			// there is no error - now fetch the driver report
			String reportText = textNode.getNodeValue();

			Message message = new Message();
			// Code 2320 tells handleMessage to dismiss the dialog and display this text.
			message.what = 2320;
			message.obj = reportText;
			handler.sendMessage(message);

		} catch (ParserConfigurationException parserException) {
			// Parser, SAX, number and I/O failures all reach the UI as the same -1 error message.
			Message message = new Message();
			message.what = -1;
			message.obj = parserException;
			handler.sendMessage(message);
		} catch (SAXException saxException) {
			Message message = new Message();
			message.what = -1;
			message.obj = saxException;
			handler.sendMessage(message);
		} catch (NumberFormatException numberException) {
			Message message = new Message();
			message.what = -1;
			message.obj = numberException;
			handler.sendMessage(message);
		} catch (IOException ioException) {
			Message message = new Message();
			message.what = -1;
			message.obj = ioException;
			handler.sendMessage(message);
		} finally {
			// This closes the byte stream only when parsing failed before the explicit close
			// above.
			try {
				if (arrayInputStream != null)
					arrayInputStream.close();
			} catch (IOException ioException2) {
			}
		}
	}
}
