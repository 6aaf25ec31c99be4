/*
 * Shows a driver's orders in a selectable list and lets the driver act on the selected ones. When
 * the activity resumes with a network connection, run() fetches the list on a worker thread: it
 * builds a GET request from the stored preferences and session credentials, reads the whole
 * response, and parseOrdersXml turns each order element into an Order. Progress text, errors and
 * the parsed orders reach the UI thread as Messages handled by handleMessage, which fills
 * orderAdapter. Menu actions read the selection from orderAdapter, join the order numbers with
 * commas, and either start another screen with them or pass them to a web service task. While a
 * refresh is running, orderAdapter is null and these actions do nothing.
 */
package com.pelvenia.mitgun;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvenia.mitgun.webservice.deliveryArrivalService;
import com.pelvenia.mitgun.webservice.deliveryRefusedService;
import com.pelvenia.mitgun.util.DriverCompleteUtility;
import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteSession;
import com.pelvenia.mitgun.util.UserLoginCredentials;
import com.pelvenia.mitgun.util.Order;
import com.pelvenia.mitgun.util.OrderAdapter;
import com.pelvenia.mitgun.util.PreferenceSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One instance serves as the worker body (Runnable), the target of that worker's messages
 * (Handler.Callback) and the button listener.
 */
public class AllOrdersActivity extends Activity implements Runnable, Handler.Callback,
		View.OnClickListener {
	/**
	 * Null before the first successful fetch and again during every refresh, so hasSelectedOrders,
	 * viewOrderDetails and openScanDelivered return early in that window.
	 */
	private OrderAdapter orderAdapter = null;
	/**
	 * Built by onCreateDialog(0). handleMessage later changes its text, cancels it on error or
	 * dismisses it on success.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Created in onCreate on the UI thread, so messages that the worker thread posts are handled
	 * on the UI thread.
	 */
	private Handler handler = null;
	private String companyCode = null;
	/**
	 * Read once in onCreate. markDelivered uses it to decide whether the signature screen gets a
	 * mode extra.
	 */
	private Boolean signatureCapture = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.allordersscreen);

		try {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			ViewConfiguration config = ViewConfiguration.get(this);
			// Reflection sets the platform's private sHasPermanentMenuKey flag to false on this
			// configuration. Any failure, including a null action bar, is swallowed and the
			// defaults stay.
			java.lang.reflect.Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			// ignore
		}

		// Must exist before any refresh, because run() and parseOrdersXml report every outcome
		// through it.
		this.handler = new Handler(this);
		findViewById(R.id.pickedupScanButton).setOnClickListener(this);
		PreferenceSerializer pref = new PreferenceSerializer(this);
		DriverCompletePreferences prefs = pref.getApplicationPreferences();

		companyCode = prefs.getCompanyCode();
		signatureCapture = prefs.isSignatureCaptureEnabled();

		// GPS is enforced only when the check is not disabled and location is not optional. With
		// GPS off, the driver is sent to the system location settings and this screen closes.
		if (!prefs.isGpsCheckDisabled() && !prefs.isLocationOptional()) {
			LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean satelliteBased = locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!satelliteBased) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		// Refreshes only when an active network is connected. Otherwise the list already shown is
		// kept and a toast explains why.
		if (activeNetwork != null && activeNetwork.isConnected()) {
			refreshOrders();
		} else {
			Toast.makeText(
					getApplicationContext(),
					"Driver Complete.\nInternet connection failure."
							+ "\nScreen data has not been refreshed.",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.pickedupScanButton:
			openScanDelivered();
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Id 0 is the only dialog this screen creates. It is not cancelable, so the driver cannot
		// act on the list while a fetch is running.
		case 0:
			if (progressDialog != null) {
				progressDialog = null;
			}
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Refreshing, please wait...");
			dialog = progressDialog;
			break;

		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.allordersmenu, menu);

		// For this company code, set text to 'No Show' and 'Add Companion'
		PreferenceSerializer pref = new PreferenceSerializer(this);
		DriverCompletePreferences prefs = pref.getApplicationPreferences();

		// companyCode was read in onCreate and is lowercased here, so the match ignores case. For
		// this one code, two items are retitled before any removals below.
		if (companyCode.toLowerCase().equals("supertrans3370")) {
			MenuItem noShowItem = menu.findItem(R.id.allordersScreenDeliveryRefused);
			noShowItem.setTitle("No Show");

			MenuItem addCompanionItem = menu.findItem(R.id.allordersScreenChangePcsMenu);
			addCompanionItem.setTitle("Add Companion");
		}

		// Hide menu items, if needed
		if (prefs.getdisableDeliveryRefused()) {
			menu.removeItem(R.id.allordersScreenDeliveryRefused);
		}
		if (prefs.getdisablePcsWeight()) {
			menu.removeItem(R.id.allordersScreenChangePcsMenu);
		}

		if (prefs.getdisableNotes()) {
			menu.removeItem(R.id.allordersScreenAddNoteMenu);
		}
		if (prefs.getdisableArrivalTime()) {
			menu.removeItem(R.id.allordersScreenArrivalTime);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {

		case R.id.allordersScreenAddNoteMenu:
			addNote();
			return true;
		case R.id.allordersScreenArrivalTime:
			markArrivalTime();
			return true;
		case R.id.allordersScreenBackMenu:
			goBack();
			return true;
		case R.id.allordersScreenChangePcsMenu:
			changePcs();
			return true;
		case R.id.allordersScreenDeliveryRefused:
			confirmDeliveryRefused();
			return true;
		case R.id.allordersScreenMarkDeliveredMenu:
			confirmMarkDelivered();
			return true;
		case R.id.allordersScreenRefreshMenu:
			refreshOrders();
			return true;
		case R.id.allordersScreenViewOrderDetailsMenu:
			viewOrderDetails();
			return true;
		// This is the Up arrow enabled in onCreate; it simply closes the screen.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Drops the adapter first so that actions see no list during the fetch, then shows the
	 * progress dialog and starts a new thread running run(). Each call starts another thread.
	 */
	public synchronized void refreshOrders() {
		if (orderAdapter != null) {
			orderAdapter = null;
		}

		showDialog(0);
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Needs at least one selected order. For example, selected numbers A1 and B2 build "A1,B2,"
	 * and the trailing comma is cut to give "A1,B2", which goes to AddNoteActivity. setBackScreen
	 * records this activity before leaving it.
	 */
	private void addNote() {
		if (!hasSelectedOrders()) {
			return;
		}
		int size = orderAdapter.getCount();
		String orders = "";
		for (int i = 0; i < size; i++) {
			Order order = orderAdapter.getItem(i);
			if (order.isSelected()) {
				orders += order.getOrderNumber() + ",";
			}
		}
		if (!orders.equals("")) {
			orders = orders.substring(0, orders.length() - 1);
			DriverCompleteSession.setBackScreen(this);
			Intent addNoteIntent = new Intent(this, AddNoteActivity.class);
			addNoteIntent.putExtra("com.pelvenia.mitgun.AddNoteOrders", orders);
			startActivity(addNoteIntent);
		} else {
			try {
				DriverCompleteUtility.showError("No orders selected", this);
			} catch (Exception ex) {
				// ignore
			}
		}

	}

	/**
	 * Skips the dialog when the preference says so. Otherwise "yes" runs markDeliveryRefused and
	 * "no" does nothing; confirmMarkDelivered and markArrivalTime follow the same pattern.
	 */
	private void confirmDeliveryRefused() {
		PreferenceSerializer pref = new PreferenceSerializer(this);
		DriverCompletePreferences prefs = pref.getApplicationPreferences();
		if (prefs.isConfirmationSkipped()) {
			markDeliveryRefused();
		} else {
			DialogInterface.OnClickListener yesClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					markDeliveryRefused();
				}
			};
			DialogInterface.OnClickListener noClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing
				}
			};
			DriverCompleteUtility.confirm("Order Delivery Refused?", "Confirmation", this, yesClickListener,
					noClickListener);
		}
	}

	/**
	 * Builds the same comma-joined list of selected order numbers as addNote and hands it to
	 * deliveryRefusedService, started with execute().
	 */
	private void markDeliveryRefused() {
		if (!hasSelectedOrders()) {
			return;
		}
		int size = orderAdapter.getCount();
		String orders = "";
		for (int i = 0; i < size; i++) {
			Order order = orderAdapter.getItem(i);
			if (order.isSelected()) {
				orders += order.getOrderNumber() + ",";
			}
		}

		if (!orders.equals("")) {
			orders = orders.substring(0, orders.length() - 1);
			deliveryRefusedService svc = new deliveryRefusedService(this, orders);
			svc.execute();
		} else {
			try {
				DriverCompleteUtility.showError("No orders selected", this);
			} catch (Exception ex) {
				// ignore
			}
		}
	}

	/**
	 * Requires exactly one selected order. The loop counts selections and keeps the last selected
	 * number, so with two selected the count is 2 and the driver sees "Please select one order
	 * only". A blank order number is treated like no selection.
	 */
	private void changePcs() {
		if (!hasSelectedOrders()) {
			return;
		}

		int size = orderAdapter.getCount();
		int count = 0;
		String orderNumber = null;

		for (int i = 0; i < size; i++) {
			Order oi = orderAdapter.getItem(i);
			if (oi.isSelected()) {
				orderNumber = oi.getOrderNumber();
				count++;
			}
		}

		if (orderNumber == null || orderNumber.trim().length() == 0) {
			try {
				DriverCompleteUtility.showError("No Order Selected", this);
			} catch (Exception e) {
				// ignore
			}
			return;
		}
		if (count > 1) {
			try {
				DriverCompleteUtility.showError("Please select one order only", this);
			} catch (Exception e) {
				// ignore
			}
			return;
		}
		DriverCompleteSession.setBackScreen(this);
		Intent changePcsIntent = new Intent(this, ChangePcsActivity.class);
		changePcsIntent.putExtra("com.pelvenia.mitgun.changepcsordernumber", orderNumber);
		startActivity(changePcsIntent);
	}

	/**
	 * Opens the scan screen only when the list is loaded and not empty; no selection is needed. A
	 * null adapter throws inside the try, and that path also returns.
	 */
	private void openScanDelivered() {
		try {
			int size = orderAdapter.getCount();
			if (size == 0) {
				return;
			}
		} catch (Exception ex) {
			return;
		}
		Intent scanDelIntent = new Intent(this, ScanDeliveredActivity.class);
		startActivity(scanDelIntent);
	}

	private void confirmMarkDelivered() {
		PreferenceSerializer pref = new PreferenceSerializer(this);
		DriverCompletePreferences prefs = pref.getApplicationPreferences();
		if (prefs.isConfirmationSkipped()) {
			markDelivered();
		} else {
			DialogInterface.OnClickListener yesClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					markDelivered();
				}
			};
			DialogInterface.OnClickListener noClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing
				}
			};
			DriverCompleteUtility.confirm("Set Order Status to Complete?", "Confirmation", this, yesClickListener,
					noClickListener);
		}
	}

	/**
	 * Order numbers are comma-joined, and each address is followed by "!,!", so two orders at X
	 * and Y give "X!,!Y!,!". Only the number list has its trailing separator removed. If a
	 * signature is required, the signature screen gets the numbers; otherwise the POD screen gets
	 * numbers and addresses.
	 */
	private void markDelivered() {
		if (!hasSelectedOrders()) {
			return;
		}
		int size = orderAdapter.getCount();
		String orders = "";
		String orderAddress = "";

		for (int i = 0; i < size; i++) {
			Order order = orderAdapter.getItem(i);
			if (order.isSelected()) {
				orders += order.getOrderNumber() + ",";
				orderAddress += order.getOrderAddress() + "!,!";
			}
		}

		if (!orders.equals("")) {
			orders = orders.substring(0, orders.length() - 1);
			DriverCompleteSession.setBackScreen(this);

			PreferenceSerializer pref = new PreferenceSerializer(this);
			DriverCompletePreferences prefs = pref.getApplicationPreferences();

			if (prefs.isSignatureRequired()) {
				Intent signatureCaptureIntent = null;

				// When the signatureCapture preference is off, the extra "DELIVERY" mode is added.
				// When it is on, the same activity is started without that extra.
				if (signatureCapture) {
					signatureCaptureIntent = new Intent(this, SignatureCaptureActivity.class);
				} else {
					signatureCaptureIntent = new Intent(this, SignatureCaptureActivity.class);
					signatureCaptureIntent.putExtra("com.pelvenia.mitgun.signaturemode", "DELIVERY");
				}

				signatureCaptureIntent.putExtra("com.pelvenia.mitgun.signatureorders", orders);
				startActivity(signatureCaptureIntent);
			} else {
				Intent podIntent = new Intent(this, PODActivity.class);
				podIntent.putExtra("com.pelvenia.mitgun.markdeliveredorders", orders);
				podIntent.putExtra("com.pelvenia.mitgun.orderAddress", orderAddress);
				// This rereads the company code from fresh preferences and compares with
				// equalsIgnoreCase, rather than using the field cached in onCreate.
				if (prefs.getCompanyCode().equalsIgnoreCase("supertrans3370")) {
					podIntent.putExtra("com.pelvenia.mitgun.pod", "DriverComplete");
				}
				startActivity(podIntent);
			}
		} else {
			try {
				DriverCompleteUtility.showError("No orders selected", this);
			} catch (Exception e) {
				// ignore
			}
		}
	}

	private void markArrivalTime() {
		PreferenceSerializer pref = new PreferenceSerializer(this);
		DriverCompletePreferences prefs = pref.getApplicationPreferences();
		if (prefs.isConfirmationSkipped()) {
			sendArrivalTime();
		} else {
			DialogInterface.OnClickListener yesClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendArrivalTime();
				}
			};
			DialogInterface.OnClickListener noClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing
				}
			};
			// The time shown is formatted with the default locale when the dialog opens.
			// sendArrivalTime passes only the order numbers to deliveryArrivalService.
			String currentDT = DateFormat.getDateTimeInstance().format(new Date());
			DriverCompleteUtility.confirm("Set Order Delivery Arrival Time to " + currentDT + "?", "Confirmation",
					this, yesClickListener, noClickListener);
		}
	}

	private void sendArrivalTime() {
		if (!hasSelectedOrders()) {
			return;
		}
		int size = orderAdapter.getCount();
		String orders = "";
		for (int i = 0; i < size; i++) {
			Order order = orderAdapter.getItem(i);
			if (order.isSelected()) {
				orders += order.getOrderNumber() + ",";
			}
		}

		if (!orders.equals("")) {
			orders = orders.substring(0, orders.length() - 1);
			deliveryArrivalService svc = new deliveryArrivalService(this, orders);
			svc.execute();
		} else {
			try {
				DriverCompleteUtility.showError("No orders selected", this);
			} catch (Exception e) {
				// ignore
			}
		}

	}

	/**
	 * Requires exactly one selection. The first pass records a flag per row; the second stops at
	 * the second selected row. For example, with rows 1 and 3 selected, row 1 sets seen, and row 3
	 * shows the error and returns.
	 */
	private void viewOrderDetails() {
		int size = 0;
		try {
			size = orderAdapter.getCount();
		} catch (Exception e) {
			try {
				Log.e("PickdupActivity", e.getMessage());
			} catch (Exception err) {
				// ignore
			}
			return;
		}

		if (size == 0) {
			try {
				DriverCompleteUtility.showError("Please select an order first", this);
			} catch (Exception e) {
				// ignore
			}
			return;
		}

		boolean seen = false;
		Order oi = null;

		boolean[] flags = new boolean[size];
		for (int i = 0; i < size; i++) {
			Order order = orderAdapter.getItem(i);
			if (order.isSelected()) {
				flags[i] = true;
			} else {
				flags[i] = false;
			}
		}

		for (int i = 0; i < size; i++) {
			if (flags[i]) {
				if (seen) {
					DriverCompleteUtility.showError("Please select a single order to view details", this);
					return;
				}

				seen = true;
				oi = orderAdapter.getItem(i);
			}
		}

		// Reached when the list is not empty but nothing is selected.
		if (oi == null) {
			try {
				DriverCompleteUtility.showError("Please select an order first", this);
			} catch (Exception e) {
				// Ignore
			}
			return;
		}

		Intent detailsIntent = new Intent(this, AllOrdersDetailsActivity.class);
		detailsIntent.putExtra("com.pelvenia.mitgun.orderNo", oi.getOrderNumber());
		detailsIntent.putExtra("com.pelvenia.mitgun.mapAddress", oi.getMapAddress());
		startActivity(detailsIntent);
	}

	private void goBack() {
		finish();
	}

	/**
	 * Returns true only when the adapter is loaded, not empty and has at least one selected order.
	 * Each false path shows an error dialog, except a null adapter, which is only logged.
	 */
	private boolean hasSelectedOrders() {
		int size = -1;
		try {
			size = orderAdapter.getCount();
		} catch (Exception e) {
			try {
				Log.e("PickedupActivy", " " + e.getMessage());
			} catch (Exception e2) {
				// ignore
			}
			return false;
		}

		if (size == 0) {
			// Let's not return true, since this will
			// cause to proceed in some of the actions.
			// User can't actually do anything with
			// an empty list
			try {
				DriverCompleteUtility.showError("Please select an order first", this);
			} catch (Exception e) {
				// ignore exceptions
			}
			return false;
		}

		boolean seen = false;
		boolean[] flags = new boolean[size];
		for (int i = 0; i < size; i++) {
			Order oi = orderAdapter.getItem(i);
			if (oi.isSelected()) {
				flags[i] = true;
			} else {
				flags[i] = false;
			}
		}

		for (int i = 0; i < size; i++) {
			if (flags[i]) {
				seen = true;
				break;
			}
		}

		if (!seen) {
			try {
				DriverCompleteUtility.showError("No orders selected", this);
			} catch (Exception ex) {
				// ignore
			}
			return false;
		}
		return true;
	}

	@Override
	public void run() {
		InputStream is = null;
		HttpURLConnection conn = null;
		try {
			PreferenceSerializer serializer = new PreferenceSerializer(this);
			DriverCompletePreferences prefs = serializer.getApplicationPreferences();

			// Missing preferences or a blank service URL end the fetch with a -1 message instead
			// of a request.
			if (prefs == null) {
				Message msg = new Message();
				msg.what = -1;
				msg.obj = new Exception("Unable to fetch application preferences");
				handler.sendMessage(msg);
				return;
			}

			String url = prefs.getWebServiceURL();
			if (url == null || url.trim().length() == 0) {
				Message msg = new Message();
				msg.what = -1;
				msg.obj = new Exception(("Unable to fetch web service url"));
				handler.sendMessage(msg);
				return;
			}
			UserLoginCredentials credentials = DriverCompleteSession.getUserLoginCredentials(this);
			String drivernum = credentials.getDriverNo();
			// The query carries the command, driver number and password, each URL-encoded as
			// UTF-8. For example, a driver number "12 A" is sent as "12+A".
			String orderUrl = url + "?command=getallorderslist&" + "drivernum="
					+ URLEncoder.encode(drivernum, "UTF-8") + "&password="
					+ URLEncoder.encode(credentials.getDriverPassword(), "UTF-8");

			URL dispatchUrl = new URL(orderUrl);
			conn = (HttpURLConnection) dispatchUrl.openConnection();
			conn.setRequestProperty("IF-Modified-Since", "05april 2005 15:17:19 GMT");
			conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Language", "en-CA");
			conn.setRequestProperty("Accept", "text/xml");
			// Both timeouts are 20000 ms. A timeout surfaces as an IOException and so ends in a -1
			// message.
			conn.setConnectTimeout(20000); // 20 seconds wait time
			conn.setReadTimeout(20000); // 20 seconds
			// The full request url carries the password, so only the service url is logged
			Log.d("AllOrdersActivity", "Opening url: " + url);
			// Any status other than 200 is turned into an IOException, so it takes the same error
			// path as a network failure.
			int resCode = conn.getResponseCode();
			if (resCode != HttpURLConnection.HTTP_OK) {
				// Something went wrong
				throw new IOException("HTTP Communication Error, PickedupActivity.run: " + resCode);
			}

			// we have received data, update the UI
			Message msg = new Message();
			msg.what = 100;
			msg.obj = "Receiving data from server";
			handler.sendMessage(msg);

			// We have data
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads the whole body into memory 1024 bytes at a time before parsing begins.
			byte[] buf = new byte[1024];
			is = conn.getInputStream();
			int bytesread = -1;
			while ((bytesread = is.read(buf)) != -1) {
				out.write(buf, 0, bytesread);
			}

			// The stream and connection are released and nulled here so the finally block does not
			// release them again.
			is.close();
			is = null;
			conn.disconnect();
			conn = null;
			byte[] temp = out.toByteArray();
			out.close();
			Log.d("PickedupActivity", new String(temp));
			// Parsing runs on this worker thread; parseOrdersXml posts the result itself.
			parseOrdersXml(temp);
		} catch (UnsupportedEncodingException e) {
			// Each of these catches sends the exception as a -1 message, which handleMessage shows
			// as an error dialog.
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			handler.sendMessage(msg);
		} catch (MalformedURLException e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			handler.sendMessage(msg);
		} catch (IOException e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			handler.sendMessage(msg);
		} finally {
			try {
				// Non-null only when an exception left the stream or connection open.
				if (is != null) {
					is.close();
				}

				if (conn != null) {
					conn.disconnect();
				}

			} catch (IOException e) {
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		int type = msg.what;
		Object data = msg.obj;
		boolean handled = true;
		switch (type) {
		case 100:
			progressDialog.setMessage(data.toString());
			break;
		case -1:
			Throwable err = (Throwable) data;
			String errMessage = err.getMessage();
			// Falls back to toString, which includes the exception class name, when the exception
			// has no usable message.
			if (errMessage == null || errMessage.trim().length() == 0) {
				errMessage = err.toString();
			}

			try {
				progressDialog.cancel();
				DriverCompleteUtility.showError(errMessage, this);
			} catch (Exception ex) {
				// Ignore exceptions
			}
			break;
		case 2320:
			progressDialog.dismiss();
			// This cast relies on parseOrdersXml being the only sender of code 2320, and it always
			// sends an Order array.
			Order[] tempOrders = (Order[]) data;
			fillOrders(tempOrders);
			break;
		default:
			break;
		}
		return handled;
	}

	/**
	 * A null array leaves the adapter null. An empty array still installs an empty adapter, so the
	 * actions then report "Please select an order first" instead of doing nothing.
	 */
	private void fillOrders(Order[] orders) {
		if (orders == null) {
			return;
		}
		int length = orders.length;
		Log.d("fillOrders", "Orders length " + length);
		if (length == 0) {
			Toast.makeText(this, "No orders found", Toast.LENGTH_LONG).show();
		}
		// Arrays.asList gives a fixed-size list backed by the array, which the adapter then shows.
		List<Order> orderList = Arrays.asList(orders);
		orderAdapter = new OrderAdapter(this, orderList);
		ListView mainListView = (ListView) findViewById(R.id.mainListView);
		mainListView.setAdapter(orderAdapter);
	}

	/**
	 * Parses the response with DOM and reads every element named "order" anywhere in the document.
	 * Each one supplies its num, address and mapAddress attributes. For example, <order num="7"
	 * address="a" mapAddress="m"/> becomes an Order with number 7, address a and map address m.
	 */
	public void parseOrdersXml(byte[] temp) {
		ByteArrayInputStream in = new ByteArrayInputStream(temp);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(in);
			in.close();
			in = null;

			ArrayList<Order> orderList = new ArrayList<Order>();

			NodeList orderNodes = doc.getElementsByTagName("order");
			int size = orderNodes.getLength();
			for (int i = 0; i < size; i++) {
				Node orderNode = orderNodes.item(i);
				Node orderNumNode = orderNode.getAttributes().getNamedItem("num");
				String ordernum = orderNumNode.getNodeValue();

				Node addressNode = orderNode.getAttributes().getNamedItem("address");
				String address = addressNode.getNodeValue();

				Node mapAddressNode = orderNode.getAttributes().getNamedItem("mapAddress");
				String mapAddress = mapAddressNode.getNodeValue();

				Order order = new Order();
				order.setOrderAddress(address);
				order.setOrderNumber(ordernum);
				order.setMapAddress(mapAddress);
				orderList.add(order);
			}

			// Converts the list to an array because handleMessage casts message 2320 to Order[].
			Order[] tempOrders = new Order[orderList.size()];
			orderList.toArray(tempOrders);
			Message msg = new Message();
			msg.what = 2320;
			msg.obj = tempOrders;
			handler.sendMessage(msg);
		} catch (ParserConfigurationException e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			handler.sendMessage(msg);
		} catch (SAXException e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			handler.sendMessage(msg);
		} catch (IOException e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			handler.sendMessage(msg);
		} finally {
			// in is null after the normal close above, so this closes it only on the error paths.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {

				}
			}
		}
	}

}
