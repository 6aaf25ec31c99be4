/*
 * Drives the dispatched list, its details and the screens it leads to, then checks the stub
 * service's record of each order. Actions go out after a confirmation dialog, and their effect is
 * polled for with waitForState because it reaches the stub some time after the answer. Company
 * flags set in the stub before the list opens choose the route mark picked up takes: straight to
 * picked up, through the waybill screen, or through signature and proof of pickup. refused and
 * signAndGiveProof are shared steps; refused swaps in a one-reply server and always restores the
 * stub's URL.
 */
package com.pelvenia.mitgun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Accept, reject, pickup arrival, the three routes of mark picked up, scan picked up, transfer. */
public class DispatchedActionsTest extends StubTest {

	private void waitForState(String num, String state) throws InterruptedException {
		// The order is re-read from the stub on every poll; calling equals on the expected state
		// keeps waiting while the state is still null.
		Screens.waitFor(() -> state.equals(order(num).get("state")));
	}

	@Test
	public void acceptAndRejectFromTheListAndTheDetails() throws Exception {
		Activity list = fromMainMenu("101", R.id.mainMenuDispatchedButton);
		Screens.tick(list, "5001");
		Screens.menu(list, R.id.dispatchedScreenAcceptMenu);
		assertEquals("Accept Order?", Screens.dialogMessage());
		Screens.answer(YES);
		waitForState("5001", "accepted");
		Screens.waitFor(() -> "Order accepted successfully".equals(ShadowToast.getTextOfLatestToast()));
		// Waiting for the progress dialog to close makes the reject below start with no accept
		// still running.
		Screens.waitFor(() -> !((DispatchedActivity) list).getProgressDialog().isShowing());

		Screens.tick(list, "5002");
		Screens.menu(list, R.id.dispatchedScreenRejectMenu);
		Screens.answer(YES);
		waitForState("5002", "rejected");
		Screens.waitFor(() -> "Order rejected successfully".equals(ShadowToast.getTextOfLatestToast()));
		Screens.menu(list, R.id.dispatchedScreenRefreshMenu);
		// Of the two orders, one was rejected, so a refresh must leave a single row.
		Screens.waitFor(() -> Screens.rows(list).size() == 1);

		// a new list screen, so that no refresh of the old one still on its way can show the old list
		order("5002").put("state", "dispatched");
		Activity again = Robolectric.setupActivity(DispatchedActivity.class);
		Screens.waitFor(() -> Screens.rows(again).size() == 2);
		// The second row is expected to be 5002, which the final wait on its state confirms.
		Screens.rows(again).get(1).findViewById(R.id.rowTextView).performClick();
		Activity details = Screens.open(Screens.started(again));
		Screens.click(details, R.id.dispatchedDetailsAcceptButton);
		Screens.answer(YES);
		waitForState("5002", "accepted");
	}

