/*
 * Drives the stop list, driver status, report, help and chat message screens, checking what they
 * show and what the stub service records. stops reduces the stop list text to its order numbers,
 * so each sort order can be compared as a short string. The error tests point the app at a
 * one-reply server or at a socket that never answers, and stop or close it before the next step.
 */
package com.pelvenia.mitgun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Stop list, driver status, reports, help and chat messages. */
public class DriverToolsTest extends StubTest {

	/** The order numbers of the stops in the order the screen lists them. */
	private static String stops(Activity stopList) throws InterruptedException {
		// Waits until the list shows an order number, all of which begin with 50 here, then keeps
		// the first four characters of each line, so a line starting 5001 Pick up gives 5001;
		// every line must be at least four characters long.
		Screens.waitFor(() -> Screens.text(stopList, R.id.stopListScreenMainView).contains("50"));
		StringBuilder orders = new StringBuilder();
		for (String line : Screens.text(stopList, R.id.stopListScreenMainView).split("\n"))
			orders.append(line, 0, 4).append(' ');
		return orders.toString().trim();
	}

	@Test
	public void stopListInEachSortOrder() throws Exception {
		Activity sort = fromMainMenu("101", R.id.mainMenuListStopsButton);
		// Each sort button starts the stop list with its position plus one in the stoplistsortby
		// extra, from 1 for the dispatcher sort up to 5; expected holds the order sequence for
		// each button in the same order.
		int[] buttons = { R.id.stoplistSortScreenDispatcherSortButton, R.id.stoplistSortScreenPickupCitySortButton,
				R.id.stoplistSortScreenDeliveryCitySortButton, R.id.stoplistSortScreenPickupPostalSortButton,
				R.id.stoplistSortScreenDeliveryPostalSortButton };
		String[] expected = { "5001 5002 5003", "5003 5001 5002", "5002 5001 5003", "5001 5002 5003", "5003 5001 5002" };
		for (int i = 0; i < buttons.length; i++) {
			Screens.click(sort, buttons[i]);
			Intent intent = Screens.started(sort);
			assertEquals(i + 1, intent.getIntExtra("com.pelvenia.mitgun.stoplistsortby", 0));
			assertEquals(expected[i], stops(Screens.open(intent)));
		}
		Screens.click(sort, R.id.stoplistSortScreenDispatcherSortButton);
		Activity stopList = Screens.open(Screens.started(sort));
		Screens.waitFor(() -> Screens.text(stopList, R.id.stopListScreenMainView).startsWith("5001 Pick up: 12 Mill Road"));
		// Once the stub marks 5001 delivered, a refresh drops it and 5002 heads the list.
		stub.find("order", "num", "5001").put("state", "delivered");
		Screens.menu(stopList, R.id.stopListScreenRefreshMenu);
		Screens.waitFor(() -> Screens.text(stopList, R.id.stopListScreenMainView).startsWith("5002"));
	}

	@Test
	public void driverStatusIsShownAndChanged() throws Exception {
		// Driver D 7 starts on stand by; a save with no option ticked, and then one with no
		// location, must each be refused with its own prompt.
		Activity status = fromMainMenu("D 7", R.id.mainMenuDriverStatusButton);
		Screens.waitFor(() -> ((RadioButton) status.findViewById(R.id.driverStatusScreenStandByOption)).isChecked());

		((RadioGroup) status.findViewById(R.id.driverStatusScreenStatusGroup)).clearCheck();
		Screens.click(status, R.id.driverStatusScreenSaveButton);
		assertEquals("Please select your current status", Screens.dialogMessage());
		Screens.click(status, R.id.driverStatusScreenLunchOption);
		Screens.click(status, R.id.driverStatusScreenSaveButton);
		assertEquals("Please enter your location", Screens.dialogMessage());
		Screens.type(status, R.id.driverStatusScreenLocationField, "Gate 4");
		Screens.click(status, R.id.driverStatusScreenSaveButton);
		Screens.waitFor(status::isFinishing);
		Map<String, String> driver = stub.find("driver", "num", "D 7");
		// The stub keeps the status code the screen sends for lunch, together with the typed
		// location.
		assertEquals("4", driver.get("status"));
		assertEquals("Gate 4", driver.get("location"));
	}

