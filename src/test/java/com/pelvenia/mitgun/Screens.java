/*
 * Acts on the app's screens as a user would, over Robolectric: each action (click, menu item,
 * dialog button) idles the main looper so the work it posts runs, and the readers report the
 * latest dialog, the next started intent and the laid-out list rows. Screens that reach the
 * network are handled by waitFor, which polls a condition while idling the looper, and by serve,
 * which starts a local HTTP server and saves preferences that point the app at it. Each server
 * returned must be stopped by its caller.
 */
package com.pelvenia.mitgun;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.PreferenceSerializer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * What the tests do as a user: wait for the screens' background work, read dialogs, follow the
 * screens that an action starts.
 */
final class Screens {

	private Screens() {
	}

	/** Runs the main looper until the condition holds (background requests post their results). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 15 seconds of wall time. The looper is idled once before the first check
		// so that a condition already met returns without sleeping. After that, each pass fails
		// with "timed out" once past the deadline, sleeps 20 ms so background threads can post
		// their results, and idles the looper again to deliver them.
		long end = System.currentTimeMillis() + 15000;
		ShadowLooper.idleMainLooper();
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The message of the dialog shown last, or null. */
	static String dialogMessage() {
		AlertDialog dialog = dialog();
		// String.valueOf takes the Object overload here, so a dialog with no message gives the
		// string "null", not null; only a missing dialog gives null.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	static void answer(int button) {
		// Assumes a dialog has been shown and has that button; otherwise dialog() or getButton
		// gives null and this throws NullPointerException.
		dialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void type(Activity screen, int field, String text) {
		((TextView) screen.findViewById(field)).setText(text);
	}

	static String text(Activity screen, int view) {
		return ((TextView) screen.findViewById(view)).getText().toString();
	}

	static void click(Activity screen, int view) {
		screen.findViewById(view).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void menu(Activity screen, int item) {
		// The looper is idled after the menu click so that whatever the item's handler posts has
		// run before the caller checks.
		shadowOf(screen).clickMenuItem(item);
		ShadowLooper.idleMainLooper();
	}

	/** The intent the screen started last, or null. */
	static Intent started(Activity screen) {
		// getNextStartedActivity removes the intent from Robolectric's queue, so a second call
		// gives the next one or null. A caller that needs the intent twice must keep it, as
		// StubTest.login does.
		return shadowOf(screen).getNextStartedActivity();
	}

	/** Opens the screen that the intent names, as Android would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) throws Exception {
		// The class comes from the intent's component, so the intent must be explicit; one that
		// names only an action has no component and throws NullPointerException here.
		Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// Building with the intent lets the screen read its extras as it would when started by
		// Android; setup takes it through to resumed and visible.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** The rows that the screen's list shows, laid out as on a phone screen. */
	static List<View> rows(Activity screen) {
		return rows(screen, R.id.mainListView);
	}

	static List<View> rows(Activity screen, int listView) {
		ListView list = (ListView) screen.findViewById(listView);
		// The list is measured and laid out at exactly 480 by 4000 pixels so that the ListView
		// creates child views for its adapter's rows. Only rows that fit within 4000 pixels become
		// children, so a longer list gives just its first rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(list.getChildAt(i));
		return rows;
	}

	/** The rows once the list has loaded (some screens fill it from a background request). */
	static List<View> shown(Activity screen, int listView) throws InterruptedException {
		// Polls by laying the list out again until it has a row. A list that stays empty fails
		// with "timed out" after 15 seconds, so this cannot be used to check for an empty list.
		waitFor(() -> !rows(screen, listView).isEmpty());
		return rows(screen, listView);
	}

	static List<View> shown(Activity screen) throws InterruptedException {
		return shown(screen, R.id.mainListView);
	}

	static String rowText(View row) {
		return ((TextView) row.findViewById(R.id.rowTextView)).getText().toString();
	}

	/** Ticks the rows whose text holds one of the order numbers. */
	static void tick(Activity screen, String... orders) throws InterruptedException {
		// A row matches when its text starts with the order number and a space, so tick("12")
		// matches "12 Pick up ..." but not "123 ...". Each click toggles the box, so naming a row
		// that is already ticked unticks it.
		for (View row : shown(screen))
			for (String order : orders)
				if (rowText(row).startsWith(order + " "))
					row.findViewById(R.id.selectCheckBox).performClick();
	}

	/** Draws a stroke on a signature screen, as a finger would. */
	static void sign(Activity screen) {
		// The pad is taken to be the first child of the content view, so the signature screen must
		// set the pad as its whole layout.
		View pad = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		// MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState. The stroke
		// presses at (20,20), moves every 10 px from x 30 to x 200 with y = 20 + x/3 (30 gives 30,
		// 200 gives 86) and event times equal to x, then lifts at (200,86), where the last move
		// ended.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		for (int x = 30; x <= 200; x += 10)
			pad.dispatchTouchEvent(MotionEvent.obtain(0, x, MotionEvent.ACTION_MOVE, x, 20 + x / 3, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 200, 86, 0));
	}

	/**
	 * Clicks the screen's scan button with the barcode scanner app installed, and returns what that
	 * app returns when it reads the barcode.
	 */
	static void scan(Activity screen, int button, String barcode) {
		// Registering the scanner's activity with an intent filter for the SCAN action and the
		// default category in the shadow package manager means queries for the SCAN intent find an
		// activity.
		ComponentName scanner = new ComponentName("com.google.zxing.client.android",
				"com.google.zxing.client.android.CaptureActivity");
		ShadowPackageManager packages = shadowOf(screen.getPackageManager());
		packages.addActivityIfNotPresent(scanner);
		IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		packages.addIntentFilterForActivity(scanner, filter);
		click(screen, button);
		// startActivityForResult records the intent both in the for-result queue and in the plain
		// started queue. The filterEquals check pops the plain queue as well, so later started()
		// calls see only what comes after the scan.
		Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertTrue(scan.filterEquals(started(screen)));
		// receiveResult calls the screen's onActivityResult with the request code of that intent,
		// with the barcode under SCAN_RESULT and the format fixed at CODE_128.
		shadowOf(screen).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", barcode).putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
	}

	/** Saves preferences that point the app at the given web service. */
	static void savePreferences(String webServiceURL) {
		// Writes the preferences straight to storage through PreferenceSerializer, with only the
		// web service URL and an empty update URL set. It must run before the screen under test
		// reads its preferences.
		DriverCompletePreferences prefs = new DriverCompletePreferences();
		prefs.setWebServiceURL(webServiceURL);
		prefs.setUpdateURL("");
		new PreferenceSerializer(RuntimeEnvironment.getApplication()).storePreferences(prefs);
	}

	/**
	 * Signs and posts on a signature screen to a server that refuses the order, which the screen
	 * shows and stays, then to one that answers 500 with no body, which is queued as a failed
	 * request so that the screen goes on to the next.
	 */
	static void postRefusedThenBodiless(Activity signature) throws Exception {
		// Each serve call saves new preferences with its own port, so the second server takes over
		// the next post. The first answers code 1 with a description; the test waits until that
		// description is the dialog's message and asserts that the screen started nothing.
		HttpServer server = serve(200, "<response code=\"1\" description=\"Order is closed\"/>");
		sign(signature);
		menu(signature, R.id.signatureCaptureScreenPostMenu);
		waitFor(() -> "Order is closed".equals(dialogMessage()));
		assertNull(started(signature));
		server.stop(0);

		server = serve(500, "");
		menu(signature, R.id.signatureCaptureScreenPostMenu);
		// This returns once any screen is started and does not check which one; the caller reads
		// it with started().
		waitFor(() -> started(signature) != null);
		server.stop(0);
	}

	/**
	 * Points the app at a web service that answers every request with that HTTP status and body
	 * (none when empty), once the gate is counted down or after 5 seconds. Stop it after the test.
	 */
	static HttpServer serve(int status, String body, CountDownLatch gate) throws IOException {
		// Port 0 lets the system choose a free port, which is read back for the saved URL; a
		// backlog of 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				// Every request waits here until the gate opens or 5 seconds pass. The result of
				// await is ignored, so a gate that is never counted down still answers after 5
				// seconds. A test can act while a request is pending and then count the gate down.
				gate.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// The interrupt flag is set again and the answer is still sent.
				Thread.currentThread().interrupt();
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// sendResponseHeaders takes -1 for no body, while 0 would mean a body of unknown
			// length, so an empty body goes out as -1 and the write that follows is of zero bytes.
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		savePreferences("http://127.0.0.1:" + server.getAddress().getPort() + "/service.asp");
		return server;
	}

	/** The same, answering at once. */
	static HttpServer serve(int status, String body) throws IOException {
		// A latch with a count of 0 is already open, so await returns at once.
		return serve(status, body, new CountDownLatch(0));
	}
}