	@Test
	public void pickupArrivalIsSavedOrRefusedWithoutRights() throws Exception {
		Activity list = fromMainMenu("101", R.id.mainMenuDispatchedButton);
		Screens.tick(list, "5001");
		Screens.menu(list, R.id.dispatchedScreenArrivalTimeMenu);
		Screens.answer(YES);
		Screens.waitFor(() -> "Pickup Arrival Time Saved".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(order("5001").get("pickupArrival"));

		// Driver 103 lacks the rights, so the dialog opens with No rights. and the stub keeps no
		// arrival for order 5007.
		list = fromMainMenu("103", R.id.mainMenuDispatchedButton);
		Screens.tick(list, "5007");
		Screens.menu(list, R.id.dispatchedScreenArrivalTimeMenu);
		Screens.answer(YES);
		Screens.waitFor(() -> Screens.dialogMessage().startsWith("No rights."));
		assertEquals(null, order("5007").get("pickupArrival"));
	}

	/** Has the web service give that reply to the action on order 5001, and waits for the error. */
	private void refused(int action, String reply, String error) throws Exception {
		Activity list = fromMainMenu("101", R.id.mainMenuDispatchedButton);
		Screens.tick(list, "5001");
		HttpServer server = Screens.serve(200, reply);
		try {
			Screens.menu(list, action);
			Screens.answer(YES);
			Screens.waitFor(() -> error.equals(Screens.dialogMessage()));
			// The list must also end up with no rows while this server is still answering.
			Screens.waitFor(() -> Screens.rows(list).isEmpty());
		} finally {
			// The finally block restores the stub's URL even when a wait fails, so one failing
			// reply does not leave later calls aimed at a stopped server.
			server.stop(0);
			Screens.savePreferences(stub.url());
		}
	}

	@Test
	public void refusalsAndBadRepliesAreShownAndNotQueued() throws Exception {
		// Code 1 with a description gives a dialog prefixed with Error:, while a code that is not
		// a number shows the message of Java's NumberFormatException, as in For input string: "?".
		String onHold = "<response code=\"1\" description=\"Order is on hold\"/>";
		refused(R.id.dispatchedScreenAcceptMenu, onHold, "Error: Order is on hold");
		refused(R.id.dispatchedScreenRejectMenu, onHold, "Error: Order is on hold");
		refused(R.id.dispatchedScreenMarkPickedupMenu, onHold, "Error: Order is on hold");
		refused(R.id.dispatchedScreenArrivalTimeMenu, onHold, "Error: Order is on hold");
		refused(R.id.dispatchedScreenAcceptMenu, "<response code=\"?\"/>", "For input string: \"?\"");
		refused(R.id.dispatchedScreenMarkPickedupMenu, "<response code=\"?\"/>", "For input string: \"?\"");
		// None of the refused or unreadable replies may leave anything queued for a later retry.
		assertEquals(0, OrderChangesTest.pendingDispatches());
	}

	@Test
	public void markPickedUpDirectlyOrRefusedWhenNotOpen() throws Exception {
		Activity list = fromMainMenu("101", R.id.mainMenuDispatchedButton);
		Screens.tick(list, "5001");
		Screens.menu(list, R.id.dispatchedScreenMarkPickedupMenu);
		assertEquals("Set Order Status to Picked Up?", Screens.dialogMessage());
		Screens.answer(YES);
		// The direct route: with no company flags set, a confirmed mark picked up changes the
		// state at once.
		waitForState("5001", "pickedup");

		// 5001 is picked up now, so its details are opened by intent; a second mark picked up must
		// be refused as open by others.
		Intent detailsIntent = new Intent(list, DispatchedDetailsActivity.class)
				.putExtra("com.pelvenia.mitgun.orderNo", "5001");
		Activity details = Screens.open(detailsIntent);
		Screens.click(details, R.id.dispatchedDetailsMarkPickedUpButton);
		Screens.answer(YES);
		Screens.waitFor(() -> Screens.dialogMessage().contains("open by others"));
	}

	@Test
	public void markPickedUpWithWaybills() throws Exception {
		// WaybillOnPickup turns mark picked up into the waybill screen, which receives the ticked
		// orders joined by commas.
		stub.find("company", "id", "DEMO").put("WaybillOnPickup", "true");
		Activity list = fromMainMenu("101", R.id.mainMenuDispatchedButton);
		Screens.tick(list, "5001", "5002");
		Screens.menu(list, R.id.dispatchedScreenMarkPickedupMenu);
		Screens.answer(YES);
		Intent intent = Screens.started(list);
		assertEquals("5001,5002", intent.getStringExtra("com.pelvenia.mitgun.waybillOrders"));
		Activity waybills = Screens.open(intent);
		// Only the first row gets a waybill, so the save must name order 5002 as still missing
		// one.
		Screens.type(waybills, R.id.waybillRowEditView, "WB-1");
		Screens.click(waybills, R.id.waybillScreenSaveButton);
		assertTrue(Screens.dialogMessage().startsWith("Please enter the waybill number for order 5002"));
		// Each order has a row inside this layout; child 1 is the row for 5002.
		LinearLayout rows = (LinearLayout) waybills.findViewById(R.id.waybillScreenPlaceHolder0);
		((TextView) rows.getChildAt(1).findViewById(R.id.waybillRowEditView)).setText("WB-2");
		Screens.click(waybills, R.id.waybillScreenSaveButton);
		Screens.waitFor(waybills::isFinishing);
		waitForState("5002", "pickedup");
		waitForState("5001", "pickedup");
		assertEquals("WB-1", order("5001").get("waybill"));
		assertEquals("WB-2", order("5002").get("waybill"));
	}

	@Test
	public void waybillsSavedWhileTheServerIsSlow() throws Exception {
		login("101");
		// The latch holds back the served reply: while it is closed the screen must stay open
		// after Save, and once it is counted down the screen must finish.
		CountDownLatch gate = new CountDownLatch(1);
		HttpServer server = Screens.serve(200, "<response code=\"0\"/>", gate);
		Activity waybills = Screens.open(new Intent(RuntimeEnvironment.getApplication(), WaybillActivity.class)
				.putExtra("com.pelvenia.mitgun.waybillOrders", "5001"));
		Screens.type(waybills, R.id.waybillRowEditView, "WB-1");
		Screens.click(waybills, R.id.waybillScreenSaveButton);
		assertFalse(waybills.isFinishing());
		gate.countDown();
		Screens.waitFor(waybills::isFinishing);
		server.stop(0);
	}

	@Test
	public void markPickedUpWithSignatureAndProofOfPickup() throws Exception {
		// AskSignatureOnPickup sends mark picked up to the pickup signature screen; order 5001
		// alone counts 2 packages.
		stub.find("company", "id", "DEMO").put("AskSignatureOnPickup", "true");
		Activity list = fromMainMenu("101", R.id.mainMenuDispatchedButton);
		Screens.tick(list, "5001");
		Screens.menu(list, R.id.dispatchedScreenMarkPickedupMenu);
		Screens.answer(YES);
		Activity signature = Screens.open(Screens.started(list));
		assertEquals("Sign for 2 packages", signature.getTitle().toString());
		signAndGiveProof(signature, "5001", 2, "Dana Ray");
	}

	@Test
	public void refusedPickupSignatureIsShownAndABodilessErrorIsQueued() throws Exception {
		login("101");
		Activity signature = Screens.open(new Intent(RuntimeEnvironment.getApplication(), SignatureCaptureActivityForPickup.class)
				.putExtra("com.pelvenia.mitgun.signatureorderspickup", "5001"));
		Screens.postRefusedThenBodiless(signature);
	}

	/** Signs for the pickup, then enters the name of the person who gave the orders on the POP screen. */
	private void signAndGiveProof(Activity signature, String num, int packages, String name) throws Exception {
		Screens.sign(signature);
		Screens.menu(signature, R.id.signatureCaptureScreenPostMenu);
		Intent[] pop = new Intent[1];
		Screens.waitFor(() -> (pop[0] = Screens.started(signature)) != null);
		// The pickup signature is stored under the order number with a pickup suffix; here it only
		// has to decode as an image.
		byte[] png = stub.signature(num + "/pickup");
		assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));

