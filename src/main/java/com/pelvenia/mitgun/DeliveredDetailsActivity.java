/*
 * Shows one delivered order's details, fetched from the web service, and opens the per-order
 * action screens. onCreate reads the order number from the intent, sizes the text from the
 * font-size preference and hides the buttons that the preferences disable. Every onResume and the
 * refresh menu call fetchOrderDetails, which clears the shared fields and starts run() on a new
 * thread. run() builds the orderdetails request, stores either the text of the response element or
 * the exception, and posts showOrderDetails to the UI thread, which reports any error and renders
 * the text as HTML. Each action button passes the order number to its screen under that screen's
 * own extra key.
 */
package com.pelvenia.mitgun;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteSession;
import com.pelvenia.mitgun.util.DriverCompleteUtility;
import com.pelvenia.mitgun.util.PreferenceSerializer;

import java.net.URLEncoder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Details of one delivered order, with the actions of the delivered list for it.
 */
public class DeliveredDetailsActivity extends Activity implements Runnable, View.OnClickListener {

	/**
	 * Each id here gets the font size and this activity as its click listener; a button that is in
	 * the layout but not in this list keeps the default size and does nothing on click.
	 */
	private static final int[] BUTTONS = { R.id.deliveredDetailsChangePcsButton,
			R.id.deliveredDetailsCreateReturnOrderButton, R.id.deliveredDetailsChangeWeightButton,
			R.id.deliveredDetailsChangeWaitTimeButton, R.id.deliveredDetailsUpdatePodButton,
			R.id.deliveredDetailsCaptureSignatureButton, R.id.deliveredDetailsAddNoteButton,
			R.id.deliveredDetailsBackButton };

