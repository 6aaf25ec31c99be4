/*
 * Decides, each time a broadcast arrives, whether to start the driver location service: it loads
 * the saved preferences, requires that they are not disabled and that the start mode is non-zero,
 * and then checks the GPS provider. If GPS is off, it logs and shows a toast; otherwise it sends
 * the start request and shows a toast reporting whether the request was accepted.
 */
package com.pelvenia.mitgun.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;
import android.widget.Toast;

import com.pelvenia.mitgun.driverlocationservice;

public class BootWakeupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PreferenceSerializer preferenceLoader = new PreferenceSerializer( context );
        DriverCompletePreferences appPreferences = preferenceLoader.getApplicationPreferences();

        // only start the service on boot if it isn't disabled and a start mode is set
        if (!appPreferences.isDisabled() && appPreferences.getStartMode() != 0) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider is checked, so other location providers being on does not
            // allow a start.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Log.i("BootWakeupReceiver", "Unable to start service, GPS is turned off in settings");

                Toast.makeText(context,"Driver Location Service failed to start. GPS is disabled!", Toast.LENGTH_LONG).show();
            } else {
                // Any exception or error thrown by startService lands in the catch; the success
                // toast comes after the call, so it is skipped then.
                try {
                    Intent startServiceIntent = new Intent(context, driverlocationservice.class);
                    context.startService(startServiceIntent);
                    // This toast reports only that the request was sent, not that the service is
                    // running.
                    Toast.makeText(context,"Driver Location Service starting", Toast.LENGTH_LONG).show();

                } catch (Throwable t) {
                    Toast.makeText(context,"Driver Location Service failed to start",Toast.LENGTH_LONG).show();

                }
            }
        }

    }

}
