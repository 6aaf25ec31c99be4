/*
 * Tests the login screen, the preferences typed by hand and the main menu, all running against the
 * stub server from StubTest. The preferences are reached through the login screen menu and then a
 * password screen. What the app saved is read back through PreferenceSerializer and
 * LoginCredentialsSerializer, or by opening the screen again. Main menu tests either use the
 * stub's counts or a one-off server from Screens.serve. That server's reply can be held by a
 * CountDownLatch, so the screen can be inspected while it waits.
 */
package com.pelvenia.mitgun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.LoginCredentialsSerializer;
import com.pelvenia.mitgun.util.PreferenceSerializer;
import com.pelvenia.mitgun.util.UserLoginCredentials;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Preferences typed by hand, login and the main menu. */
public class LoginTest extends StubTest {

	/**
	 * A fresh serializer on each call, so the result reflects what was stored rather than the
	 * screen's own state.
	 */
	private DriverCompletePreferences savedPreferences() {
		return new PreferenceSerializer(RuntimeEnvironment.getApplication()).getApplicationPreferences();
	}

	@Test
	public void preferencesTypedByHandAreSavedAndShownAgain() throws Exception {
		DriverCompleteLoginActivity login = Robolectric.setupActivity(DriverCompleteLoginActivity.class);
		Screens.menu(login, R.id.loginScreenPreferencesMenu);
		Activity password = Screens.open(Screens.started(login));
		// The password screen opens the preferences screen only after this password is given.
		Screens.type(password, R.id.preferencesPasswordScreenPasswordField, "nology");
		Screens.click(password, R.id.preferencesPasswordScreenContinueButton);
		Activity prefs = Screens.open(Screens.started(password));

		// An empty URL is refused before any other field is checked.
		Screens.type(prefs, R.id.preferencesScreenWebServiceURLField, "");
		Screens.click(prefs, R.id.preferencesScreenSaveButton);
		assertEquals("Please enter the web service URL", Screens.dialogMessage());

		Screens.type(prefs, R.id.preferencesScreenWebServiceURLField, stub.url());
		Screens.type(prefs, R.id.preferencesScreenUpdateURLField, "updates.example/app");
		// The padded value is saved as "7" (see the second half), so the intervals are trimmed
		// before being parsed.
		Screens.type(prefs, R.id.preferencesScreenChatRefreshField, " 7 ");
		// All digits, but larger than the int maximum of 2147483647. It is therefore refused with
		// the whole-number message, and saving stops until it is corrected.
		Screens.type(prefs, R.id.preferencesScreenTimeoutField, "99999999999");
		((CheckBox) prefs.findViewById(R.id.preferencesScreenAskForSignatureOnPickupField)).setChecked(true);
		((Spinner) prefs.findViewById(R.id.preferencesScreenFontSizeField)).setSelection(2);
		Screens.click(prefs, R.id.preferencesScreenSaveButton);
		assertEquals("Please enter the intervals as whole numbers", Screens.dialogMessage());
		Screens.type(prefs, R.id.preferencesScreenTimeoutField, "45");
		Screens.click(prefs, R.id.preferencesScreenSaveButton);
		assertEquals("Preferences saved successfully", Screens.dialogMessage());
		// Confirming the saved dialog closes the preferences screen.
		Screens.answer(YES);
		assertTrue(prefs.isFinishing());

		// A new instance has to load the fields from storage, which proves the values were
		// persisted.
		Activity again = Robolectric.setupActivity(PreferencesActivity.class);
		assertEquals(stub.url(), text(again, R.id.preferencesScreenWebServiceURLField));
		assertEquals("http://updates.example/app", text(again, R.id.preferencesScreenUpdateURLField));
		assertEquals("7", text(again, R.id.preferencesScreenChatRefreshField));
		assertEquals("45", text(again, R.id.preferencesScreenTimeoutField));
		assertTrue(((CheckBox) again.findViewById(R.id.preferencesScreenAskForSignatureOnPickupField)).isChecked());
		assertEquals("16", ((Spinner) again.findViewById(R.id.preferencesScreenFontSizeField)).getSelectedItem());
	}

	private static String text(Activity screen, int field) {
		return ((EditText) screen.findViewById(field)).getText().toString();
	}

	@Test
	public void rightCredentialsOpenTheMainMenuAndKeepTheCompanySettings() throws Exception {
		// login from StubTest logs the driver in through the stub and returns the main menu it
		// opens.
		MainMenuActivity menu = login("101");
		assertEquals("Driver 101", menu.getTitle().toString());
		UserLoginCredentials stored = new LoginCredentialsSerializer(menu).getCredentials();
		assertEquals("101", stored.getDriverNo());
		assertEquals("secret", stored.getDriverPassword());
		DriverCompletePreferences prefs = savedPreferences();
		// Font size 16 and timeout 60 come from the company settings sent at login and replace the
		// stored preferences, while the service URL stays as it was.
		assertEquals(16, prefs.getFontSize());
		assertEquals(60, prefs.getTimeoutValue());
		assertEquals(stub.url(), prefs.getWebServiceURL());
	}

