/*
 * Checks the launch path as Android takes it: the package manager's launcher intent names the
 * first screen, which must be the login screen of a DriverComplete application. Both tests answer
 * the dialog the login screen shows on start, where yes leads to the company name preferences
 * screen and no to the preferences password screen. launch is shared with Start.
 */
package com.pelvenia.mitgun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app starts as Android starts it: the Application, then the launcher screen, which asks to
 * download preferences while none are saved.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The launcher intent comes from the manifest, not from a named class, so these tests follow
	 * whichever activity the manifest marks as launcher. Idling the looper after setup runs what
	 * the screen posted on start, such as the dialog these tests read.
	 */
	static Activity launch() throws Exception {
		// getLaunchIntentForPackage gives null when the package has no launcher activity, and the
		// next line then throws NullPointerException; the package name must match the application
		// id.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.pelvenia.mitgun");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class
				.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void launcherShowsLoginAndAsksForPreferences() throws Exception {
		// Robolectric creates the Application that the manifest names before the test body runs,
		// so this checks the manifest's choice.
		assertTrue(RuntimeEnvironment.getApplication() instanceof DriverComplete);
		Activity login = launch();
		assertTrue(login instanceof DriverCompleteLoginActivity);
		assertNotNull((EditText) login.findViewById(R.id.loginScreenDriverNoField));
		assertNotNull((EditText) login.findViewById(R.id.loginScreenDriverPasswordField));
		assertNotNull((CheckBox) login.findViewById(R.id.loginScreenTermsField));
		assertNotNull((Button) login.findViewById(R.id.loginScreenLoginButton));

		// getLatestAlertDialog gives null when no dialog was shown, so a launch without the prompt
		// fails on the next line.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains("download preferences"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(PreferencesCompanyNameActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void noOnTheConfirmationAsksThePreferencesPassword() throws Exception {
		Activity login = launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(PreferencesPasswordActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
