/*
 * A screen that shows the driver location tracking status and a summary of the GPS settings, with
 * buttons and matching menu items to open the system location settings, restart the tracking
 * service or close the screen. Each onResume registers a receiver for the service's status
 * broadcasts, and onPause unregisters it, so updates arrive only while the screen is visible.
 * Preferences are read again through PreferenceSerializer at each use: font size in onCreate, the
 * summary in onResume and the start condition in resetService. The statusText field keeps the last
 * HTML shown so that later "extra" messages can be appended to it.
 */
package com.pelvenia.mitgun;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.PreferenceSerializer;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

public class DriverLocation extends Activity implements View.OnClickListener {

	public String settingsSummary="<b>3 minutes/500 meters<b>";
	/**
	 * This holds the raw HTML last passed to setStatusText, not the rendered text, so appends keep
	 * the markup, and onResume shows it again after a pause.
	 */
	public String statusText="<b>Waiting for GPS<b>";
	
	public Context context=this;
	
	/**
	 * This is reset on every resume so that the first broadcast afterwards is checked against
	 * whether the service is actually running.
	 */
	private Boolean awaitingFirstStatus=true;
	
    private Activity activity=this;
	
	  StatusReceiver statusReceiver=new StatusReceiver();

	  // Checks whether a service whose class name contains "driverlocationservice" is running
	  public static boolean isServiceRunning(Context ctx) {
			ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			// Integer.MAX_VALUE puts no cap on the list, and an empty list falls through to false.
			List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
			Iterator<ActivityManager.RunningServiceInfo> iter = services.iterator();
			while(iter.hasNext()) {
				ActivityManager.RunningServiceInfo runningService = iter.next();
				String klass=runningService.service.getClassName();
				// The match is a case-insensitive substring test, so any class name containing
				// "DriverLocationService" counts, whatever its package.
				if(klass != null && klass.trim().toLowerCase().indexOf("driverlocationservice")!=-1){
					return true;
				}
			}
			return false;
		}  
	  
	  public void setStatusText(String s){
		  // findViewById needs setContentView to have run first, so this may only be called after
		  // onCreate.
		  TextView serviceStatusText=(TextView)findViewById(R.id.driverlocationStatus);
		  statusText=s;
		  serviceStatusText.setText(Html.fromHtml(s));
	  }
	  
	  public void setSettingsText(String s){
		  TextView serviceStatusText=(TextView)findViewById(R.id.driverlocationSettings);
		  settingsSummary=s;
		  serviceStatusText.setText(Html.fromHtml(s));
	  }

	@Override
	   protected void onCreate(Bundle savedInstanceState){
	      super.onCreate(savedInstanceState);
	      setContentView(R.layout.driverlocation);

		    // show Up button on action bar //
		    try {
		      ActionBar actionBar=getActionBar();
		      actionBar.setDisplayHomeAsUpEnabled(true); 
		      ViewConfiguration config = ViewConfiguration.get(this);
		      // Forcing this hidden ViewConfiguration flag to false makes the action bar show an
		      // overflow menu even on devices with a hardware menu key. Any exception is
		      // swallowed, so the screen still opens without it.
		      Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
  		      if(menuKeyField != null) {
		           menuKeyField.setAccessible(true);
		           menuKeyField.setBoolean(config, false);
  		      }
		    }catch(Exception e){}
	      
	    setTitle("Driver Location");  
	    
	    PreferenceSerializer pref = new PreferenceSerializer(this);
	    DriverCompletePreferences prefs = pref.getApplicationPreferences();
	    // The same dip size is applied to both labels and all three buttons.
	    int fontSize=prefs.getFontSize();
	   
	      TextView settingsText=(TextView)findViewById(R.id.driverlocationSettings);
	      settingsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

	      TextView statusText=(TextView)findViewById(R.id.driverlocationStatus);
	      statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
	    
	      TextView textView=(TextView)findViewById(R.id.driverlocationGPSsettingsButton);
	      textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

	      textView=(TextView)findViewById(R.id.driverlocationResetServiceButton);
	      textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

	      textView=(TextView)findViewById(R.id.driverlocationBackButton);
	      textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
	    
	      // All three buttons share this activity's onClick, which calls the same helpers as the
	      // matching menu items.
	      findViewById(R.id.driverlocationGPSsettingsButton).setOnClickListener(this);
	      findViewById(R.id.driverlocationResetServiceButton).setOnClickListener(this);
	      findViewById(R.id.driverlocationBackButton).setOnClickListener(this);
	     
	   }

