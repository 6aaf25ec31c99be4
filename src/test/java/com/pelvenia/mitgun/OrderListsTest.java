/*
 * Tests the dispatched, picked up and delivered lists and the details screens they open, against
 * the stub server, its records and a few one-off servers. texts and details read and tap the rows
 * that Screens.shown returns. Stub records are changed between a first load and a refresh, so each
 * refresh must show the new server state. Screens.serve can hold a reply behind a CountDownLatch
 * to check progress dialogs and screens that stay usable. Company settings for drivers 102 and 104
 * cover empty lists and disabled actions.
 */
package com.pelvenia.mitgun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The dispatched, picked up and delivered lists and the details screens they open. */
public class OrderListsTest extends StubTest {

	/**
	 * Collects the text of each shown row in display order.
	 */
	private static List<String> texts(Activity list) throws InterruptedException {
		List<String> texts = new java.util.ArrayList<>();
		for (View row : Screens.shown(list))
			texts.add(Screens.rowText(row));
		return texts;
	}

	/** Taps the address of the row of that order and opens the details screen it starts. */
	private static Activity details(Activity list, String order) throws Exception {
		// The match on order + " " keeps "5002" from also matching a row that starts with "50021".
		// Every matching row is clicked.
		for (View row : Screens.shown(list))
			if (Screens.rowText(row).startsWith(order + " "))
				row.findViewById(R.id.rowTextView).performClick();
		Intent intent = Screens.started(list);
		// The details screen receives the order number in this extra.
		assertEquals(order, intent.getStringExtra("com.pelvenia.mitgun.orderNo"));
		return Screens.open(intent);
	}

	@Test
	public void dispatchedListAndDetails() throws Exception {
		Activity list = fromMainMenu("101", R.id.mainMenuDispatchedButton);
		assertEquals(List.of("5001 Pick up at 12 Mill Road, Springfield, 10001",
				"5002 Pick up at 7 Harbour Lane, Springfield, 10003"), texts(list));

		Screens.menu(list, R.id.dispatchedScreenTransferMenu);
		// Transfer with nothing ticked is refused with a dialog.
		assertEquals("No orders selected", Screens.dialogMessage());
		Screens.tick(list, "5002");
		Screens.menu(list, R.id.dispatchedScreenTransferMenu);
		// Ticked order numbers are passed to the transfer screen as an extra.
		assertEquals("5002", Screens.started(list).getStringExtra("com.pelvenia.mitgun.TransferOrders"));

		// Once the stub moves 5001 to picked up, a refresh drops it, so the list is rebuilt from
		// the server rather than kept.
		stub.find("order", "num", "5001").put("state", "pickedup");
		Screens.menu(list, R.id.dispatchedScreenRefreshMenu);
		Screens.waitFor(() -> Screens.rows(list).size() == 1);

		Activity details = details(list, "5002");
		assertEquals("Order No 5002", details.getTitle().toString());
		// Details are fetched after the screen opens, so they are polled.
		Screens.waitFor(() -> Screens.text(details, R.id.dispatchedDetailsView).contains("pickup: 7 Harbour Lane"));
		stub.find("order", "num", "5002").put("weight", "14");
		Screens.menu(details, R.id.orderDetailsScreenRefreshMenu);
		Screens.waitFor(() -> Screens.text(details, R.id.dispatchedDetailsView).contains("weight: 14"));
		Screens.click(details, R.id.dispatchedDetailsNavigateToButton);
		// The navigation address turns spaces into '+' and keeps the commas.
		assertEquals("google.navigation:q=7+Harbour+Lane,+Springfield,+10003",
				Screens.started(details).getDataString());
	}

	@Test
	public void pickedUpListAndDetails() throws Exception {
		Activity list = fromMainMenu("101", R.id.mainMenuPickedUpButton);
		assertEquals(List.of("5003 Deliver to 15 Elm Close, Springfield, 10002"), texts(list));
		Activity details = details(list, "5003");
		Screens.waitFor(() -> Screens.text(details, R.id.pickedupDetailsView).contains("delivery: 15 Elm Close"));
		stub.find("order", "num", "5003").put("weight", "9");
		Screens.menu(details, R.id.orderDetailsScreenRefreshMenu);
		Screens.waitFor(() -> Screens.text(details, R.id.pickedupDetailsView).contains("weight: 9"));
		Screens.click(details, R.id.pickedupDetailsNavigateToButton);
		assertEquals("google.navigation:q=15+Elm+Close,+Springfield,+10002", Screens.started(details).getDataString());
	}

