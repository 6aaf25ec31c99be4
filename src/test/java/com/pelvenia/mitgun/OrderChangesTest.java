/*
 * Tests the screens that change orders: transfer, pieces, weight, waiting times and notes, each
 * reached by ticking orders in a list and choosing a menu item. Every change is checked on the
 * stub server record through order(), and pendingDispatches counts the requests the app queued
 * locally. When the server cannot be reached, the change is stored in the pending_dispatches
 * table. Opening the login screen later resends the queued requests and empties the table.
 * Requests the server refuses are shown as errors and are not queued.
 */
package com.pelvenia.mitgun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelvenia.mitgun.util.FailedDispatchHandler;
import com.pelvenia.mitgun.util.PreferenceSerializer;

import com.sun.net.httpserver.HttpServer;

import dispatch.DispatchServer;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Transfer, pieces, weight, waiting time and notes; changes made offline are queued and resent. */
public class OrderChangesTest extends StubTest {

	@Test
	public void transferGivesTheOrdersToTheTypedDriver() throws Exception {
		// fromMainMenu, from StubTest, logs the driver in and opens the list behind the given main
		// menu button.
		Activity list = fromMainMenu("101", R.id.mainMenuDispatchedButton);
		Screens.tick(list, "5001", "5002");
		Screens.menu(list, R.id.dispatchedScreenTransferMenu);
		Activity transfer = Screens.open(Screens.started(list));
		Screens.click(transfer, R.id.transferOrderScreenTransferButton);
		// An empty driver number is refused locally, without a request.
		assertEquals("Enter the driver to whom you wish to transfer this order", Screens.dialogMessage());
		Screens.type(transfer, R.id.transferOrderScreenDriverNoField, "999");
		Screens.click(transfer, R.id.transferOrderScreenTransferButton);
		Screens.waitFor(() -> "Error: Unknown driver 999".equals(Screens.dialogMessage()));
		// A refusal from the server is an answer, not a failure to reach it, so nothing is queued.
		assertEquals(0, pendingDispatches());
		Screens.type(transfer, R.id.transferOrderScreenDriverNoField, "104");
		Screens.click(transfer, R.id.transferOrderScreenTransferButton);
		// Waits for the second order and then checks the first, since both are sent in the same
		// transfer.
		Screens.waitFor(() -> "104".equals(order("5002").get("driver")));
		assertEquals("104", order("5001").get("driver"));
	}

	@Test
	public void piecesAreListedByPackageTypeAndChanged() throws Exception {
		Activity list = fromMainMenu("101", R.id.mainMenuPickedUpButton);
		// Tapping a row's text opens that order's details screen.
		Screens.shown(list).get(0).findViewById(R.id.rowTextView).performClick();
		Activity details = Screens.open(Screens.started(list));
		Screens.click(details, R.id.pickedupDetailsChangePcsButton);
		Activity pieces = Screens.open(Screens.started(details));
		List<View> rows = Screens.shown(pieces, R.id.changePcsScreenMainList);
		// Rows come from the order's packages, one per package type.
		assertEquals("Box", ((TextView) rows.get(0).findViewById(R.id.changePcsItemsPackageDescription)).getText().toString());
		assertEquals("2", ((TextView) rows.get(0).findViewById(R.id.changePcsItemsPackageOrderQty)).getText().toString());
		assertEquals("Pallet", ((TextView) rows.get(1).findViewById(R.id.changePcsItemsPackageDescription)).getText().toString());
		((TextView) rows.get(1).findViewById(R.id.changePcsItemsPackageOrderQty)).setText("4");
		Screens.click(pieces, R.id.changePcsSaveButton);
		Screens.waitFor(pieces::isFinishing);
		// The stub stores packages as type:count pairs, so the unchanged Box row keeps 2 and the
		// Pallet row now carries 4.
		assertEquals("1:2,3:4", order("5003").get("packages"));
	}

	@Test
	public void weightAndWaitingTimesOfTheTickedOrders() throws Exception {
		// Order 5004 is moved to picked up in the stub so it appears in the list and can be ticked
		// with 5003.
		stub.find("order", "num", "5004").put("state", "pickedup");
		Activity list = fromMainMenu("101", R.id.mainMenuPickedUpButton);
		Screens.tick(list, "5003", "5004");
		Screens.menu(list, R.id.pickedupScreenChangeWeightMenu);
		Activity weight = Screens.open(Screens.started(list));
		Screens.click(weight, R.id.changeWeightScreenSaveButton);
		assertEquals("Please enter the weight", Screens.dialogMessage());
		Screens.type(weight, R.id.changeWeightScreenWeightField, "11");
		Screens.click(weight, R.id.changeWeightScreenSaveButton);
		Screens.waitFor(weight::isFinishing);
		// One weight is applied to every ticked order.
		assertEquals("11", order("5003").get("weight"));
		assertEquals("11", order("5004").get("weight"));

		Screens.menu(list, R.id.pickedupScreenChangeWaitTimesMenu);
		Activity wait = Screens.open(Screens.started(list));
		Screens.type(wait, R.id.changeWaitingTimeScreenDeliveryField, "15");
		Screens.click(wait, R.id.changeWaitingTimeScreenSaveButton);
		// A delivery time alone is refused, because the pickup time is also required.
		assertEquals("Enter the waiting time at pickup location", Screens.dialogMessage());
		Screens.type(wait, R.id.changeWaitingTimeScreenPickupField, "10");
		Screens.click(wait, R.id.changeWaitingTimeScreenSaveButton);
		Screens.waitFor(wait::isFinishing);
		assertEquals("10", order("5004").get("pickupWait"));
		assertEquals("15", order("5004").get("deliveryWait"));
	}