	   @Override
	   protected void onResume(){
	      super.onResume();
 
	      awaitingFirstStatus=true;
	      
	      // Register the receiver for messages from the driverlocationservice
	      IntentFilter filter = new IntentFilter();
	      filter.addAction("driverLocationService.statusbroadcast");
	      // This registration is paired with unregisterReceiver in onPause. Unregistering without
	      // this step having run first would throw.
	      registerReceiver(statusReceiver, filter);

          PreferenceSerializer pref = new PreferenceSerializer(this);
          DriverCompletePreferences prefs = pref.getApplicationPreferences();

          // Build the driver tracking settings summary
          if(prefs.isGpsDisabled()){
          	  settingsSummary="<b>GPS location disabled</b>";
          }
          else if(prefs.getGpsMinutes()==0){
          	  settingsSummary="<b>GPS location disabled. GPS mins = 0.</b>";
          }else{
          	settingsSummary="<b>"+prefs.getGpsMinutes()+ " minutes / "+ prefs.getGpsMeters()+" meters" + "</b>";
          }

          // Show the current status text and the settings summary
          setStatusText(statusText);
          setSettingsText(settingsSummary);
 	   }

	   @Override
	   protected void onPause(){
			
		  // The receiver is unregistered before super.onPause so no broadcast reaches the screen
		  // once it is paused.
		  unregisterReceiver(statusReceiver);

		  super.onPause();
	   }

	   @Override 
	   public boolean onCreateOptionsMenu(Menu menu){
	      super.onCreateOptionsMenu(menu);
	      MenuInflater blowup=getMenuInflater();
	      blowup.inflate(R.menu.driverlocationmenu,menu);
	      return true;
      }
	   
      /**
       * android.R.id.home is the Up button enabled in onCreate, and it simply finishes the
       * activity like Back.
       */
      public boolean onOptionsItemSelected(MenuItem item) {
    	  switch (item.getItemId()){
               case R.id.driverlocationMenuGPSsettings:
	              	openLocationSettings();
	  	            return true;
               case R.id.driverlocationMenuResetService:
	              	resetService();
	  	            return true;
	  	            
               case R.id.driverlocationMenuBack:        
            	    finish();
   	                return true;

	           case android.R.id.home:
	              finish();
	              return true;
	              
               default:
	            	 return super.onOptionsItemSelected(item);
	      }
      }

      public void onClick(View view) {
      	int id = view.getId();

      	switch (id){
          case R.id.driverlocationGPSsettingsButton:
        	  openLocationSettings();
	          break;
          case R.id.driverlocationResetServiceButton:
        	  resetService();
	          break;
          case R.id.driverlocationBackButton:
      	      finish();
  	          break;
		}
	}

	private void openLocationSettings(){
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
		
	}

	/**
	 * Any matching running service is stopped first and is then restarted only when GPS is enabled
	 * and the minutes value is positive. With GPS disabled, a reset therefore just stops tracking.
	 */
	private void resetService(){
		    PreferenceSerializer pref = new PreferenceSerializer(this);
		    DriverCompletePreferences prefs = pref.getApplicationPreferences();

		    // See if we have running services and if so stop them
            if(isServiceRunning(this)){
            	Intent intent=new Intent(this, driverlocationservice.class);
   			    stopService(intent);
                Toast.makeText(context, "Driver Location Service stopped", Toast.LENGTH_LONG).show();
            }
   
            // Start the services, if gps is enabled and the gps minutes are positive. 
            if(!prefs.isGpsDisabled() && prefs.getGpsMinutes()>0) {
            	  Intent intent=new Intent(context, driverlocationservice.class);
         	      context.startService (intent);               
                  Toast.makeText(context, "Driver Location Service starting", Toast.LENGTH_LONG).show();

            }		
	}

	
	// Receive and handle status messages coming from driverlocationservice
	private class StatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A "settings" extra replaces the summary on any message, independent of the status
			// logic below.
			if(intent.getStringExtra("settings")!=null) setSettingsText(intent.getStringExtra("settings")); 
						
			// For the first status message received after onResume the status shown depends on
			// whether the service is running or not.
			if(awaitingFirstStatus){
				awaitingFirstStatus=false;
		        boolean isRunning=isServiceRunning(activity);
	            if(!isRunning){
	            	setStatusText("Tracking Service Stopped"); 
	            }else{
				    if(intent.getStringExtra("status")!=null) setStatusText(intent.getStringExtra("status")); 
				    else 
				    	// with no status, append extra to the current status
	                    if(intent.getStringExtra("extra")!=null) setStatusText(statusText + "<br><br>" + intent.getStringExtra("extra")); 
				    	
	            }
			}else{
			    // Show the new status, or append extra to the current status
			    if(intent.getStringExtra("status")!=null) setStatusText(intent.getStringExtra("status")); 
			    else if(intent.getStringExtra("extra")!=null) setStatusText(statusText + "<br><br>" + intent.getStringExtra("extra")); 
			}
		}
	}

}
