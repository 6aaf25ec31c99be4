/*
 * Shows a settings screen that loads stored preferences into form fields, sizes the labels,
 * fields, checkbox and save button to the stored font size, and writes validated values back.
 * onCreate reads through PreferenceSerializer once. The save button and the save menu item both
 * call savePreferences, which checks the fields in order and stops at the first problem with an
 * error message. Otherwise it stores a fresh preferences object and shows a confirmation dialog
 * whose OK button closes the screen. Up navigation and the back menu item close it without saving.
 */
package com.pelvenia.mitgun;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteUtility;
import com.pelvenia.mitgun.util.PreferenceSerializer;

import java.lang.reflect.Field;

public class PreferencesActivity extends Activity implements View.OnClickListener{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);
		
		try {
	         // If getActionBar returns null, the resulting exception lands in the catch below and
	         // also skips the menu-key change.
	         ActionBar actionBar = getActionBar();
	         actionBar.setDisplayHomeAsUpEnabled(true);
	         // If the field cannot be found or set, the exception skips the rest of this block.
	         final ViewConfiguration config = ViewConfiguration.get(this);
	         // Forcing this ViewConfiguration field to false makes the device report no hardware
	         // menu key, so the options menu shows as an action-bar overflow.
	         final Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	         if (menuKeyField != null) {
	                menuKeyField.setAccessible(true);
	                menuKeyField.setBoolean(config, false);
	         }
	    } catch (Exception ex) {
	           // Ignore it
	    }
		
		Button preferencesScreenSaveButton = (Button) findViewById(R.id.preferencesScreenSaveButton);
		preferencesScreenSaveButton.setOnClickListener(this);
		
		EditText preferencesScreenWebServiceURLField = (EditText)findViewById(R.id.preferencesScreenWebServiceURLField);
		EditText preferencesScreenUpdateURLField = (EditText)findViewById(R.id.preferencesScreenUpdateURLField);
		EditText preferencesScreenChatRefreshField = (EditText)findViewById(R.id.preferencesScreenChatRefreshField);
		EditText preferencesScreenTimeoutField = (EditText)findViewById(R.id.preferencesScreenTimeoutField);
		CheckBox preferencesScreenAskForSignatureOnPickupField = (CheckBox)findViewById(R.id.preferencesScreenAskForSignatureOnPickupField);
		Spinner preferencesScreenFontSizeField = (Spinner)findViewById(R.id.preferencesScreenFontSizeField);
		
		// When nothing is stored, this block is skipped and the fields keep whatever the layout
		// gives them.
		PreferenceSerializer preferenceSerializer = new PreferenceSerializer(this);
		DriverCompletePreferences driverCompletePreferences = preferenceSerializer.getApplicationPreferences();
		if(driverCompletePreferences != null){
			String webServiceURL = driverCompletePreferences.getWebServiceURL();
			String updateURL = driverCompletePreferences.getUpdateURL();
			// Appending the empty string turns the numeric values into text for the fields and for
			// the spinner match below.
			String chatRefreshInterval = driverCompletePreferences.getChatRefreshInterval()+"";
			String timeoutValue = driverCompletePreferences.getTimeoutValue()+"";
			boolean isAskSignatureOnPickup = driverCompletePreferences.isAskSignatureOnPickup();
			String fontSize = driverCompletePreferences.getFontSize()+"";
			// The URLs are written only when non-null, so a missing value leaves the layout's text
			// in place.
			if(webServiceURL != null){
				preferencesScreenWebServiceURLField.setText(webServiceURL);
			}
			if(updateURL != null){
				preferencesScreenUpdateURLField.setText(updateURL);
			}
			preferencesScreenChatRefreshField.setText(chatRefreshInterval);
			preferencesScreenTimeoutField.setText(timeoutValue);
			preferencesScreenAskForSignatureOnPickupField.setChecked(isAskSignatureOnPickup);
			
			// Spinner entries must be String values whose text matches the number exactly. For
			// example, a stored 16 selects the entry "16". If nothing matches, the spinner keeps
			// its default selection.
			int count = preferencesScreenFontSizeField.getCount();
			for(int i=0; i< count; i++){
				String value = (String)preferencesScreenFontSizeField.getItemAtPosition(i);
				if(value.equals(fontSize)){
					preferencesScreenFontSizeField.setSelection(i);
					break;
				}
			}
		}
		
		// 12 is the fallback size used only when no preferences are stored.
		int fontSize = 12;
		if(driverCompletePreferences!=null){
			fontSize = driverCompletePreferences.getFontSize();
		}

		TextView preferencesScreenWebServiceURLLabel = (TextView) findViewById(R.id.preferencesScreenWebServiceURLLabel);
		// DIP units make the stored size scale with screen density rather than raw pixels.
		preferencesScreenWebServiceURLLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				fontSize);
		preferencesScreenWebServiceURLField.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				fontSize);

		TextView preferencesScreenupdateURLLabel = (TextView) findViewById(R.id.preferencesScreenupdateURLLabel);
		preferencesScreenupdateURLLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				fontSize);
		preferencesScreenUpdateURLField.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				fontSize);

		TextView preferencesScreenChatRefreshIntervalLabel = (TextView) findViewById(R.id.preferencesScreenChatRefreshIntervalLabel);
		preferencesScreenChatRefreshIntervalLabel.setTextSize(
				TypedValue.COMPLEX_UNIT_DIP, fontSize);
		preferencesScreenChatRefreshField.setTextSize(
				TypedValue.COMPLEX_UNIT_DIP, fontSize);

		TextView preferencesScreenTimeoutIntervalLabel = (TextView) findViewById(R.id.preferencesScreenTimeoutIntervalLabel);
		preferencesScreenTimeoutIntervalLabel.setTextSize(
				TypedValue.COMPLEX_UNIT_DIP, fontSize);
		preferencesScreenTimeoutField.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				fontSize);

		// The checkbox label is sized too. The spinner's own text is not resized here.
		preferencesScreenAskForSignatureOnPickupField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		
		TextView preferencesScreenFontSizeLabel = (TextView) findViewById(R.id.preferencesScreenFontSizeLabel);
		preferencesScreenFontSizeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				fontSize);

		preferencesScreenSaveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				fontSize);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.preferencesscreenmenu, menu);
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_CONFIRM_SUCCESS: {
				final Activity activity = this;
				// Not cancelable, so the back key cannot dismiss it. The user must press OK, which
				// also finishes the activity.
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle("Success")
						.setCancelable(false)
						.setMessage("Preferences saved successfully")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
										activity.finish();
									}
								});
				dialog = builder.create();
				break;
			}
		}
		return dialog;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Home (the up arrow) and the back menu item both leave without saving. Unknown ids go to
		// the superclass, whose answer is returned.
		switch (item.getItemId()) {
			case android.R.id.home:
			    finish();
			    break;
			case R.id.preferencesScreenSaveMenu:{
				savePreferences();
				break;
			}
			case R.id.preferencesScreenBackMenu:
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Shared key between savePreferences, which shows the dialog, and onCreateDialog, which builds
	 * it.
	 */
	private static final int DIALOG_CONFIRM_SUCCESS = 0;
	
	@Override
	public void onClick(View view) {
		// This activity is registered as a listener only on the save button, but the id is still
		// checked.
		if(view.getId() == R.id.preferencesScreenSaveButton){
			savePreferences();
		}
	}
	
	/**
	 * Each check either passes or shows an error, focuses the offending field and returns, so
	 * nothing is stored unless every check passes. Fields are re-read from the views, so the
	 * values are the ones on screen at the time of saving.
	 */
	private void savePreferences(){
		EditText preferencesScreenWebServiceURLField = (EditText)findViewById(R.id.preferencesScreenWebServiceURLField);
		String webServiceURLValue = preferencesScreenWebServiceURLField.getText().toString();
		// Text made only of spaces counts as empty.
		if(webServiceURLValue == null || webServiceURLValue.trim().length() == 0){
			DriverCompleteUtility.showError("Please enter the web service URL", PreferencesActivity.this);
			preferencesScreenWebServiceURLField.requestFocus();
			return;
		}
		
		EditText preferencesScreenUpdateURLField = (EditText)findViewById(R.id.preferencesScreenUpdateURLField);
		String updateURLValue = preferencesScreenUpdateURLField.getText().toString();
		if(updateURLValue == null || updateURLValue.trim().length() == 0){
			DriverCompleteUtility.showError("Please enter the update url", PreferencesActivity.this);
			preferencesScreenUpdateURLField.requestFocus();
			return;
		}
		
		EditText preferencesScreenChatRefreshField = (EditText)findViewById(R.id.preferencesScreenChatRefreshField);
		String chatRefreshValue = preferencesScreenChatRefreshField.getText().toString();
		if(chatRefreshValue == null || chatRefreshValue.trim().length() == 0){
			DriverCompleteUtility.showError("Please enter the chat refresh interval", PreferencesActivity.this);
			preferencesScreenChatRefreshField.requestFocus();
			return;
		}
		
		EditText preferencesScreenTimeoutField = (EditText)findViewById(R.id.preferencesScreenTimeoutField);
		String timeoutValue = preferencesScreenTimeoutField.getText().toString();
		if(timeoutValue == null || timeoutValue.trim().length() == 0){
			DriverCompleteUtility.showError("Please enter the timeout interval", PreferencesActivity.this);
			preferencesScreenTimeoutField.requestFocus();
			return;
		}
		
		Spinner preferencesScreenFontSizeField = (Spinner)findViewById(R.id.preferencesScreenFontSizeField);
		int fontSizePosition = preferencesScreenFontSizeField.getSelectedItemPosition();
		// -1 is the spinner's invalid position, returned when nothing is selected.
		if(fontSizePosition == -1){
			DriverCompleteUtility.showError("Please select the font size", PreferencesActivity.this);
			preferencesScreenFontSizeField.requestFocus();
			return;
		}
		String fontSize = (String)preferencesScreenFontSizeField.getItemAtPosition(fontSizePosition);
		
		// Built from scratch rather than from the loaded preferences, so every stored value is
		// replaced by what this method sets.
		DriverCompletePreferences driverCompletePreferences = new DriverCompletePreferences();
		try{
			// Both values are trimmed before parsing, so " 30 " gives 30. Text like "1.5" or "abc"
			// throws, which shows one shared error without focusing a field. Negative numbers such
			// as "-5" parse and are accepted.
			driverCompletePreferences.setChatRefreshInterval(Integer.parseInt(chatRefreshValue.trim()));
			driverCompletePreferences.setTimeoutValue(Integer.parseInt(timeoutValue.trim()));
		}catch(NumberFormatException ex){
			DriverCompleteUtility.showError("Please enter the intervals as whole numbers", PreferencesActivity.this);
			return;
		}
		
		CheckBox preferencesScreenAskForSignatureOnPickupField = (CheckBox)findViewById(R.id.preferencesScreenAskForSignatureOnPickupField);
		boolean isAskSignature = preferencesScreenAskForSignatureOnPickupField.isChecked();
		driverCompletePreferences.setAskSignatureOnPickup(isAskSignature);
		// This parse sits outside the try, so spinner entries must be plain integer text.
		driverCompletePreferences.setFontSize(Integer.parseInt(fontSize));
		
		updateURLValue = updateURLValue.trim();
		if(!hasHttpScheme(updateURLValue)){
			updateURLValue = "http://"+updateURLValue;
		}
		driverCompletePreferences.setUpdateURL(updateURLValue);
		
		webServiceURLValue = webServiceURLValue.trim();
		if(!hasHttpScheme(webServiceURLValue)){
			webServiceURLValue = "http://"+webServiceURLValue;
		}
		driverCompletePreferences.setWebServiceURL(webServiceURLValue);
		
		// The values are stored before the dialog appears, so they are kept even if the screen is
		// closed in another way.
		PreferenceSerializer preferenceSerializer = new PreferenceSerializer(this);
		preferenceSerializer.storePreferences(driverCompletePreferences);
		showDialog(DIALOG_CONFIRM_SUCCESS);
	}
	
	private static boolean hasHttpScheme(String url){
		String lower = url.toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}
}