		Activity proof = Screens.open(pop[0]);
		// The proof screen repeats the package count, refuses an empty name, and then saves the
		// name as the order's pop.
		assertEquals("Package count: " + packages, ((TextView) proof.findViewById(R.id.popScreenPackageCountLabel)).getText());
		Screens.click(proof, R.id.popScreenSaveButton);
		assertEquals("Please enter the person's name", Screens.dialogMessage());
		Screens.type(proof, R.id.popScreenPOPField, name);
		Screens.click(proof, R.id.popScreenSaveButton);
		Screens.waitFor(() -> name.equals(order(num).get("pop")));
		assertEquals("pickedup", order(num).get("state"));
	}

	@Test
	public void scanPickedUpTypedOrScanned() throws Exception {
		stub.find("company", "id", "DEMO").put("AskSignatureOnPickup", "true");
		// Giving 5001 a waybill in the stub lets a typed WB-1 resolve to that order.
		order("5001").put("waybill", "WB-1");
		Activity list = fromMainMenu("101", R.id.mainMenuDispatchedButton);
		Screens.shown(list);
		Screens.click(list, R.id.dispatchedScanButton);
		Activity scan = Screens.open(Screens.started(list));
		Screens.click(scan, R.id.scanPickedUpScreenScanButton);
		assertEquals("Please enter the order, reference or waybill numbers", Screens.dialogMessage());

		// A scan appends the value and a comma to the field; the field is then overwritten with a
		// waybill and an order number mixed together.
		Screens.scan(scan, R.id.scanPickedUpScreenScanBarcodeButton, "5002");
		assertEquals("5002,", ((TextView) scan.findViewById(R.id.scanPickedUpScreenWaybillField)).getText().toString());
		Screens.type(scan, R.id.scanPickedUpScreenWaybillField, "WB-1,5002");
		Screens.click(scan, R.id.scanPickedUpScreenScanButton);
		waitForState("5001", "pickedup");
		waitForState("5002", "pickedup");
		Activity signature = Screens.open(Screens.started(scan));
		// Both orders go on to one signature: 5001's 2 packages plus 1 from 5002 make 3.
		assertEquals("Sign for 3 packages", signature.getTitle().toString());
		signAndGiveProof(signature, "5001", 3, "Dana Ray");
	}

	@Test
	public void transferOpensTheTransferScreenWithTheOrder() throws Exception {
		Activity list = fromMainMenu("101", R.id.mainMenuDispatchedButton);
		// The first row is order 5001, and its details pass it to the transfer screen in the
		// TransferOrders extra.
		Screens.shown(list).get(0).findViewById(R.id.rowTextView).performClick();
		Activity details = Screens.open(Screens.started(list));
		Screens.click(details, R.id.dispatchedDetailsTransferButton);
		Intent transfer = Screens.started(details);
		assertEquals(TransferOrderActivity.class.getName(), transfer.getComponent().getClassName());
		assertEquals("5001", transfer.getStringExtra("com.pelvenia.mitgun.TransferOrders"));
	}
}