	@Test
	public void notesTypedOrScanned() throws Exception {
		Activity list = fromMainMenu("101", R.id.mainMenuDispatchedButton);
		Screens.tick(list, "5001");
		Screens.menu(list, R.id.dispatchedScreenAddNoteMenu);
		Activity note = Screens.open(Screens.started(list));
		Screens.click(note, R.id.addNoteScreenSaveNoteButton);
		assertEquals("Enter the note text", Screens.dialogMessage());
		Screens.type(note, R.id.addNoteScreenNotesTextField, "Side door ");
		// The scanned code is added after the typed text. With the trailing space, this gives the
		// "Side door barcode=PKG-77," stored below.
		Screens.scan(note, R.id.addNoteScreenScanBarcodeButton, "PKG-77");
		Screens.click(note, R.id.addNoteScreenSaveNoteButton);
		Screens.waitFor(note::isFinishing);
		assertEquals("Side door barcode=PKG-77,", order("5001").get("notes"));
	}

	/** A note the server refuses, or answers with a code that is not a number, is shown as an error. */
	@Test
	public void aRefusedNoteIsShownNotQueued() throws Exception {
		login("101");
		// The note screen is opened directly, with the order number passed in its extra.
		Activity note = Robolectric.buildActivity(AddNoteActivity.class,
				new Intent().putExtra("com.pelvenia.mitgun.AddNoteOrders", "5001")).setup().get();
		Screens.type(note, R.id.addNoteScreenNotesTextField, "Side door");
		// This server answers with a refusal code and description, and the description becomes the
		// dialog text.
		HttpServer server = Screens.serve(200, "<response code=\"2\" description=\"Order is closed\"/>");
		Screens.click(note, R.id.addNoteScreenSaveNoteButton);
		Screens.waitFor(() -> "Order is closed".equals(Screens.dialogMessage()));
		server.stop(0);
		server = Screens.serve(200, "<response code=\"\"/>");
		Screens.click(note, R.id.addNoteScreenSaveNoteButton);
		// An empty code produces the message of a NumberFormatException, which is shown as the
		// error.
		Screens.waitFor(() -> "For input string: \"\"".equals(Screens.dialogMessage()));
		server.stop(0);
		// Neither refusal is queued, and the screen stays open so the note can be retried.
		assertEquals(0, pendingDispatches());
		assertFalse(note.isFinishing());
	}

	/**
	 * Counts the queued requests in the pending_dispatches table of the database that
	 * PreferenceSerializer opens. count(*) always yields one row, so moveToFirst finds it, and the
	 * database is closed even when the query throws.
	 */
	static int pendingDispatches() {
		SQLiteDatabase db = new PreferenceSerializer(RuntimeEnvironment.getApplication()).getReadableDatabase();
		try (Cursor cursor = db.rawQuery("select count(*) from pending_dispatches", null)) {
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			db.close();
		}
	}

	@Test
	public void changesMadeOfflineAreQueuedAndResentOnTheLoginScreen() throws Exception {
		Activity list = fromMainMenu("101", R.id.mainMenuPickedUpButton);
		Screens.tick(list, "5003");
		// With the stub stopped, the weight request cannot reach the server and is queued instead.
		stub.stop();
		Screens.menu(list, R.id.pickedupScreenChangeWeightMenu);
		Activity weight = Screens.open(Screens.started(list));
		Screens.type(weight, R.id.changeWeightScreenWeightField, "13");
		Screens.click(weight, R.id.changeWeightScreenSaveButton);
		// The screen still closes after a request has been queued.
		Screens.waitFor(weight::isFinishing);
		assertEquals(1, pendingDispatches());

		// The stub is restarted on the same port, so the saved service URL reaches it again.
		// DEFAULT_DATA resets the stub records.
		stub = DispatchServer.start(DispatchServer.DEFAULT_DATA, stub.port());
		// Opening the login screen is what resends the queue.
		Robolectric.setupActivity(DriverCompleteLoginActivity.class);
		Screens.waitFor(() -> "13".equals(order("5003").get("weight")));
		// Each resent request leaves the table, so the queue empties.
		Screens.waitFor(() -> pendingDispatches() == 0);
	}

	@Test
	public void aQueuedPostIsResentWithItsBody() throws Exception {
		// An arbitrary byte array, checked only for surviving the round trip byte for byte.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13 };
		// The body is Base64 text, URL-encoded as a form field, so the resend has to keep the POST
		// body and not only the URL.
		String body = "signature=" + URLEncoder.encode(Base64.getEncoder().encodeToString(png), "UTF-8");
		// The queue entry is written directly, as a failed request would have left it.
		new FailedDispatchHandler(RuntimeEnvironment.getApplication()).serialize(new FailedDispatchHandler.FailedDispatch(
				stub.url() + "?command=capturesignature&drivernum=101&imagetype=png&ordernum=5003", body,
				"CAPTURE_SIGNATURE_DELIVERED", new Handler(Looper.getMainLooper())));
		Robolectric.setupActivity(DriverCompleteLoginActivity.class);
		// The stub files this signature under the order number followed by "/delivery".
		Screens.waitFor(() -> stub.signature("5003/delivery") != null);
		assertTrue(Arrays.equals(png, stub.signature("5003/delivery")));
	}
}
