/*
 * Base class for tests that run the app against DispatchServer. Before each test a fresh server is
 * loaded from the default data file on a free port and its URL is saved as the web service URL;
 * after each test it is stopped, so records changed by one test never reach the next. Subclasses
 * reach screens through login and fromMainMenu, and read the server's orders through order.
 */
package com.pelvenia.mitgun;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import dispatch.DispatchServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Tests against the stand-in dispatch web service, started fresh from its data file for each test,
 * with the app's preferences pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTest {

	protected DispatchServer stub;

	@Before
	public void startStub() throws Exception {
		stub = DispatchServer.start(DispatchServer.DEFAULT_DATA);
		Screens.savePreferences(stub.url());
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	/** Logs in through the login screen and returns the main menu it opens. */
	protected MainMenuActivity login(String driverNo) throws Exception {
		DriverCompleteLoginActivity login = Robolectric.setupActivity(DriverCompleteLoginActivity.class);
		Screens.type(login, R.id.loginScreenDriverNoField, driverNo);
		// Every login uses the password "secret", so only drivers who have that password in the
		// data file can log in here.
		Screens.type(login, R.id.loginScreenDriverPasswordField, "secret");
		Screens.click(login, R.id.loginScreenTermsField);
		Screens.click(login, R.id.loginScreenLoginButton);
		// A one-element array lets the lambda keep the intent it took, because started() removes
		// it from the queue and a second call would give null.
		Intent[] next = new Intent[1];
		Screens.waitFor(() -> (next[0] = Screens.started(login)) != null);
		assertEquals(MainMenuActivity.class.getName(), next[0].getComponent().getClassName());
		return Screens.open(next[0]);
	}

	/** Logs in and opens the screen of a main menu button. */
	protected Activity fromMainMenu(String driverNo, int button) throws Exception {
		MainMenuActivity menu = login(driverNo);
		Screens.click(menu, button);
		return Screens.open(Screens.started(menu));
	}

	/**
	 * Returns the server's own record map, so it shows the changes later commands make; it is null
	 * when no order has that number.
	 */
	protected Map<String, String> order(String num) {
		return stub.find("order", "num", num);
	}

	/**
	 * Button ids for Screens.answer.
	 */
	static final int YES = AlertDialog.BUTTON_POSITIVE;
	static final int NO = AlertDialog.BUTTON_NEGATIVE;
}