	@Test
	public void deliveredListAndDetails() throws Exception {
		stub.find("order", "num", "5003").put("state", "delivered");
		Activity list = fromMainMenu("101", R.id.mainMenuDeliveredButton);
		// Moving 5003 to delivered gives two delivered rows, 5003 and 5004.
		assertEquals(2, texts(list).size());

		Screens.tick(list, "5003", "5004");
		Screens.menu(list, R.id.deliveredScreenViewOrderDetailsMenu);
		// Viewing details needs exactly one ticked order.
		assertEquals("Please select a single order to view details", Screens.dialogMessage());
		// Ticking 5003 again unticks it and leaves only 5004, which is why the details show order
		// 5004.
		Screens.tick(list, "5003");
		Screens.menu(list, R.id.deliveredScreenViewOrderDetailsMenu);
		Activity orderDetails = Screens.open(Screens.started(list));
		assertEquals(OrderDetailsActivity.class, orderDetails.getClass());
		Screens.waitFor(() -> Screens.text(orderDetails, R.id.pickedupDetailsView).contains("Order 5004"));
		stub.find("order", "num", "5004").put("pod", "K. Lane");
		Screens.menu(orderDetails, R.id.orderDetailsScreenRefreshMenu);
		Screens.waitFor(() -> Screens.text(orderDetails, R.id.pickedupDetailsView).contains("pod: K. Lane"));

		// Tapping a row opens DeliveredDetailsActivity, while the menu item opened
		// OrderDetailsActivity.
		Activity details = details(list, "5003");
		assertEquals(DeliveredDetailsActivity.class, details.getClass());
		Screens.waitFor(() -> Screens.text(details, R.id.deliveredDetailsView).contains("state: delivered"));
	}

	/** The details screens show their progress and stay usable while the server is slow to answer. */
	@Test
	public void detailsScreensDoNotWaitForTheServer() throws Exception {
		login("101");
		// Maps each details screen to the view holding its text. OrderDetailsActivity shares
		// pickedupDetailsView.
		Map<Class<? extends Activity>, Integer> screens = Map.of(DispatchedDetailsActivity.class, R.id.dispatchedDetailsView,
				PickedupDetailsActivity.class, R.id.pickedupDetailsView, OrderDetailsActivity.class, R.id.pickedupDetailsView,
				DeliveredDetailsActivity.class, R.id.deliveredDetailsView);
		for (Map.Entry<Class<? extends Activity>, Integer> screen : screens.entrySet()) {
			CountDownLatch gate = new CountDownLatch(1);
			// The reply holds HTML in CDATA. The screen shows it with the bold tags dropped and
			// the break as a newline.
			HttpServer server = Screens.serve(200, "<response code=\"0\"><![CDATA[<b>Order 5003</b><br>weight: 9]]></response>", gate);
			Activity details = Screens.open(new Intent(RuntimeEnvironment.getApplication(), screen.getKey())
					.putExtra("com.pelvenia.mitgun.orderNo", "5003").putExtra("com.pelvenia.mitgun.mapAddress", "15 Elm Close"));
			// The text stays empty until the held reply arrives. The simple name is the failure
			// message, so a failure names the screen.
			assertEquals(screen.getKey().getSimpleName(), "", Screens.text(details, screen.getValue()));
			// DeliveredDetailsActivity is left out of the progress dialog check.
			if (screen.getKey() != DeliveredDetailsActivity.class)
				assertTrue(ShadowDialog.getLatestDialog().isShowing());
			gate.countDown();
			Screens.waitFor(() -> Screens.text(details, screen.getValue()).equals("Order 5003\nweight: 9"));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			server.stop(0);
		}
	}

	/** A reply whose code is not a number is shown as an error by the screens that fetch on opening. */
	@Test
	public void badCodesAreShownAsErrors() throws Exception {
		login("101");
		HttpServer server = Screens.serve(200, "<response code=\"?\"/>");
		for (Class<? extends Activity> screen : List.of(MainMenuActivity.class, DispatchedDetailsActivity.class,
				PickedupDetailsActivity.class, OrderDetailsActivity.class, AllOrdersDetailsActivity.class, HelpActivity.class)) {
			AlertDialog before = Screens.dialog();
			Screens.open(new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("com.pelvenia.mitgun.orderNo", "5003"));
			// Comparing with the earlier dialog stops a dialog left by the previous screen from
			// satisfying the wait.
			Screens.waitFor(() -> Screens.dialog() != before && "For input string: \"?\"".equals(Screens.dialogMessage()));
		}
		server.stop(0);
	}

	@Test
	public void emptyListsSayNoOrdersFound() throws Exception {
		// Driver 104 has no dispatched or delivered orders and driver 102 has no picked up ones,
		// so each list reports that with a toast.
		fromMainMenu("104", R.id.mainMenuDispatchedButton);
		toast("No dispatched orders found");
		Activity list = fromMainMenu("104", R.id.mainMenuDeliveredButton);
		toast("No delivered orders found");
		Screens.menu(list, R.id.deliveredScreenUpdatePODMenu);
		// Updating POD on an empty list asks for an order first.
		assertEquals("Please select an order first", Screens.dialogMessage());
		fromMainMenu("102", R.id.mainMenuPickedUpButton);
		toast("No pickup orders found");
	}

