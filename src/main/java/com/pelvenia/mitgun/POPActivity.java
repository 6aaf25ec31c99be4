/*
 * Records who received a pickup for the order string in the intent and passes it to
 * MarkPickedUpExecutorService. onCreate reads the orders and sizes the views from the saved font
 * size, onResume refreshes the package count, and either the save button or the save menu item
 * runs savePOPDetails. No thread or progress dialog is managed here; the screen finishes right
 * after executeMarkAsPickup returns.
 */
package com.pelvenia.mitgun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteUtility;
import com.pelvenia.mitgun.util.OrdersGetPackageCount;
import com.pelvenia.mitgun.util.PreferenceSerializer;
import com.pelvenia.mitgun.webservice.MarkPickedUpExecutorService;

import java.lang.reflect.Field;

/**
 * Screen for recording the name of the person a pickup was handed to, for the orders in the
 * "com.pelvenia.mitgun.pickuporders" extra.
 */
public class POPActivity extends Activity implements View.OnClickListener 
{

	/**
	 * Order string from the pickuporders extra, set once in onCreate and used for both the package
	 * count and the pickup request.
	 */
	private String orders = null;
	/**
	 * Kept as a field because savePOPDetails reads the name from it.
	 */
	private EditText popScreenPOPField = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.popscreen);
		
		try
		{
			this.getActionBar().setDisplayHomeAsUpEnabled(true);
			ViewConfiguration config = ViewConfiguration.get(this);
			// Makes ViewConfiguration report no hardware menu key, so the options menu shows as an
			// action bar overflow.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

			if(menuKeyField != null)
			{
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}catch(Exception ex)
		{
			
		}
		
		Intent intent = this.getIntent();
		orders = intent.getStringExtra("com.pelvenia.mitgun.pickuporders");
		
		PreferenceSerializer pref = new PreferenceSerializer(this);
		DriverCompletePreferences prefs  = pref.getApplicationPreferences();
		// One font size from preferences is applied in dip to both labels, the field and the
		// button.
		int fontSize = prefs.getFontSize();
		
		TextView popScreenTopLabel = (TextView) this.findViewById(R.id.popScreenTopLabel);
		popScreenTopLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		
		
		this.popScreenPOPField = (EditText) this.findViewById(R.id.popScreenPOPField);
		this.popScreenPOPField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		
		TextView popScreenPackageCountLabel = (TextView) this.findViewById(R.id.popScreenPackageCountLabel);
		popScreenPackageCountLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		
		Button popScreenSaveButton = (Button) this.findViewById(R.id.popScreenSaveButton);
		popScreenSaveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		popScreenSaveButton.setOnClickListener(this);
		
	}

    @Override
    protected 	void onResume()
    {
		 	super.onResume();
		
			// Recomputed on every resume for the same orders string.
			OrdersGetPackageCount pkgCnt = new OrdersGetPackageCount(this);
			TextView popScreenPackageCountLabel = (TextView) this.findViewById(R.id.popScreenPackageCountLabel);
			popScreenPackageCountLabel.setText("Package count: " + pkgCnt.getPackageCount(orders));
			
    }
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the screen's menu; returning true lets it be shown.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.popmenu, menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;

		switch(item.getItemId())
		{
		// Home and the back item both just close the screen without saving.
		case android.R.id.home:
			finish();
			break;
		case R.id.popScreenSaveMenu:
			savePOPDetails();
			break;
		case R.id.popScreenBackMenu:
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	
	
	public void onClick(View v)
	{
		int id = v.getId();
		
		switch(id)
		{
		case R.id.popScreenSaveButton:
			savePOPDetails();
			break;
		}
		
	}

	private void savePOPDetails()
	{
		String pop = this.popScreenPOPField.getText().toString();
		
		// A whitespace-only name is refused with an error and focus back on the field; nothing is
		// sent.
		if(pop == null || pop.trim().length() == 0)
		{
			DriverCompleteUtility.showError("Please enter the person's name", this);
			this.popScreenPOPField.requestFocus();
			return;
		}
		
		// The name is passed exactly as typed, without trimming.
		MarkPickedUpExecutorService pickupService = new MarkPickedUpExecutorService(this, orders, pop);
		pickupService.executeMarkAsPickup();
		
		// The screen closes as soon as the call returns, with no result shown here.
		finish();
	}
}
