/*
 * Collects one waybill number per order for a comma-separated order list and sends them all in one
 * savewaybill request. onCreate splits the list from the intent and adds one row per order, in
 * list order. saveWaybills reads the rows back by index, builds the URL and starts run() on a
 * worker thread. run() checks the response and posts saved() to the UI thread. saved() either
 * shows the error and keeps the screen, or continues the pickup when the MarkPickup extra is set,
 * and then finishes.
 */
package com.pelvenia.mitgun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteSession;
import com.pelvenia.mitgun.util.DriverCompleteUtility;
import com.pelvenia.mitgun.util.PreferenceSerializer;
import com.pelvenia.mitgun.webservice.MarkPickedUpExecutorService;

import java.net.URLEncoder;

import org.w3c.dom.Element;

/**
 * Takes a waybill number for each order at pickup, saves them and, when asked, goes on with the
 * pickup.
 */
public class WaybillActivity extends Activity implements Runnable, View.OnClickListener {

	/**
	 * Kept in the same order as the rows, so orders[i] names the order of row i in error messages.
	 */
	private String[] orders = null;
	private boolean markPickup = false;
	private String requestURL = null;
	private Exception error = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.waybill);
		if (getActionBar() != null)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
		// For example, "5001,5002" gives two rows labelled 5001 and 5002; a list with no comma
		// gives a single row.
		orders = intent.getStringExtra("com.pelvenia.mitgun.waybillOrders").split(",");
		markPickup = intent.getBooleanExtra("com.pelvenia.mitgun.waybillOrders.MarkPickup", false);
		LinearLayout rows = (LinearLayout) findViewById(R.id.waybillScreenPlaceHolder0);
		for (String order : orders) {
			// Inflated with attachToRoot false, so the addView below adds the row exactly once,
			// using the parent's layout params.
			View row = getLayoutInflater().inflate(R.layout.waybillitems, rows, false);
			((TextView) row.findViewById(R.id.waybillRowTextView)).setText(order);
			rows.addView(row);
		}
		Button saveButton = (Button) findViewById(R.id.waybillScreenSaveButton);
		saveButton.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.waybillmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.waybillScreenSaveMenu:
			saveWaybills();
			return true;
		case android.R.id.home:
		case R.id.waybillScreenBackMenu:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.waybillScreenSaveButton)
			saveWaybills();
	}

	private void saveWaybills() {
		LinearLayout rows = (LinearLayout) findViewById(R.id.waybillScreenPlaceHolder0);
		String waybills = "";
		// Stops at the first empty field and focuses it, so nothing is sent until every order has
		// a number.
		for (int i = 0; i < rows.getChildCount(); i++) {
			EditText field = (EditText) rows.getChildAt(i).findViewById(R.id.waybillRowEditView);
			String waybill = field.getText().toString().trim();
			if (waybill.length() == 0) {
				DriverCompleteUtility.showError("Please enter the waybill number for order " + orders[i], this);
				field.requestFocus();
				return;
			}
			// For example, rows holding W1 and W2 give "W1,W2", in the same positions as the
			// orders in the order list.
			waybills += (i == 0 ? "" : ",") + waybill;
		}
		// The order list is sent exactly as received rather than rebuilt, so it lines up with the
		// waybill list by position.
		String orderList = getIntent().getStringExtra("com.pelvenia.mitgun.waybillOrders");
		try {
			// Any exception while building the request goes straight to saved(), which is safe to
			// call here because this method already runs on the UI thread.
			DriverCompletePreferences prefs = new PreferenceSerializer(this).getApplicationPreferences();
			String driverNo = DriverCompleteSession.getUserLoginCredentials(this).getDriverNo();
			requestURL = prefs.getWebServiceURL() + "?command=savewaybill&drivernum="
					+ URLEncoder.encode(driverNo, "UTF-8") + "&ordernum=" + URLEncoder.encode(orderList, "UTF-8")
					+ "&waybill=" + URLEncoder.encode(waybills, "UTF-8");
			// Cleared before sending, so saved() reflects only this attempt.
			error = null;
			Thread thread = new Thread(this);
			thread.start();
		} catch (Exception ex) {
			error = ex;
			saved();
		}
	}

	/**
	 * Shows the error, or goes on once run() has sent the waybills (on the UI thread).
	 */
	private void saved() {
		if (error != null) {
			String message = error.getMessage();
			if (message == null || message.trim().length() == 0)
				message = error.toString();
			DriverCompleteUtility.showError(message, this);
			return;
		}
		// The pickup step runs only after the waybills were saved without error.
		if (markPickup)
			markPickedUp(getIntent().getStringExtra("com.pelvenia.mitgun.waybillOrders"));
		finish();
	}

	/**
	 * The pickup as the dispatched screen goes on after its waybill check.
	 */
	private void markPickedUp(String orderList) {
		DriverCompletePreferences prefs = new PreferenceSerializer(this).getApplicationPreferences();
		// When a signature is required on pickup, the signature screen takes over the pickup;
		// otherwise the orders are marked at once through MarkPickedUpExecutorService.
		if (prefs.isAskSignatureOnPickup()) {
			Intent signIntent = new Intent(this, SignatureCaptureActivityForPickup.class);
			signIntent.putExtra("com.pelvenia.mitgun.signatureorderspickup", orderList);
			startActivity(signIntent);
		} else {
			MarkPickedUpExecutorService pickupService = new MarkPickedUpExecutorService(this, orderList, null);
			pickupService.executeMarkAsPickup();
		}
	}

	/**
	 * Sends the waybills, off the UI thread.
	 */
	public void run() {
		try {
			XMLparser parser = new XMLparser();
			Element response = (Element) parser.getDomElement(parser.getXmlFromUrl(requestURL))
					.getElementsByTagName("response").item(0);
			if (response == null)
				throw new Exception("response node is null");
			// Only code 0 counts as success; any other code throws with the server's description,
			// which the dialog then shows.
			if (Integer.parseInt(response.getAttribute("code")) != 0)
				throw new Exception("Error: " + response.getAttribute("description"));
		} catch (Exception ex) {
			error = ex;
		}
		// Posted on success and on failure alike, because saved() decides what happens next.
		runOnUiThread(new Runnable() {
			public void run() {
				saved();
			}
		});
	}
}
