/*
 * Drives the delivery screens under Robolectric and checks what the stub service inherited from
 * StubTest records: order state, the POD name, the stored delivery signature image and any return
 * orders created. Each test opens a screen, ticks or taps an order, answers the confirmation
 * dialogs, and moves on by opening the intent the current screen started. Tests that need a
 * refusal start a one-reply server with Screens.serve and stop it when done. signAndPost joins the
 * signature and POD steps for the tests that pass through both.
 */
package com.pelvenia.mitgun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Delivery from the picked up and delivered screens: signature, POD, return order, arrival, refused, POD update. */
public class DeliveryTest extends StubTest {

	/** Signs and posts on the signature screen, then returns the POD screen it opens. */
	private static Activity signAndPost(Activity signature) throws Exception {
		Screens.sign(signature);
		Screens.menu(signature, R.id.signatureCaptureScreenPostMenu);
		// A one-element array lets the lambda keep the started intent, because a lambda may only
		// capture effectively final locals; the wait polls until the signature screen has started
		// its next screen.
		Intent[] next = new Intent[1];
		Screens.waitFor(() -> (next[0] = Screens.started(signature)) != null);
		return Screens.open(next[0]);
	}

	@Test
	public void markDeliveredWithSignaturePodAndReturnOrder() throws Exception {
		// Opens driver 101's picked up list, ticks order 5003 and marks it delivered, which must
		// first ask for confirmation.
		Activity list = fromMainMenu("101", R.id.mainMenuPickedUpButton);
		Screens.tick(list, "5003");
		Screens.menu(list, R.id.pickedupScreenMarkDeliveredMenu);
		assertEquals("Set Order Status to Delivered?", Screens.dialogMessage());
		Screens.answer(YES);
		Activity signature = Screens.open(Screens.started(list));
		// The title carries the package count of the ticked orders, 3 for order 5003.
		assertEquals("Sign for 3 packages", signature.getTitle().toString());
		Activity pod = signAndPost(signature);
		// The stub keeps the uploaded PNG under the order number with a delivery suffix; every
		// pixel is read, so the check below fails on a fully transparent image.
		byte[] png = stub.signature("5003/delivery");
		Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		assertTrue("the signature has ink", Arrays.stream(pixels).anyMatch(pixel -> Color.alpha(pixel) != 0));

		assertEquals("Package count: 3", Screens.text(pod, R.id.podScreenPackageCountLabel));
		// Saving with an empty POD field must be stopped by a prompt.
		Screens.click(pod, R.id.podScreenSaveButton);
		assertEquals("Enter the POD for the order", Screens.dialogMessage());
		Screens.type(pod, R.id.podScreenPODField, "Lee Moss");
		Screens.click(pod, R.id.podScreenSaveButton);
		// The return order question follows the save, so once it shows, the stub must already hold
		// the delivered state and the POD name.
		Screens.waitFor(() -> "Create Return Order?".equals(Screens.dialogMessage()));
		assertEquals("delivered", order("5003").get("state"));
		assertEquals("Lee Moss", order("5003").get("pod"));
		Screens.answer(YES);

		// The return order screen checks Pcs before weight: each save with the next field still
		// empty gives that field's prompt.
		Activity returnOrder = Screens.open(Screens.started(pod));
		Screens.click(returnOrder, R.id.createReturnOrderScreenSaveButton);
		assertEquals("Enter the Pcs", Screens.dialogMessage());
		Screens.type(returnOrder, R.id.createReturnOrderScreenPcsText, "1");
		Screens.click(returnOrder, R.id.createReturnOrderScreenSaveButton);
		assertEquals("Enter the weight", Screens.dialogMessage());
		Screens.type(returnOrder, R.id.createReturnOrderScreenWeightText, "4");
		Screens.click(returnOrder, R.id.createReturnOrderScreenSaveButton);
		Screens.waitFor(returnOrder::isFinishing);
		// The new order is found by its returnOf field; its packages are the Pcs twice around a
		// colon, so 1 gives 1:1, and its driver is the one logged in.
		Map<String, String> created = stub.find("order", "returnOf", "5003");
		assertEquals("1:1", created.get("packages"));
		assertEquals("4", created.get("weight"));
		assertEquals("101", created.get("driver"));
	}

