/*
 * Shows the details of one picked-up order and offers the actions a driver can take on it. Each
 * resume calls fetchOrderDetails, which shows a spinner, creates a Handler and starts a worker
 * thread running run(). run() requests the order details over HTTP, and parseResponse pulls the
 * text out of the returned XML. Both report to handleMessage through the handler using what codes
 * -1 (error), PROGRESS_MESSAGE (status text) and 2320 (done), and handleMessage renders
 * orderDetailsString with showOrderDetails. The buttons either ask for confirmation first or start
 * other activities, passing orderNo to each of them.
 */
package com.pelvenia.mitgun;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteSession;
import com.pelvenia.mitgun.util.DriverCompleteUtility;
import com.pelvenia.mitgun.util.PreferenceSerializer;
import com.pelvenia.mitgun.util.UserLoginCredentials;
import com.pelvenia.mitgun.webservice.deliveryArrivalService;
import com.pelvenia.mitgun.webservice.deliveryRefusedService;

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
 * Runnable supplies the worker body for the fetch, Handler.Callback receives the worker's messages
 * on the UI thread, and OnClickListener takes every button click.
 */
public class PickedupDetailsActivity extends Activity implements Runnable, Handler.Callback, View.OnClickListener {

	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int PROGRESS_DIALOG = 0;
	/**
	 * What code for status-text updates; it must stay distinct from -1 and 2320, which
	 * handleMessage treats as error and completion.
	 */
	private final int PROGRESS_MESSAGE = 100;
	/**
	 * Replaced on every fetch; the worker reads this field each time it sends, so its messages go
	 * to whichever handler is current.
	 */
	private Handler handler = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Written on the worker thread and read on the UI thread by showOrderDetails; null means
	 * nothing usable arrived, and fallback text is shown instead.
	 */
	private String orderDetailsString = null;
	private String orderNo = null;
	private String mapAddress = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("DriverComplete.PickedupDetailsActivy.onCreate", "called");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pickeduporderdetails);
		// orderNo appears in the title, the request URL and every extra passed to other
		// activities; a missing extra makes the title read "Order No null".
		Intent intent = getIntent();
		orderNo = intent.getStringExtra("com.pelvenia.mitgun.orderNo");
		mapAddress = intent.getStringExtra("com.pelvenia.mitgun.mapAddress");
		// Uses reflection to set the private sHasPermanentMenuKey field of ViewConfiguration to
		// false; any exception here, including a null action bar, is ignored so creation
		// continues.
		try {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
		}
		setTitle("Order No " + orderNo);
		// Preferences are read once here; the font size is applied in dip to the details view and
		// to every button, so both stay the same size.
		PreferenceSerializer pref = new PreferenceSerializer(this);
		DriverCompletePreferences prefs = pref.getApplicationPreferences();
		int fontSize = prefs.getFontSize();
		TextView orderView = (TextView) findViewById(R.id.pickedupDetailsView);
		orderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		((TextView) findViewById(R.id.pickedupDetailsMarkDeliveredButton))
				.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		((TextView) findViewById(R.id.pickedupDetailsSetDeliveredArrivalTime))
				.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		((TextView) findViewById(R.id.pickedupDetailsNavigateToButton))
				.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		((TextView) findViewById(R.id.pickedupDetailsTransferButton))
				.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		((TextView) findViewById(R.id.pickedupDetailsChangePcsButton))
				.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		((TextView) findViewById(R.id.pickedupDetailsChangeWeightButton))
				.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		((TextView) findViewById(R.id.pickedupDetailsChangeWaitTimeButton))
				.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		((TextView) findViewById(R.id.pickedupDetailsAddNoteButton))
				.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		((TextView) findViewById(R.id.pickedupDetailsBackButton))
				.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		((TextView) findViewById(R.id.pickedupDetailsCreateReturnOrderButton))
				.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		((TextView) findViewById(R.id.pickedupDetailsDeliveryRefusedButton))
				.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		// Every button shares this activity as its listener, and onClick dispatches on the view
		// id.
		findViewById(R.id.pickedupDetailsMarkDeliveredButton)
				.setOnClickListener(this);
		findViewById(R.id.pickedupDetailsSetDeliveredArrivalTime)
				.setOnClickListener(this);
		findViewById(R.id.pickedupDetailsNavigateToButton)
				.setOnClickListener(this);
		findViewById(R.id.pickedupDetailsTransferButton).setOnClickListener(
				this);
		findViewById(R.id.pickedupDetailsChangePcsButton)
				.setOnClickListener(this);
		findViewById(R.id.pickedupDetailsChangeWeightButton)
				.setOnClickListener(this);
		findViewById(R.id.pickedupDetailsChangeWaitTimeButton)
				.setOnClickListener(this);
		findViewById(R.id.pickedupDetailsAddNoteButton).setOnClickListener(
				this);
		findViewById(R.id.pickedupDetailsBackButton).setOnClickListener(this);
		findViewById(R.id.pickedupDetailsCreateReturnOrderButton)
				.setOnClickListener(this);
		findViewById(R.id.pickedupDetailsDeliveryRefusedButton)
				.setOnClickListener(this);
		// hide disabled buttons
		if (prefs.getdisableNavigateTo())
			findViewById(R.id.pickedupDetailsNavigateToButton).setVisibility(
					View.GONE);
		if (prefs.getdisableDeliveryRefused())
			findViewById(R.id.pickedupDetailsDeliveryRefusedButton)
					.setVisibility(View.GONE);
		if (prefs.getdisableReturnOrder())
			findViewById(R.id.pickedupDetailsCreateReturnOrderButton)
					.setVisibility(View.GONE);
		if (prefs.getdisableTransfer())
			findViewById(R.id.pickedupDetailsTransferButton).setVisibility(
					View.GONE);
		// One preference hides both the pieces button and the weight button.
		if (prefs.getdisablePcsWeight()) {
			findViewById(R.id.pickedupDetailsChangePcsButton).setVisibility(
					View.GONE);
			findViewById(R.id.pickedupDetailsChangeWeightButton)
					.setVisibility(View.GONE);
		}
		if (prefs.getdisableWaitTime())
			findViewById(R.id.pickedupDetailsChangeWaitTimeButton)
					.setVisibility(View.GONE);
		if (prefs.getdisableNotes())
			findViewById(R.id.pickedupDetailsAddNoteButton).setVisibility(
					View.GONE);
		if (prefs.getdisableArrivalTime())
			findViewById(R.id.pickedupDetailsSetDeliveredArrivalTime)
					.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		// Fetching on every resume also refreshes the view after returning from activities that
		// left this one open, such as add note or create return order.
		super.onResume();
		fetchOrderDetails();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == PROGRESS_DIALOG) {
			if (progressDialog != null)
				progressDialog = null;
			progressDialog = new ProgressDialog(this);
			// Not cancelable, so only handleMessage can close it, through cancel on error or
			// dismiss on completion.
			progressDialog.setCancelable(false);
			progressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog
					.setMessage("Refreshing order details, please wait...");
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
		boolean flag = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.orderDetailsScreenRefreshMenu:
			fetchOrderDetails();
			break;
		case R.id.orderDetailsScreenBackMenu:
			finish();
			break;
		default:
			flag = super.onOptionsItemSelected(item);
			break;
		}
		return flag;
	}

	public void onClick(View view) {
		final int id = view.getId();
		switch (id) {
		case R.id.pickedupDetailsMarkDeliveredButton:
			markDelivered();
			break;
		case R.id.pickedupDetailsSetDeliveredArrivalTime:
			deliveryArrival();
			break;
		case R.id.pickedupDetailsNavigateToButton:
			// Spaces and commas are left unencoded and spaces then become plus signs, so "12 Main
			// St, Town" becomes "12+Main+St,+Town". An empty address starts no intent.
			String tmpAddr = Uri.encode(mapAddress, " ,").replace(" ", "+");
			if (tmpAddr.length() > 0) {
				Intent navIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + tmpAddr));
				startActivity(navIntent);
			}
			break;
		case R.id.pickedupDetailsDeliveryRefusedButton:
		    deliveryRefused();
			break;
		// The return-order and add-note actions keep this activity open, so onResume refetches
		// when the user comes back.
		case R.id.pickedupDetailsCreateReturnOrderButton:		
			Intent cro_Intent = new Intent(this, CreateReturnOrderActivity.class);
			cro_Intent.putExtra("com.pelvenia.mitgun.orders", orderNo);
			startActivity(cro_Intent);
			break;
		// Transfer, pieces, weight and wait-time each finish this activity right after launching
		// their own, so the driver does not return to this screen.
		case R.id.pickedupDetailsTransferButton:
			Intent transferIntent = new Intent(this,
					TransferOrderActivity.class);
			transferIntent.putExtra("com.pelvenia.mitgun.TransferOrders", orderNo);
			startActivity(transferIntent);
			finish();
			break;
		case R.id.pickedupDetailsChangePcsButton:
			Intent changePcsIntent = new Intent(this, ChangePcsActivity.class);
			changePcsIntent.putExtra("com.pelvenia.mitgun.changepcsordernumber", orderNo);
			startActivity(changePcsIntent);
			finish();
			break;
		case R.id.pickedupDetailsChangeWeightButton:
			Intent changeWeightIntent = new Intent(this,
					ChangeWeightActivity.class);
			changeWeightIntent.putExtra("com.pelvenia.mitgun.changeweightorders", orderNo);
			startActivity(changeWeightIntent);
			finish();
			break;
		case R.id.pickedupDetailsChangeWaitTimeButton:
			Intent changeWaitingTimeIntent = new Intent(this,
					ChangeWaitingTimeActivity.class);
			changeWaitingTimeIntent.putExtra(
					"com.pelvenia.mitgun.changewaitingtimeorders", orderNo);
			startActivity(changeWaitingTimeIntent);
			finish();
			break;
		case R.id.pickedupDetailsAddNoteButton:
			Intent addNoteIntent = new Intent(this, AddNoteActivity.class);
			addNoteIntent.putExtra("com.pelvenia.mitgun.AddNoteOrders", orderNo);
			startActivity(addNoteIntent);
			break;
		case R.id.pickedupDetailsBackButton:
			finish();
			break;
		}
	}
	
	/**
	 * Asks for confirmation; only the yes button continues, to markDelivered2, and no does
	 * nothing.
	 */
	private void markDelivered() {
	    DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int whichButton) {
	          markDelivered2();
	          return;
	        }
	      };
	    DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int whichButton) {
	          return;
	        }
	      };
	    DriverCompleteUtility.confirm("Set Order Status to Delivered?", "Confirmation", this, yesListener, noListener);
		return;
	}
	
	/**
	 * The status change is not made here: orderNo is handed to signature capture, and this screen
	 * closes.
	 */
	private void markDelivered2() {
		Intent signatureCaptureIntent = new Intent(this,
				SignatureCaptureActivity.class);
		signatureCaptureIntent.putExtra("com.pelvenia.mitgun.signatureorders", orderNo);
		startActivity(signatureCaptureIntent);
		finish();
		return;
	}
	
	/**
	 * Same confirmation pattern as markDelivered; yes leads to deliveryRefused2.
	 */
	private void deliveryRefused() {
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				deliveryRefused2();
				return;
			}
		};
		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				return;
			}
		};
		DriverCompleteUtility.confirm("Delivery Refused?",
				"Confirmation", this, yesListener, noListener);
		return;
	}

	/**
	 * Calls execute on the refused service and finishes at once; this activity neither waits for
	 * the outcome nor observes it.
	 */
	private void deliveryRefused2() {
		deliveryRefusedService drsvc = new deliveryRefusedService(
				this, orderNo);
		drsvc.execute();
		finish();
		return;
	}
	
	/**
	 * Same confirmation pattern; yes leads to deliveryArrival2.
	 */
	private void deliveryArrival() {
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				deliveryArrival2();
				return;
			}
		};
		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				return;
			}
		};
		DriverCompleteUtility.confirm("Set Delivery Arrival Time?",
				"Confirmation", this, yesListener, noListener);
		return;
	}

	/**
	 * Unlike the refused action, this keeps the activity open after starting the arrival service.
	 */
	private void deliveryArrival2() {
		deliveryArrivalService dasvc = new deliveryArrivalService(
				this, orderNo);
		dasvc.execute();
		return;
	}
	
	/**
	 * The order matters. The dialog is shown before the thread starts, so progressDialog exists
	 * when messages arrive. The Handler is built on the calling UI thread, so handleMessage runs
	 * there. orderDetailsString is cleared so text from an earlier fetch is not shown.
	 */
	private synchronized void fetchOrderDetails() {
		if (handler != null) {
			handler = null;
		}
		showDialog(PROGRESS_DIALOG);
		handler = new Handler(this);
		orderDetailsString = null;
		Thread thread = new Thread(this);
		thread.start();
	}

	// called from handleMessage once run() has finished
	private void showOrderDetails() {
		// Reached after errors as well, when the string has been cleared, so the user sees this
		// fallback text instead of stale or empty content.
		if (orderDetailsString == null)
			orderDetailsString = "Unable to fetch order details for order no "
					+ orderNo;
		TextView orderView = (TextView) findViewById(R.id.pickedupDetailsView);
		// HTML treats raw newlines as plain spaces, so every kind of line break becomes <br>.
		// "\r\n" is replaced first so it yields one <br>, not two: "A\r\nB" becomes "A<br>B". The
		// movement method makes links in the text clickable.
		orderView
				.setText(Html.fromHtml(orderDetailsString.replace("\r\n", "<br>")
						.replace("\r", "<br>").replace("\n", "<br>")));
		orderView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public void run() {
		// These flags record what the finally block still has to close.
		boolean isConnected = false;
		HttpURLConnection conn = null;
		boolean isStreamOpen = false;
		InputStream is = null;
		try {
			// open connection
			PreferenceSerializer serializer = new PreferenceSerializer(this);
			DriverCompletePreferences prefs = serializer
					.getApplicationPreferences();
			// Missing preferences or a blank URL are reported as -1 errors, and no request is
			// made.
			if (prefs == null) {
				Message msg = new Message();
				msg.what = -1;
				msg.obj = new Exception(
						"Unable to fetch application preferences");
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
			UserLoginCredentials credentials = DriverCompleteSession
					.getUserLoginCredentials(this);
			String driverNo = credentials.getDriverNo();
			// With base URL U, driver 7 and order "A 1", this gives
			// U?command=orderdetails&drivernum=7&ordernum=A+1, because URLEncoder encodes a space
			// as a plus sign.
			String orderDetailsURL = webServiceURL + "?command=orderdetails"
					+ "&drivernum="
					+ URLEncoder.encode(driverNo, "UTF-8")
					+ "&ordernum="
					+ URLEncoder.encode(orderNo, "UTF-8");
			// openConnection does not contact the server, so the headers and the 20000 ms connect
			// and read timeouts all take effect before getResponseCode sends the request.
			conn = (HttpURLConnection) (new URL(orderDetailsURL))
					.openConnection();
			conn.setRequestProperty("IF-Modified-Since",
					"05april 2005 15:17:19 GMT");
			conn.setRequestProperty("User-Agent",
					"Profile/MIDP-1.0 Configuration/CLDC-1.0");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Language", "en-CA");
			conn.setRequestProperty("Accept", "text/xml");
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			// Set before getResponseCode so that the finally block disconnects even if the request
			// throws.
			isConnected = true;
			String msg = "Opening url: " + orderDetailsURL;
			Log.d("OrderDetailsActivity", msg);
			int responseCode = conn.getResponseCode();
			// Any status other than 200 becomes an IOException, which the catch below reports as a
			// -1 message.
			if (responseCode != 200) {
				msg = "HTTP Communication Error, OrderDetailsActivity.run: "
						+ responseCode;
				throw new IOException(msg);
			}
			Message message = new Message();
			message.what = PROGRESS_MESSAGE;
			message.obj = "Receiving data from server";
			handler.sendMessage(message);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			is = conn.getInputStream();
			isStreamOpen = true;
			// Reads up to 1024 bytes at a time until read returns -1; the whole body is held in
			// memory before parsing.
			while (true) {
				int c = is.read(buffer);
				if (c == -1)
					break;
				out.write(buffer, 0, c);
			}
			// The flags are cleared right after closing so the finally block does not close again.
			is.close();
			isStreamOpen = false;
			is = null;
			conn.disconnect();
			isConnected = false;
			conn = null;
			byte[] responseBytes = out.toByteArray();
			out.close();
			// Decoded with the platform default charset for logging only; parseResponse gets the
			// raw bytes.
			msg = "Received response " + new String(responseBytes);
			Log.d("OrderDetailsActivity", msg);
			// parseResponse sends the completion or error message itself, and run sends nothing
			// after it.
			parseResponse(responseBytes);
		} catch (UnsupportedEncodingException e) {
			// Each handled failure sends -1 with the exception and clears orderDetailsString, so
			// the later showOrderDetails shows the fallback text.
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			handler.sendMessage(msg);
			orderDetailsString = null;
		} catch (MalformedURLException e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			handler.sendMessage(msg);
			orderDetailsString = null;
		} catch (IOException e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			handler.sendMessage(msg);
			orderDetailsString = null;
		} finally {
			// Closes only what the flags mark as still open, and ignores failures while closing.
			try {
				if (isStreamOpen)
					is.close();
				if (isConnected)
					conn.disconnect();
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Expects XML whose first response element carries code="0". The value of that element's first
	 * child becomes the details text.
	 */
	private void parseResponse(byte[] xml) {
		ByteArrayInputStream in = new ByteArrayInputStream(xml);
		try {
			Message msg = new Message();
			msg.what = PROGRESS_MESSAGE;
			msg.obj = "Building data structures";
			handler.sendMessage(msg);
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(in);
			in.close();
			in = null;
			// getElementsByTagName searches the whole document, and only the first match is used.
			NodeList responseNodeList = doc.getElementsByTagName("response");
			if (responseNodeList == null || responseNodeList.getLength() == 0)
				throw new IOException("response node is null");
			Node responseNode = responseNodeList.item(0);
			Node codeAttribute = responseNode.getAttributes().getNamedItem(
					"code");
			if (codeAttribute == null)
				throw new IOException("codeAttribute is null");
			String codeValue = codeAttribute.getNodeValue();
			// A non-zero code turns the description attribute into the error text: code="3"
			// description="Not found" gives "Error: Not found". A non-numeric code throws
			// NumberFormatException, which is caught below.
			if (Integer.parseInt(codeValue) != 0) {
				Node errorAttribute = responseNode.getAttributes()
						.getNamedItem("description");
				if (errorAttribute == null)
					throw new IOException(
							"description node not found for error value");
				String errorValue = errorAttribute.getNodeValue();
				if (errorValue == null || errorValue.trim().length() == 0)
					throw new IOException("No description found for error");
				throw new IOException("Error: " + errorValue);
			}
			// getNodeValue returns the text only for a text-like first child. An element child
			// yields null, which showOrderDetails replaces with the fallback text.
			Node child = responseNode.getFirstChild();
			if (child != null) {
				final String txt = child.getNodeValue();
				orderDetailsString = txt;
			} else
				orderDetailsString = "Unable to fetch order details for order no "
						+ orderNo;
			final Message doneMessage = new Message();
			// Completion code matched in handleMessage.
			doneMessage.what = 2320;
			handler.sendMessage(doneMessage);
		} catch (ParserConfigurationException e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			handler.sendMessage(msg);
			orderDetailsString = null;
		} catch (SAXException e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			handler.sendMessage(msg);
			orderDetailsString = null;
		} catch (NumberFormatException e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			handler.sendMessage(msg);
			orderDetailsString = null;
		} catch (IOException e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			handler.sendMessage(msg);
			orderDetailsString = null;
		} finally {
			try {
				// in is set to null after a successful close, so this closes it only when parsing
				// failed first.
				if (in != null)
					in.close();
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Runs on the UI thread. Codes it does not recognise are ignored, and it always returns true
	 * so the message counts as handled.
	 */
	public boolean handleMessage(Message msg) {
		int flag = msg.what;
		Object messageObject = msg.obj;
		switch (flag) {
		case -1:
			// Uses the exception's message, or its toString when the message is blank, then closes
			// the spinner, shows the error and renders the fallback details.
			Throwable t = (Throwable) messageObject;
			String message = t.getMessage();
			if (message == null || message.trim().length() == 0)
				message = t.toString();
			progressDialog.cancel();
			DriverCompleteUtility.showError(message, this);
			showOrderDetails();
			break;
		case PROGRESS_MESSAGE:
			progressDialog.setMessage(messageObject.toString());
			break;
		case 2320:
			progressDialog.dismiss();
			showOrderDetails();
			break;
		}
		return true;
	}
}