	/**
	 * The order number used by the title, the request and every action screen.
	 */
	private String orderNo = null;
	/**
	 * Null until a fetch succeeds; showOrderDetails replaces null with a fallback message.
	 */
	private String orderDetailsString = null;
	/**
	 * Set by run() when the fetch fails, and cleared before each fetch so an old error is not
	 * shown again.
	 */
	private Exception error = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deliveredorderdetails);
		orderNo = getIntent().getStringExtra("com.pelvenia.mitgun.orderNo");
		if (getActionBar() != null)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("Order No " + orderNo);
		DriverCompletePreferences prefs = new PreferenceSerializer(this).getApplicationPreferences();
		// Applied in dip, so a value of 16 gives 16 density-independent pixels on any screen.
		int fontSize = prefs.getFontSize();
		((TextView) findViewById(R.id.deliveredDetailsView)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		for (int id : BUTTONS) {
			((TextView) findViewById(id)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			findViewById(id).setOnClickListener(this);
		}
		// hide disabled buttons
		if (prefs.getdisableReturnOrder())
			findViewById(R.id.deliveredDetailsCreateReturnOrderButton).setVisibility(View.GONE);
		// A single preference hides both the pieces button and the weight button.
		if (prefs.getdisablePcsWeight()) {
			findViewById(R.id.deliveredDetailsChangePcsButton).setVisibility(View.GONE);
			findViewById(R.id.deliveredDetailsChangeWeightButton).setVisibility(View.GONE);
		}
		if (prefs.getdisableWaitTime())
			findViewById(R.id.deliveredDetailsChangeWaitTimeButton).setVisibility(View.GONE);
		if (prefs.getdisableNotes())
			findViewById(R.id.deliveredDetailsAddNoteButton).setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetching on every resume keeps the text current when the user comes back from an
		// action screen.
		fetchOrderDetails();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.orderdetailsmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.orderDetailsScreenRefreshMenu:
			fetchOrderDetails();
			return true;
		// The action-bar up arrow and the back menu item both just finish this screen.
		case android.R.id.home:
		case R.id.orderDetailsScreenBackMenu:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.deliveredDetailsChangePcsButton:
			open(ChangePcsActivity.class, "com.pelvenia.mitgun.changepcsordernumber");
			break;
		case R.id.deliveredDetailsCreateReturnOrderButton:
			// Only this action asks first. Yes opens the return-order screen; No does nothing, and
			// the dialog closes.
			DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					open(CreateReturnOrderActivity.class, "com.pelvenia.mitgun.orders");
				}
			};
			DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			};
			DriverCompleteUtility.confirm("Create Return Order?", "Confirmation", this, yesListener, noListener);
			break;
		case R.id.deliveredDetailsChangeWeightButton:
			open(ChangeWeightActivity.class, "com.pelvenia.mitgun.changeweightorders");
			break;
		case R.id.deliveredDetailsChangeWaitTimeButton:
			open(ChangeWaitingTimeActivity.class, "com.pelvenia.mitgun.changewaitingtimeorders");
			break;
		case R.id.deliveredDetailsUpdatePodButton:
			open(UpdatePODActivity.class, "com.pelvenia.mitgun.updatepodorders");
			break;
		case R.id.deliveredDetailsCaptureSignatureButton:
			open(SignatureCaptureActivity.class, "com.pelvenia.mitgun.signatureorders");
			break;
		case R.id.deliveredDetailsAddNoteButton:
			open(AddNoteActivity.class, "com.pelvenia.mitgun.AddNoteOrders");
			break;
		case R.id.deliveredDetailsBackButton:
			finish();
			break;
		}
	}

	private void open(Class<?> screen, String ordersExtra) {
		// Registers this activity with DriverCompleteSession before each action screen starts.
		DriverCompleteSession.setBackScreen(this);
		Intent intent = new Intent(this, screen);
		intent.putExtra(ordersExtra, orderNo);
		startActivity(intent);
	}

	private void fetchOrderDetails() {
		// Both fields are reset first, so the result of an earlier fetch cannot be shown if this
		// one fails.
		orderDetailsString = null;
		error = null;
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Shows what run() fetched, on the UI thread once it has finished.
	 */
	private void showOrderDetails() {
		// The error dialog is shown and the fallback text still fills the view, so the view always
		// gets some text.
		if (error != null) {
			String message = error.getMessage();
			// Some exceptions carry no message; toString still gives at least the class name.
			if (message == null || message.trim().length() == 0)
				message = error.toString();
			DriverCompleteUtility.showError(message, this);
		}
		if (orderDetailsString == null)
			orderDetailsString = "Unable to fetch order details for order no " + orderNo;
		TextView orderView = (TextView) findViewById(R.id.deliveredDetailsView);
		// All three kinds of line break become <br> before parsing, because Html.fromHtml treats
		// raw newlines as spaces. \r\n is replaced first, so it yields one break, not two.
		orderView.setText(Html.fromHtml(orderDetailsString.replace("\r\n", "<br>")
				.replace("\r", "<br>").replace("\n", "<br>")));
		// Makes the links in the rendered HTML tappable.
		orderView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Fetches the order details from the server, off the UI thread.
	 */
	public void run() {
		try {
			DriverCompletePreferences prefs = new PreferenceSerializer(this).getApplicationPreferences();
			// A missing or blank service URL fails early with a readable message instead of
			// producing a malformed request.
			if (prefs == null || prefs.getWebServiceURL() == null || prefs.getWebServiceURL().trim().length() == 0)
				throw new Exception("Unable to fetch web service url");
			String driverNo = DriverCompleteSession.getUserLoginCredentials(this).getDriverNo();
			// For example, driver 101 and order 5004 give
			// "<url>?command=orderdetails&drivernum=101&ordernum=5004". Both values are
			// URL-encoded, so a space or an & in them cannot break the query.
			String url = prefs.getWebServiceURL() + "?command=orderdetails&drivernum="
					+ URLEncoder.encode(driverNo, "UTF-8") + "&ordernum=" + URLEncoder.encode(orderNo, "UTF-8");
			XMLparser parser = new XMLparser();
			Element response = (Element) parser.getDomElement(parser.getXmlFromUrl(url))
					.getElementsByTagName("response").item(0);
			if (response == null)
				throw new Exception("response node is null");
			// A missing code attribute reads as an empty string, and parsing it throws
			// NumberFormatException, which ends in error like any other failure.
			if (Integer.parseInt(response.getAttribute("code")) != 0)
				throw new Exception("Error: " + response.getAttribute("description"));
			// Only the first child's value is used, so the details must be a single text or CDATA
			// node inside response. An element child has a null value, which leads to the fallback
			// text.
			Node child = response.getFirstChild();
			if (child != null)
				orderDetailsString = child.getNodeValue();
		} catch (Exception ex) {
			error = ex;
		}
		// Posted whether or not the fetch failed, so the view always updates, and only from the UI
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				showOrderDetails();
			}
		});
	}
}