	@Test
	public void deliveredDetailsOpenTheSignatureScreenForTheirOrder() throws Exception {
		// Takes the first row's details instead of the list menu; the signature intent then
		// carries the bare order number, with no trailing comma such as the scan path adds.
		Activity list = fromMainMenu("101", R.id.mainMenuPickedUpButton);
		Screens.shown(list).get(0).findViewById(R.id.rowTextView).performClick();
		Activity details = Screens.open(Screens.started(list));
		Screens.click(details, R.id.pickedupDetailsMarkDeliveredButton);
		Screens.answer(YES);
		assertEquals("5003", Screens.started(details).getStringExtra("com.pelvenia.mitgun.signatureorders"));
	}

	@Test
	public void deliveryArrivalRefusedAndNoRights() throws Exception {
		Activity list = fromMainMenu("101", R.id.mainMenuPickedUpButton);
		// Arrival and refusal are each confirmed by a toast and then read back from the stub:
		// arrival only sets deliveryArrival, while refusal changes the state.
		Screens.tick(list, "5003");
		Screens.menu(list, R.id.pickedupScreenArrivalTime);
		Screens.answer(YES);
		Screens.waitFor(() -> "Delivery Arrival Time Saved".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(order("5003").get("deliveryArrival"));
		Screens.menu(list, R.id.pickedupScreenDeliveryRefused);
		Screens.answer(YES);
		Screens.waitFor(() -> "Delivery Refused Saved".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("refused", order("5003").get("state"));
		Screens.menu(list, R.id.pickedupScreenRefreshMenu);
		// The list variable is reassigned below, so the lambda needs this effectively final copy.
		Activity refreshed = list;
		Screens.waitFor(() -> Screens.rows(refreshed).isEmpty());

		// Driver 103 is refused with a No rights dialog, and order 5006 keeps its pickedup state.
		list = fromMainMenu("103", R.id.mainMenuPickedUpButton);
		Screens.tick(list, "5006");
		Screens.menu(list, R.id.pickedupScreenDeliveryRefused);
		Screens.answer(YES);
		Screens.waitFor(() -> Screens.dialogMessage().startsWith("No rights"));
		assertEquals("pickedup", order("5006").get("state"));
	}

	@Test
	public void arrivalAndRefusedShowTheServersRefusal() throws Exception {
		// Both actions run against the same refusal, and each round opens its own list.
		for (int action : new int[] { R.id.pickedupScreenArrivalTime, R.id.pickedupScreenDeliveryRefused }) {
			Activity list = fromMainMenu("101", R.id.mainMenuPickedUpButton);
			Screens.tick(list, "5003");
			HttpServer server = Screens.serve(200, "<response code=\"1\" description=\"Order is on hold\"/>");
			try {
				Screens.menu(list, action);
				Screens.answer(YES);
				Screens.waitFor(() -> "Error: Order is on hold".equals(Screens.dialogMessage()));
			} finally {
				// Stopping the server and saving the stub's URL again sends the next round and
				// later tests back to the stub, even when a wait fails.
				server.stop(0);
				Screens.savePreferences(stub.url());
			}
		}
	}

	@Test
	public void scanDeliveredGoesOnToTheSignature() throws Exception {
		Activity list = fromMainMenu("101", R.id.mainMenuPickedUpButton);
		Screens.shown(list);
		Screens.click(list, R.id.pickedupScanButton);
		Activity scan = Screens.open(Screens.started(list));
		Screens.click(scan, R.id.scanDeliveredScreenScanButton);
		assertEquals("Please enter the order or waybill numbers", Screens.dialogMessage());
		// Giving 5003 a waybill in the stub lets the scanned WB-3 resolve to that order.
		order("5003").put("waybill", "WB-3");
		Screens.scan(scan, R.id.scanDeliveredScreenScanBarcodeButton, "WB-3");
		Screens.click(scan, R.id.scanDeliveredScreenScanButton);
		Intent signature = Screens.started(scan);
		assertEquals(SignatureCaptureActivity.class.getName(), signature.getComponent().getClassName());
		// Scanned values are passed on as entered, each followed by a comma; the signature title
		// of 3 packages shows the waybill was resolved to 5003.
		assertEquals("WB-3,", signature.getStringExtra("com.pelvenia.mitgun.signatureorders"));
		Activity signatureScreen = Screens.open(signature);
		assertEquals("Sign for 3 packages", signatureScreen.getTitle().toString());
		Activity pod = signAndPost(signatureScreen);
		Screens.type(pod, R.id.podScreenPODField, "Lee Moss");
		Screens.click(pod, R.id.podScreenSaveButton);
		// The delivery shows in the stub only after some time, so it is polled for.
		Screens.waitFor(() -> "delivered".equals(order("5003").get("state")));
	}

	@Test
	public void deliveredOrdersGetANewPodSignatureOrReturnOrder() throws Exception {
		// Order 5004 is in driver 101's delivered list; updating its POD must first refuse an
		// empty name, then close the update screen and show the new POD in the order's details.
		Activity list = fromMainMenu("101", R.id.mainMenuDeliveredButton);
		Screens.tick(list, "5004");
		Screens.menu(list, R.id.deliveredScreenUpdatePODMenu);
		Activity update = Screens.open(Screens.started(list));
		Screens.click(update, R.id.updatePODScreenSaveButton);
		assertEquals("Please enter the POD for the orders", Screens.dialogMessage());
		Screens.type(update, R.id.updatePODScreenPODField, "Mo Reid");
		Screens.click(update, R.id.updatePODScreenSaveButton);
		Screens.waitFor(update::isFinishing);
		Screens.shown(list).get(0).findViewById(R.id.rowTextView).performClick();
		Activity details = Screens.open(Screens.started(list));
		assertTrue(Screens.text(details, R.id.deliveredDetailsView).contains("pod: Mo Reid"));

		// Capturing a signature from the details stores it under 5004 with the delivery suffix and
		// goes on to the POD screen, as on the picked up path.
		Screens.click(details, R.id.deliveredDetailsCaptureSignatureButton);
		Activity pod = signAndPost(Screens.open(Screens.started(details)));
		assertNotNull(stub.signature("5004/delivery"));
		assertEquals(PODActivity.class, pod.getClass());

		Screens.click(details, R.id.deliveredDetailsCreateReturnOrderButton);
		Screens.answer(YES);
		Activity returnOrder = Screens.open(Screens.started(details));
		// A fractional Pcs is refused while a fractional weight is accepted: 2.5 pieces brings
		// back the Pcs prompt, then 2 is saved as 2:2 with weight 3.5.
		Screens.type(returnOrder, R.id.createReturnOrderScreenPcsText, "2.5");
		Screens.type(returnOrder, R.id.createReturnOrderScreenWeightText, "3.5");
		Screens.click(returnOrder, R.id.createReturnOrderScreenSaveButton);
		assertEquals("Enter the Pcs", Screens.dialogMessage());
		Screens.type(returnOrder, R.id.createReturnOrderScreenPcsText, "2");
		Screens.click(returnOrder, R.id.createReturnOrderScreenSaveButton);
		Screens.waitFor(returnOrder::isFinishing);
		assertEquals("2:2", stub.find("order", "returnOf", "5004").get("packages"));
		assertEquals("3.5", stub.find("order", "returnOf", "5004").get("weight"));
	}

	@Test
	public void refusedDeliveryIsShown() throws Exception {
		// Opens the POD screen directly with the order in its markdeliveredorders extra; a refusal
		// here shows the server's description alone, without the Error: prefix seen on the list
		// actions.
		login("101");
		Activity pod = Screens.open(new Intent(RuntimeEnvironment.getApplication(), PODActivity.class)
				.putExtra("com.pelvenia.mitgun.markdeliveredorders", "5003"));
		HttpServer server = Screens.serve(200, "<response code=\"1\" description=\"Order 5003 is closed\"/>");
		Screens.type(pod, R.id.podScreenPODField, "Lee Moss");
		Screens.click(pod, R.id.podScreenSaveButton);
		Screens.waitFor(() -> "Order 5003 is closed".equals(Screens.dialogMessage()));
		server.stop(0);
	}

	@Test
	public void refusedSignatureIsShownAndABodilessErrorIsQueued() throws Exception {
		login("101");
		Activity signature = Screens.open(new Intent(RuntimeEnvironment.getApplication(), SignatureCaptureActivity.class)
				.putExtra("com.pelvenia.mitgun.signatureorders", "5003"));
		// The refusal and the queued bodiless error are checked in
		// Screens.postRefusedThenBodiless, shared with the pickup signature test.
		Screens.postRefusedThenBodiless(signature);
	}
}
