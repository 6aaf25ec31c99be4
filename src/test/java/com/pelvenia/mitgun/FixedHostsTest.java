/*
 * Checks the two services the login screen reaches through fixed hosts: the company preferences
 * download and the application update. getPreferences opens the company screen from the login
 * menu, types the company and presses the button, then returns the screen so each test can check
 * the outcome. The update tests raise the version in the stub's update record before the login
 * screen starts, because the offer is made as that screen opens.
 */
package com.pelvenia.mitgun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.PreferenceSerializer;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Preferences download by company and the application update, through the hosts fixed in the code. */
public class FixedHostsTest extends StubTest {

	private Activity getPreferences(DriverCompleteLoginActivity login, String company) throws Exception {
		Screens.menu(login, R.id.loginScreenGetPreferencesMenu);
		Activity screen = Screens.open(Screens.started(login));
		Screens.type(screen, R.id.preferencesCompanyNameScreenCompanyNameField, company);
		Screens.click(screen, R.id.preferencesCompanyNameScreenGetPreferencesButton);
		return screen;
	}

	@Test
	public void companyPreferencesAreDownloadedAndUsed() throws Exception {
		DriverCompleteLoginActivity login = Robolectric.setupActivity(DriverCompleteLoginActivity.class);
		Activity screen = getPreferences(login, "STRICT");
		// The download ends by closing the screen; the saved preferences then carry the stub's URL
		// and the three flags set for that company.
		Screens.waitFor(screen::isFinishing);
		assertEquals("Preferences saved successfully", ShadowToast.getTextOfLatestToast());
		DriverCompletePreferences prefs = new PreferenceSerializer(screen).getApplicationPreferences();
		assertEquals(stub.url(), prefs.getWebServiceURL());
		assertTrue(prefs.isAskSignatureOnPickup());
		assertTrue(prefs.isWaybillOnPickup());
		assertTrue(prefs.getdisableReports());

		DriverCompleteLoginActivity again = Robolectric.setupActivity(DriverCompleteLoginActivity.class);
		// A new login screen reads the saved preferences, which change the text size of its driver
		// number label.
		assertEquals(20f, ((TextView) again.findViewById(R.id.loginScreenDriverNoLabel)).getTextSize(), 0.01);
	}

	@Test
	public void unknownOrEmptyCompanyIsRefused() throws Exception {
		DriverCompleteLoginActivity login = Robolectric.setupActivity(DriverCompleteLoginActivity.class);
		// A single space counts as no company and is refused before any request.
		Activity screen = getPreferences(login, " ");
		assertEquals("Please enter your company id", Screens.dialogMessage());

		Screens.type(screen, R.id.preferencesCompanyNameScreenCompanyNameField, "NOBODY");
		Screens.click(screen, R.id.preferencesCompanyNameScreenGetPreferencesButton);
		Screens.waitFor(() -> Screens.dialogMessage().contains("NOBODY"));
		assertTrue(Screens.dialogMessage().endsWith("Error: Unknown company NOBODY"));
		// An unknown company leaves the saved web service URL as it was.
		assertEquals(stub.url(), new PreferenceSerializer(screen).getApplicationPreferences().getWebServiceURL());
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		stub.find("update", "kind", "update").put("version", "24");
		DriverCompleteLoginActivity login = Robolectric.setupActivity(DriverCompleteLoginActivity.class);
		// The version check runs as the login screen starts, so the offer is waited for rather
		// than requested.
		Screens.waitFor(() -> Screens.dialogMessage() != null);
		assertTrue(Screens.dialogMessage().startsWith("A new version of DriverComplete is available"));
		Screens.answer(YES);
		Intent[] install = new Intent[1];
		Screens.waitFor(() -> (install[0] = Screens.started(login)) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The install intent points at the saved file, which must sit in the download folder of
		// external storage and be exactly as long as target/resources.ap_.
		File apk = new File(install[0].getData().getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "download"), apk.getParentFile());
		assertEquals(new File("target/resources.ap_").length(), apk.length());
	}

	@Test
	public void sameVersionIsNotOfferedAndAFailedDownloadIsReported() throws Exception {
		Robolectric.setupActivity(DriverCompleteLoginActivity.class);
		Screens.waitFor(() -> stub.versionChecks() == 1); // answered before the version is raised below
		// The sleep and the empty wait leave time for the answered check to raise a dialog, so the
		// null check shows that none was offered.
		Thread.sleep(1000);
		Screens.waitFor(() -> true);
		assertNull(Screens.dialogMessage());

		stub.find("update", "kind", "update").put("version", "30");
		// A newer version whose APK path does not exist is still offered, and taking it ends in an
		// Update error toast.
		stub.find("update", "kind", "update").put("apk", "target/no-such.apk");
		Robolectric.setupActivity(DriverCompleteLoginActivity.class);
		Screens.waitFor(() -> Screens.dialogMessage() != null);
		Screens.answer(YES);
		Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Update error: "));
	}

	@Test
	public void updateApplicationOpensTheUpdatePage() throws Exception {
		DriverCompleteLoginActivity login = Robolectric.setupActivity(DriverCompleteLoginActivity.class);
		Screens.menu(login, R.id.loginScreenUpdateApplicationMenu);
		Intent page = Screens.started(login);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(DriverCompleteLoginActivity.UPDATE_URL, page.getDataString());
		// The update menu opens the fixed UPDATE_URL in a viewer and closes the login screen.
		assertTrue(login.isFinishing());

		DriverCompletePreferences prefs = new PreferenceSerializer(RuntimeEnvironment.getApplication())
				.getApplicationPreferences();
		// An update URL stored in the preferences takes the place of the fixed one.
		prefs.setUpdateURL("https://updates.example/app");
		new PreferenceSerializer(RuntimeEnvironment.getApplication()).storePreferences(prefs);
		login = Robolectric.setupActivity(DriverCompleteLoginActivity.class);
		Screens.menu(login, R.id.loginScreenUpdateApplicationMenu);
		assertEquals("https://updates.example/app", Screens.started(login).getDataString());
	}
}