	@Test
	public void listsLoadWhenGpsWasOffAtOpening() throws Exception {
		LocationManager location = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, each list starts the location settings screen but still loads its orders.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Activity dispatched = fromMainMenu("101", R.id.mainMenuDispatchedButton);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Screens.started(dispatched).getAction());
		assertEquals(2, texts(dispatched).size());
		Screens.click(dispatched, R.id.dispatchedScanButton);
		// Scan opens ScanPickedUpActivity once the list has loaded, even with GPS off.
		assertEquals(ScanPickedUpActivity.class.getName(), Screens.started(dispatched).getComponent().getClassName());
		Activity pickedUp = fromMainMenu("101", R.id.mainMenuPickedUpButton);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Screens.started(pickedUp).getAction());
		assertEquals(List.of("5003 Deliver to 15 Elm Close, Springfield, 10002"), texts(pickedUp));
		Activity delivered = fromMainMenu("101", R.id.mainMenuDeliveredButton);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Screens.started(delivered).getAction());
		assertEquals(1, texts(delivered).size());
	}

	@Test
	public void orderActionsBeforeAListHasLoaded() throws Exception {
		MainMenuActivity menu = login("101");
		ConnectivityManager network = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no network the lists never load, so every order action must refuse rather than act
		// on no orders.
		shadowOf(network).setActiveNetworkInfo(null);
		Activity dispatched = open(menu, R.id.mainMenuDispatchedButton);
		Screens.click(dispatched, R.id.dispatchedScanButton);
		// Scan starts nothing while the list is empty.
		assertNull(Screens.started(dispatched));
		Screens.menu(dispatched, R.id.dispatchedScreenAddNoteMenu);
		assertEquals("Please select an order first", Screens.dialogMessage());
		Screens.menu(dispatched, R.id.dispatchedScreenViewOrderDetailsMenu);
		assertEquals("Please select an order first", Screens.dialogMessage());

		Activity pickedUp = open(menu, R.id.mainMenuPickedUpButton);
		Screens.click(pickedUp, R.id.pickedupScanButton);
		assertNull(Screens.started(pickedUp));
		Screens.menu(pickedUp, R.id.pickedUpScreenAddNoteMenu);
		assertEquals("Please select an order first", Screens.dialogMessage());
		Screens.menu(pickedUp, R.id.pickedupScreenViewOrderDetailsMenu);
		assertEquals("Please select an order first", Screens.dialogMessage());

		Activity delivered = open(menu, R.id.mainMenuDeliveredButton);
		Screens.menu(delivered, R.id.deliveredScreenAddNoteMenu);
		assertEquals("Please select an order first", Screens.dialogMessage());
		Screens.menu(delivered, R.id.deliveredScreenViewOrderDetailsMenu);
		assertEquals("Please select an order first", Screens.dialogMessage());
	}

	/**
	 * Clicks a main menu button and opens the screen it started.
	 */
	private static Activity open(MainMenuActivity menu, int button) throws Exception {
		Screens.click(menu, button);
		return Screens.open(Screens.started(menu));
	}

	@Test
	public void aSlowServerDoesNotHoldTheDispatchedList() throws Exception {
		Activity list = fromMainMenu("101", R.id.mainMenuDispatchedButton);
		assertEquals(2, texts(list).size());
		CountDownLatch gate = new CountDownLatch(1);
		// A reply with a single new order, held until the gate opens.
		HttpServer server = Screens.serve(200,
				"<orders><order num=\"5009\" address=\"5009 Pick up at 3 Dock Street\" mapAddress=\"3 Dock Street\"/></orders>",
				gate);
		try {
			Screens.menu(list, R.id.dispatchedScreenRefreshMenu);
			// The progress dialog shows while the old two rows stay in place.
			assertTrue(((DispatchedActivity) list).getProgressDialog().isShowing());
			assertEquals(2, Screens.rows(list).size());
			gate.countDown();
			// The list is replaced by the reply, not added to, so one row remains.
			Screens.waitFor(() -> Screens.rows(list).size() == 1);
			assertEquals(List.of("5009 Pick up at 3 Dock Street"), texts(list));
			assertFalse(((DispatchedActivity) list).getProgressDialog().isShowing());
		} finally {
			server.stop(0);
		}
	}

	/** Waits for the toast that a list shows once its background request has come back. */
	private static void toast(String text) throws InterruptedException {
		// Toasts arrive after the background request, so the text is polled.
		Screens.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void companySettingsRemoveTheActionsTheyDisable() throws Exception {
		// Driver 102's company disables reject, transfer, change pieces and notes, so those items
		// are left out of the menu while accept stays.
		Activity list = fromMainMenu("102", R.id.mainMenuDispatchedButton);
		Menu menu = shadowOf(list).getOptionsMenu();
		assertNull(menu.findItem(R.id.dispatchedScreenRejectMenu));
		assertNull(menu.findItem(R.id.dispatchedScreenTransferMenu));
		assertNull(menu.findItem(R.id.dispatchedScreenChangePcsMenu));
		assertNull(menu.findItem(R.id.dispatchedScreenAddNoteMenu));
		assertNotNull(menu.findItem(R.id.dispatchedScreenAcceptMenu));
		Activity details = details(list, "5005");
		// On the details screen, reject and navigate are hidden and accept stays visible.
		assertEquals(View.GONE, details.findViewById(R.id.dispatchedDetailsRejectButton).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.dispatchedDetailsNavigateToButton).getVisibility());
		assertEquals(View.VISIBLE, details.findViewById(R.id.dispatchedDetailsAcceptButton).getVisibility());
	}
}
