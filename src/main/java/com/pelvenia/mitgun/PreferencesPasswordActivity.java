/*
 * Guards the preferences screen behind a password. The continue button and the continue menu item
 * both call checkPassword. A match opens PreferencesActivity and closes this screen; a mismatch
 * shows an error and keeps the screen.
 */
package com.pelvenia.mitgun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteUtility;

/**
 * Asks for the preferences password before the preferences can be edited.
 */
public class PreferencesPasswordActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferencespassword);
		if (getActionBar() != null)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		Button continueButton = (Button) findViewById(R.id.preferencesPasswordScreenContinueButton);
		continueButton.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.preferencespasswordmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.preferencesPasswordContinueMenu:
			checkPassword();
			return true;
		case android.R.id.home:
		case R.id.preferencesPasswordBackMenu:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.preferencesPasswordScreenContinueButton) {
			checkPassword();
		}
	}

	private void checkPassword() {
		EditText passwordField = (EditText) findViewById(R.id.preferencesPasswordScreenPasswordField);
		String password = passwordField.getText().toString();
		// The comparison is exact and case-sensitive, with no trimming, against getPrefsPassword()
		// of a newly constructed DriverCompletePreferences.
		if (!password.equals(new DriverCompletePreferences().getPrefsPassword())) {
			DriverCompleteUtility.showError("Invalid password", this);
			passwordField.requestFocus();
			return;
		}
		startActivity(new Intent(this, PreferencesActivity.class));
		// Finishing removes this screen from the back stack, so leaving the preferences does not
		// return to the password prompt.
		finish();
	}
}