	@Test
	public void loginIsRefusedWithTheReasonShown() throws Exception {
		DriverCompleteLoginActivity login = Robolectric.setupActivity(DriverCompleteLoginActivity.class);
		Screens.click(login, R.id.loginScreenLoginButton);
		assertEquals("Please enter the driver number", Screens.dialogMessage());
		EditText driverNo = (EditText) login.findViewById(R.id.loginScreenDriverNoField);
		// The text goes through key events rather than setText, so the field's input handling
		// applies. Getting back "D 7" shows that letters and spaces are accepted.
		for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("D 7".toCharArray()))
			driverNo.dispatchKeyEvent(key);
		assertEquals("driver numbers hold letters and spaces", "D 7", driverNo.getText().toString());

		Screens.type(login, R.id.loginScreenDriverNoField, "101");
		Screens.type(login, R.id.loginScreenDriverPasswordField, "wrong");
		Screens.click(login, R.id.loginScreenLoginButton);
		// The terms check runs before the server is asked, so the wrong password is not reported
		// yet.
		assertEquals("You must agree to the terms in order to login", Screens.dialogMessage());

		Screens.click(login, R.id.loginScreenTermsField);
		Screens.click(login, R.id.loginScreenLoginButton);
		// The refusal comes back from the server asynchronously, so the dialog is polled.
		Screens.waitFor(() -> Screens.dialogMessage().contains("Invalid"));
		assertEquals("Error: Invalid driver number or password", Screens.dialogMessage());
		// A refused login starts no other screen.
		assertNull(Screens.started(login));
	}

	@Test
	public void mainMenuCountsTheDriversOrdersAndOpensTheirScreens() throws Exception {
		MainMenuActivity menu = login("101");
		// The dispatched count is shown as two numbers joined by a dash, while the others show a
		// single number.
		Screens.waitFor(() -> label(menu, R.id.mainMenuDispatchedButton).equals("Dispatched ( 1-1 )"));
		assertEquals("Picked Up ( 1 )", label(menu, R.id.mainMenuPickedUpButton));
		assertEquals("Delivered ( 1 )", label(menu, R.id.mainMenuDeliveredButton));
		// Parallel arrays: clicking buttons[i] must start screens[i]. Each click is checked at
		// once, because Screens.started returns the most recent start.
		int[] buttons = { R.id.mainMenuDispatchedButton, R.id.mainMenuPickedUpButton, R.id.mainMenuDeliveredButton,
				R.id.mainMenuListStopsButton, R.id.mainMenuDriverStatusButton, R.id.mainMenuReportsButton };
		Class<?>[] screens = { DispatchedActivity.class, PickedupActivity.class, DeliveredActivity.class,
				StopListSortActivity.class, DriverStatusActivity.class, DriverReportTypeActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			Screens.click(menu, buttons[i]);
			assertEquals(screens[i].getName(), Screens.started(menu).getComponent().getClassName());
		}
		// Driver 101's company shows the reports button, unlike driver 102 in the last test.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.mainMenuReportsButton).getVisibility());
		Screens.click(menu, R.id.mainMenuLogoutButton);
		assertTrue(menu.isFinishing());
	}

	@Test
	public void mainMenuShowsItsProgressWhileCountingAndWorksOffline() throws Exception {
		login("101");
		CountDownLatch gate = new CountDownLatch(1);
		// The reply is held until the gate opens, so the progress dialog and the plain labels can
		// be seen while the counts are still pending.
		HttpServer server = Screens.serve(200,
				"<response code=\"0\" dispatched=\"4-2\" pickedup=\"3\" delivered=\"5\"/>", gate);
		MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Dispatched", label(menu, R.id.mainMenuDispatchedButton));
		// Releasing the gate lets the reply through, and the labels then gain the counts from this
		// server rather than the stub.
		gate.countDown();
		Screens.waitFor(() -> label(menu, R.id.mainMenuDispatchedButton).equals("Dispatched ( 4-2 )"));
		assertEquals("Delivered ( 5 )", label(menu, R.id.mainMenuDeliveredButton));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		server.stop(0);

		// With no active network, the menu can still be opened and logout still finishes it.
		shadowOf((ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainMenuActivity offline = Robolectric.setupActivity(MainMenuActivity.class);
		Screens.click(offline, R.id.mainMenuLogoutButton);
		assertTrue(offline.isFinishing());
	}

	@Test
	public void reportsAreHiddenWhenTheCompanyDisablesThem() throws Exception {
		// Driver 102's company turns reports off, so the button is removed from the layout rather
		// than disabled.
		MainMenuActivity menu = login("102");
		assertEquals(View.GONE, menu.findViewById(R.id.mainMenuReportsButton).getVisibility());
	}

	private static String label(Activity screen, int button) {
		return ((Button) screen.findViewById(button)).getText().toString();
	}
}