	@Test
	public void aStatusChangeTheServerNeverAnswersEndsInAnError() throws Exception {
		Activity status = fromMainMenu("D 7", R.id.mainMenuDriverStatusButton);
		Screens.waitFor(() -> ((RadioButton) status.findViewById(R.id.driverStatusScreenStandByOption)).isChecked());
		// Port 0 takes any free loopback port, with a backlog of one; nothing ever accepts from
		// the socket, so the save's request gets no reply, and the sleep lets the client's timeout
		// pass before the dialog is polled for.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Screens.savePreferences("http://127.0.0.1:" + silent.getLocalPort() + "/service.asp");
			Screens.type(status, R.id.driverStatusScreenLocationField, "Gate 4");
			Screens.click(status, R.id.driverStatusScreenSaveButton);
			Thread.sleep(12000);
			Screens.waitFor(() -> Screens.dialog() != null && Screens.dialogMessage().contains("timed out"));
		}
		// A status change that timed out leaves the screen open.
		assertFalse(status.isFinishing());
	}

	/** Replies whose code is not a number, missing, or a refusal are shown as errors. */
	@Test
	public void badRepliesToTheDriverToolsAreShownAsErrors() throws Exception {
		login("D 7");
		// Each screen loads data as it starts; the reply code is the screen's class name, which is
		// not a number, so the dialog shows the parse error naming it. The report name extra goes
		// to every screen so the report screen has a report to request.
		for (Class<? extends Activity> screen : List.of(StopListActivity.class, DriverStatusActivity.class,
				DriverReportTypeActivity.class, DriverReportActivity.class)) {
			String code = screen.getSimpleName();
			HttpServer server = Screens.serve(200, "<response code=\"" + code + "\"/>");
			Robolectric.buildActivity(screen,
					new Intent().putExtra("com.pelvenia.mitgun.driverReportSPName", "orders_by_state")).setup();
			Screens.waitFor(() -> ("For input string: \"" + code + "\"").equals(Screens.dialogMessage()));
			server.stop(0);
		}
		// A reply with no code attribute gives a null error, and a refusal on the stop list shows
		// its description without an Error: prefix.
		HttpServer server = Screens.serve(200, "<response/>");
		Robolectric.setupActivity(DriverReportTypeActivity.class);
		Screens.waitFor(() -> "codeAttribute is null".equals(Screens.dialogMessage()));
		server.stop(0);
		server = Screens.serve(200, "<response code=\"1\" description=\"Unknown driver\"/>");
		Robolectric.setupActivity(StopListActivity.class);
		Screens.waitFor(() -> "Unknown driver".equals(Screens.dialogMessage()));
		server.stop(0);
	}

	@Test
	public void reportsAreListedAndShown() throws Exception {
		Activity types = fromMainMenu("101", R.id.mainMenuReportsButton);
		List<View> rows = Screens.shown(types);
		// Three report types are listed; the first shows one count per state, sorted by state
		// name.
		assertEquals(3, rows.size());
		View byState = rows.get(0).findViewById(R.id.driverReportTypeItemField);
		assertEquals("Orders by state", ((TextView) byState).getText().toString());
		byState.performClick();
		Activity report = Screens.open(Screens.started(types));
		Screens.waitFor(() -> Screens.text(report, R.id.driverReportScreenReportView).contains("dispatched"));
		assertEquals("accepted: 1\ndelivered: 1\ndispatched: 1\npickedup: 1",
				Screens.text(report, R.id.driverReportScreenReportView).trim());

		// 5003 is given a weight in the stub before the third report, the weight report, is
		// opened.
		order("5003").put("weight", "2.5");
		rows.get(2).findViewById(R.id.driverReportTypeItemField).performClick();
		Activity weight = Screens.open(Screens.started(types));
		Screens.waitFor(() -> Screens.text(weight, R.id.driverReportScreenReportView).contains("Weight"));
		assertEquals("Weight on board: 2.5", Screens.text(weight, R.id.driverReportScreenReportView).trim());
	}

	@Test
	public void helpTextAndChatMessage() throws Exception {
		login("D 7");
		Activity help = Robolectric.setupActivity(HelpActivity.class);
		Screens.waitFor(() -> Screens.text(help, R.id.helpScreenHelpView).startsWith("Tick orders"));
		assertTrue(Screens.text(help, R.id.helpScreenHelpView).contains("\nTap an address"));

		Activity chat = Robolectric.buildActivity(ChatMessageActivity.class,
				new Intent().putExtra("com.pelvenia.mitgun.ChatMessageOrderNo", "5001")).setup().get();
		// An empty message is refused with a prompt; a saved message is recorded in the stub with
		// its order, sender and text.
		Screens.click(chat, R.id.chatMessageScreenAddMessageButton);
		assertEquals("Please enter the message", Screens.dialogMessage());
		Screens.type(chat, R.id.chatMessageScreenMessageField, "Running 10 min late");
		Screens.click(chat, R.id.chatMessageScreenAddMessageButton);
		Screens.waitFor(() -> stub.find("chat", "order", "5001") != null);
		assertEquals("D 7", stub.find("chat", "order", "5001").get("sender"));
		assertEquals("Running 10 min late", stub.find("chat", "order", "5001").get("text"));
	}

	@Test
	public void aRefusedChatMessageIsShownNotQueued() throws Exception {
		login("D 7");
		Activity chat = Robolectric.buildActivity(ChatMessageActivity.class,
				new Intent().putExtra("com.pelvenia.mitgun.ChatMessageOrderNo", "9999")).setup().get();
		Screens.type(chat, R.id.chatMessageScreenMessageField, "Where is it?");
		Screens.click(chat, R.id.chatMessageScreenAddMessageButton);
		// An unknown order is refused and an unreadable code fails to parse; both are shown,
		// neither is queued, and the screen stays open for another try.
		Screens.waitFor(() -> "Error: No order 9999".equals(Screens.dialogMessage()));
		assertEquals(0, OrderChangesTest.pendingDispatches());
		HttpServer server = Screens.serve(200, "<response code=\"ok\"/>");
		Screens.click(chat, R.id.chatMessageScreenAddMessageButton);
		Screens.waitFor(() -> "For input string: \"ok\"".equals(Screens.dialogMessage()));
		server.stop(0);
		assertEquals(0, OrderChangesTest.pendingDispatches());
		assertFalse(chat.isFinishing());
	}
}
