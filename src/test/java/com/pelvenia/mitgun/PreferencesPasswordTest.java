/*
 * Drives the preferences password screen through one helper that types a password and presses
 * continue, then checks both outcomes: a wrong password shows an "Invalid password" dialog, starts
 * nothing and leaves the screen open, while the value of
 * DriverCompleteLoginActivity.PREFS_PASSWORD starts the preferences screen and finishes this one.
 */
package com.pelvenia.mitgun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesPasswordTest {

	/**
	 * Robolectric.setupActivity takes the screen through to resumed, so its views exist before the
	 * field is filled. The asserts follow the click with no looper idling, so the screen must give
	 * its answer on the click itself.
	 */
	private Activity typePassword(String password) {
		Activity screen = Robolectric.setupActivity(PreferencesPasswordActivity.class);
		((EditText) screen.findViewById(R.id.preferencesPasswordScreenPasswordField)).setText(password);
		screen.findViewById(R.id.preferencesPasswordScreenContinueButton).performClick();
		return screen;
	}

	@Test
	public void wrongPasswordIsRefused() {
		Activity screen = typePassword("guess");
		assertEquals("Invalid password",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void rightPasswordOpensThePreferences() {
		Activity screen = typePassword(DriverCompleteLoginActivity.PREFS_PASSWORD);
		assertEquals(PreferencesActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
