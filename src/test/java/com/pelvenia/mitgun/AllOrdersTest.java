/*
 * Drives the all-orders list and details screens under Robolectric, logged in as driver 101, and
 * checks both the screens and the records reached through stub.find. The helpers open the list
 * after login, and open a ticked order's details through the view-details menu. The tests cover
 * printing a receipt to a bonded Bluetooth device, a slow server held back by a latch, the two
 * mark-delivered paths, and the arrival, note, pieces, scan and refused actions.
 */
package com.pelvenia.mitgun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The all-orders list and details screens, joined from another version, through the stand-ins. */
public class AllOrdersTest extends StubTest {

	/**
	 * Login comes first, so the setup that builds the list already has the driver.
	 */
	private Activity allOrders(String driverNo) throws Exception {
		login(driverNo);
		return Robolectric.buildActivity(AllOrdersActivity.class).setup().get();
	}

	private Activity details(Activity list, String order) throws Exception {
		// Ticks the order, picks the view-details menu item, then starts the intent the list fired
		// and returns the details screen.
		Screens.tick(list, order);
		Screens.menu(list, R.id.allordersScreenViewOrderDetailsMenu);
		return Screens.open(Screens.started(list));
	}

	@Test
	public void allTheDriversOrdersAndTheReceiptPrinted() throws Exception {
		// The permission and one bonded device let the details screen find a printer; without them
		// it reports that no printers are available, as the third test shows.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice("00:11:22:33:44:55")));
		Activity list = allOrders("101");
		// Driver 101 has four orders in the list.
		assertEquals(4, Screens.shown(list).size());

		Activity details = details(list, "5004");
		// The details load in the background, so the test polls until the text arrives.
		Screens.waitFor(() -> Screens.text(details, R.id.allOrdersDetailsView).startsWith("Order 5004"));
		String text = Screens.text(details, R.id.allOrdersDetailsView);
		// The receipt text must not appear on screen, even though it is printed.
		assertFalse("the receipt goes to the printer only", text.contains("receipt"));
		Screens.waitFor(() -> "Print Completed".equals(ShadowToast.getTextOfLatestToast()));
		// The whole printed receipt, line by line, as captured by the screen's printer field.
		assertEquals("Demo Couriers receipt\nOrder 5004\nTo: 8 Bridge Street, Riverton, 20005\nPOD: J. Smith\n"
				+ "Driver: Ann Baker\n", ((AllOrdersDetailsActivity) details).printer.getPrintedText());
	}

	/** The details come while the screen stays usable; the receipt the printer is ready for waits for them. */
	@Test
	public void detailsAndReceiptWhileTheServerIsSlow() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice("00:11:22:33:44:55")));
		login("101");
		// The latch holds back the served reply until it is released, so the test can inspect the
		// screen in the middle of the request.
		CountDownLatch gate = new CountDownLatch(1);
		HttpServer server = Screens.serve(200, "<orderdetails><response code=\"0\"><![CDATA[<b>Order 5004</b><br>]]></response>"
				+ "<printreceipt>Receipt 5004</printreceipt></orderdetails>", gate);
		AllOrdersDetailsActivity details = Screens.open(new Intent(RuntimeEnvironment.getApplication(), AllOrdersDetailsActivity.class)
				.putExtra("com.pelvenia.mitgun.orderNo", "5004").putExtra("com.pelvenia.mitgun.mapAddress", "8 Bridge Street"));
		// While the reply is held, the text is still empty and a dialog is showing, so the screen
		// did not block on the fetch.
		assertEquals("", Screens.text(details, R.id.allOrdersDetailsView));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		gate.countDown();
		Screens.waitFor(() -> "Print Completed".equals(ShadowToast.getTextOfLatestToast()));
		// The HTML from the CDATA is rendered: the bold tag disappears and <br> becomes a newline.
		assertEquals("Order 5004\n", Screens.text(details, R.id.allOrdersDetailsView));
		// The printreceipt element is what gets printed.
		assertEquals("Receipt 5004\n", details.printer.getPrintedText());
		server.stop(0);
	}

	@Test
	public void markDeliveredThroughSignatureOrStraightToPod() throws Exception {
		Activity list = allOrders("101");
		Screens.tick(list, "5003");
		Screens.menu(list, R.id.allordersScreenMarkDeliveredMenu);
		// With the default company settings, marking delivered asks first and then opens signature
		// capture for the ticked order.
		assertEquals("Set Order Status to Complete?", Screens.dialogMessage());
		Screens.answer(YES);
		Intent signature = Screens.started(list);
		assertEquals(SignatureCaptureActivity.class.getName(), signature.getComponent().getClassName());
		assertEquals("5003", signature.getStringExtra("com.pelvenia.mitgun.signatureorders"));

		// Changing the company record and rebuilding the list makes the details button skip both
		// the signature and the confirmation and open POD directly.
		stub.find("company", "id", "DEMO").put("SignatureRequired", "false");
		stub.find("company", "id", "DEMO").put("SkipConfirmation", "true");
		list = allOrders("101");
		Activity details = details(list, "5003");
		// This test sets up no Bluetooth, so the details screen shows a toast that no printers are
		// available.
		assertEquals("No printers available", ShadowToast.getTextOfLatestToast());
		Screens.click(details, R.id.allOrdersDetailsMarkDeliveredButton);
		Intent pod = Screens.started(details);
		assertEquals(PODActivity.class.getName(), pod.getComponent().getClassName());
		assertEquals("5003", pod.getStringExtra("com.pelvenia.mitgun.markdeliveredorders"));
	}

	@Test
	public void arrivalRefusedNotePiecesAndScan() throws Exception {
		Activity list = allOrders("101");
		Screens.tick(list, "5003");
		Screens.menu(list, R.id.allordersScreenArrivalTime);
		Screens.answer(YES);
		// The arrival time is saved in the background, so the test waits for the toast before
		// checking the order record.
		Screens.waitFor(() -> "Delivery Arrival Time Saved".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(stub.find("order", "num", "5003").get("deliveryArrival"));

		Screens.menu(list, R.id.allordersScreenAddNoteMenu);
		assertEquals("5003", Screens.started(list).getStringExtra("com.pelvenia.mitgun.AddNoteOrders"));
		// Ticking 5004 as well makes the single-order action refuse. Ticking 5004 again unticks it
		// and leaves only 5003, which the pieces screen then receives.
		Screens.tick(list, "5004");
		Screens.menu(list, R.id.allordersScreenChangePcsMenu);
		assertEquals("Please select one order only", Screens.dialogMessage());
		Screens.tick(list, "5004");
		Screens.menu(list, R.id.allordersScreenChangePcsMenu);
		assertEquals("5003", Screens.started(list).getStringExtra("com.pelvenia.mitgun.changepcsordernumber"));
		Screens.click(list, R.id.pickedupScanButton);
		assertEquals(ScanDeliveredActivity.class.getName(), Screens.started(list).getComponent().getClassName());

		// 5003 is still the only ticked order, so its details open.
		Screens.menu(list, R.id.allordersScreenViewOrderDetailsMenu);
		Activity details = Screens.open(Screens.started(list));
		Screens.click(details, R.id.allOrdersDetailsDeliveryRefusedButton);
		Screens.answer(YES);
		// The refusal is confirmed with Yes and ends with the order's state set to refused.
		Screens.waitFor(() -> "refused".equals(stub.find("order", "num", "5003").get("state")));
	}
}
