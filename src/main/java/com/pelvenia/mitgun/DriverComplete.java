/*
 * Runs before any activity as the app's Application subclass, keeps the application context in a
 * static field for code that lacks a Context, and starts ACRA crash reporting.
 */
package com.pelvenia.mitgun;

import android.app.Application;
import android.content.Context;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "",
				formUri = "https://crashreports.example/drivercomplete/android/crashReport.aspx?test=true")

// extends Application class makes this the first piece of driver complete to execute
public class DriverComplete extends Application {
	/**
	 * This stays null until onCreate runs, so getAppContext returns null if called earlier.
	 */
	private static Context appContext;
	
  @Override
  public void onCreate() {
      super.onCreate();

      appContext=getApplicationContext();
      ACRA.init(this);
    }
  
  public static Context getAppContext() {
	  			return appContext;
  }

    
}
