/*
 * Screen of five buttons, each opening StopListActivity with a different list-order code. onCreate
 * makes this activity the click listener of every button and sizes their text and the top label
 * from the stored font size. onClick maps the clicked button's id to a code from 1 to 5 and passes
 * it in the intent extra that StopListActivity reads into sortBy. The action bar's up arrow and
 * the back menu item both finish the screen.
 */
package com.pelvenia.mitgun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.TextView;

import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.PreferenceSerializer;

import java.lang.reflect.Field;

public class StopListSortActivity extends Activity 
implements View.OnClickListener
{
    @Override protected void onCreate (Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stoplistsortscreen);

        // Same overflow-menu reflection as in StopListActivity: clearing sHasPermanentMenuKey
        // makes the action bar show its overflow menu, and any failure is ignored.
        try
        {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null)
            {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch(Exception e)
        {
            // presumably, not relevant
        }
        
        Button stoplistSortScreenDispatcherSortButton = (Button)findViewById(R.id.stoplistSortScreenDispatcherSortButton);
        stoplistSortScreenDispatcherSortButton.setOnClickListener(this);
        Button stoplistSortScreenPickupCitySortButton = (Button)findViewById(R.id.stoplistSortScreenPickupCitySortButton);
        stoplistSortScreenPickupCitySortButton.setOnClickListener(this);
        Button stoplistSortScreenDeliveryCitySortButton = (Button)findViewById(R.id.stoplistSortScreenDeliveryCitySortButton);
        stoplistSortScreenDeliveryCitySortButton.setOnClickListener(this);
        Button stoplistSortScreenPickupPostalSortButton = (Button)findViewById(R.id.stoplistSortScreenPickupPostalSortButton);
        stoplistSortScreenPickupPostalSortButton.setOnClickListener(this);
        Button stoplistSortScreenDeliveryPostalSortButton = (Button)findViewById(R.id.stoplistSortScreenDeliveryPostalSortButton);
        stoplistSortScreenDeliveryPostalSortButton.setOnClickListener(this);
        
        PreferenceSerializer pref = new PreferenceSerializer(this);
        DriverCompletePreferences prefs = pref.getApplicationPreferences();
        // The one size is applied in dip to all five buttons and the top label.
        int fontSize = prefs.getFontSize();
        stoplistSortScreenDispatcherSortButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        stoplistSortScreenPickupCitySortButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        stoplistSortScreenDeliveryCitySortButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        stoplistSortScreenPickupPostalSortButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        stoplistSortScreenDeliveryPostalSortButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        TextView stoplistSortScreenTopLabel = (TextView)findViewById(R.id.stoplistSortScreenTopLabel);
        stoplistSortScreenTopLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        
    }


    @Override public boolean
    onCreateOptionsMenu (Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.stoplistsortscreenmenu, menu);
        return true;
    }

    @Override public boolean
    onOptionsItemSelected(MenuItem item)
    {
        // True for the items handled here; others go to the base class.
        boolean operationResult = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
            case R.id.stopListSortScreenBackMenu:
                finish();
                break;
            default:
                operationResult = super.onOptionsItemSelected(item);
        }

        return operationResult;
    }

    public void
    onClick(View view)
    {
        int id = view.getId();
        // A new intent is built on every click.
        Intent stopListIntent = new Intent(this, StopListActivity.class);
        // Stays 0 if the id matches no case, the same value StopListActivity uses when the extra
        // is missing.
        int sortBy = 0; 
        switch(id)
        {
           case R.id.stoplistSortScreenDispatcherSortButton:
               sortBy = 1;
               break;
            case R.id.stoplistSortScreenPickupCitySortButton:
                sortBy = 2;
                break;
             case R.id.stoplistSortScreenDeliveryCitySortButton:
                sortBy = 3;
                break;
             case R.id.stoplistSortScreenPickupPostalSortButton:
                 sortBy = 4;
                 break;
             case R.id.stoplistSortScreenDeliveryPostalSortButton:
                 sortBy = 5;
                 break;

        }
        // The key must match the getIntExtra key in StopListActivity; for example the pickup city
        // button sends 2, which reaches the server as listtype=2.
        stopListIntent.putExtra("com.pelvenia.mitgun.stoplistsortby", sortBy);
        startActivity(stopListIntent);
        
    }
}
