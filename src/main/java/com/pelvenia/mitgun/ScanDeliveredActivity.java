/*
 * Collects waybill or order numbers, typed or scanned through the ZXing IntentIntegrator, and
 * hands them to SignatureCaptureActivity. The scan button and scan menu item start an external
 * scan whose result arrives in onActivityResult and is appended to the field with a trailing
 * comma. The continue button and menu item check that the field is not blank, pass its text as an
 * extra to the signature screen and close this one. All text sizes come from the font size in the
 * stored preferences.
 */
package com.pelvenia.mitgun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteUtility;
import com.pelvenia.mitgun.util.PreferenceSerializer;

import java.lang.reflect.Field;

public class ScanDeliveredActivity extends Activity implements View.OnClickListener
{
	@Override
	protected void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate ( savedInstanceState );
		setContentView (R.layout.scandelivered );
		
		try
		{
			getActionBar().setDisplayHomeAsUpEnabled ( true );
			ViewConfiguration config = ViewConfiguration.get ( this );
			Field menuKeyField = ViewConfiguration.class.getDeclaredField ( "sHasPermanentMenuKey" );
			if ( menuKeyField != null )
			{
				menuKeyField.setAccessible ( true );
				menuKeyField.setBoolean ( config, false );
			}
		}
		catch (Exception ex)
		{
		}
		
		PreferenceSerializer pref = new PreferenceSerializer ( this );
		DriverCompletePreferences prefs = pref.getApplicationPreferences();
		// The stored preferences are read here with no fallback size, unlike the company-name
		// screen's default of 12.
		int fontSize = prefs.getFontSize();
		
		final Button scanDeliveredScreenScanButton = ( Button )findViewById ( R.id.scanDeliveredScreenScanButton );
		scanDeliveredScreenScanButton.setOnClickListener ( this );
		scanDeliveredScreenScanButton.setTextSize ( TypedValue.COMPLEX_UNIT_DIP, fontSize );

		final Button scanDeliveredScreenScanBarcodeButton = ( Button )findViewById ( R.id.scanDeliveredScreenScanBarcodeButton );
		scanDeliveredScreenScanBarcodeButton.setOnClickListener ( this );
		scanDeliveredScreenScanBarcodeButton.setTextSize ( TypedValue.COMPLEX_UNIT_DIP, fontSize );
		
		final TextView scanPickedUpScreenWayBillLabel = ( TextView )findViewById ( R.id.scanPickedUpScreenWayBillLabel );
		scanPickedUpScreenWayBillLabel.setTextSize ( TypedValue.COMPLEX_UNIT_DIP, fontSize );
		
		final TextView scanDeliveredScreenWaybillField = ( TextView )findViewById ( R.id.scanDeliveredScreenWaybillField );
		scanDeliveredScreenWaybillField.setTextSize ( TypedValue.COMPLEX_UNIT_DIP, fontSize );
		
		scanDeliveredScreenScanButton.setTextSize ( TypedValue.COMPLEX_UNIT_DIP, fontSize );		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.scandeliveredmenu, menu);
		return true;
	}
	
	/**
	 * The scan and continue menu items do the same as the two buttons, and home and the back item
	 * just finish.
	 */
	@Override
	public boolean onOptionsItemSelected ( MenuItem item )
	{
		boolean result = true;
		switch ( item.getItemId() )
		{
			case android.R.id.home:
				finish();
				break;
			case R.id.scanDeliveredScreenScanBarcodeMenu:
				IntentIntegrator integrator = new IntentIntegrator ( this );
				Log.d ( "Scandelivered", "Called new IntentIntegrator ( this )");
				integrator.initiateScan();
				break;
			case R.id.scanDeliveredScreenScanMenu:
				scanDelivered();
				break;
			case R.id.scanDeliveredScreenBackMenu:
				finish();
				break;
			default:
				result = super.onOptionsItemSelected ( item );
		}
		return result;
	}

	/**
	 * Each scan adds its contents and a comma to the existing text, so scanning "A1" and then "B2"
	 * into an empty field gives "A1,B2,".
	 */
	@Override
	public void onActivityResult ( int requestCode, int resultCode, Intent intent )
	{
		Log.d ( "Scandelivered_onActivityResult", "Called onActivityResult");
		// Only results with the scanner's request code are treated as scans.
		if ( requestCode == IntentIntegrator.REQUEST_CODE )
		{
			IntentResult result = IntentIntegrator.parseActivityResult ( requestCode, resultCode, intent );
			if ( result != null )
			{
				String contents = result.getContents();
				final EditText scanDeliveredScreenWaybillField = ( EditText )findViewById ( R.id.scanDeliveredScreenWaybillField );
				scanDeliveredScreenWaybillField.setText ( scanDeliveredScreenWaybillField.getText() + contents + "," );
			}
		}			
	}

	/**
	 * The field text goes to the signature screen unchanged, including any trailing comma, under
	 * the key shown; finish removes this screen so back does not return to it.
	 */
	private void scanDelivered()
	{
		final EditText scanDeliveredScreenWaybillField = ( EditText )findViewById ( R.id.scanDeliveredScreenWaybillField );
		final String wayBills = scanDeliveredScreenWaybillField.getText().toString();			
		// Whitespace-only text is rejected like empty text, and focus returns to the field.
		if ( wayBills == null || wayBills.trim().length() == 0 )
		{
			DriverCompleteUtility.showError ( "Please enter the order or waybill numbers", this );
			scanDeliveredScreenWaybillField.requestFocus();
		}
		else
		{
			Intent signatureCaptureIntent = new Intent ( this, SignatureCaptureActivity.class );
			signatureCaptureIntent.putExtra ( "com.pelvenia.mitgun.signatureorders", wayBills );
			startActivity ( signatureCaptureIntent );
			finish();				
		}
	}
	@Override
	public void onClick ( View v )
	{
		// One listener serves both buttons; clicks from other views are ignored.
		switch ( v.getId() )
		{
			case R.id.scanDeliveredScreenScanButton:
			{
				scanDelivered();
				break;
			}
			case R.id.scanDeliveredScreenScanBarcodeButton:
			{
				IntentIntegrator integrator = new IntentIntegrator ( this );
				Log.d ( "Scandelivered", "Called new IntentIntegrator ( this )");
				integrator.initiateScan();
				break;
			}
		}
	}
}
