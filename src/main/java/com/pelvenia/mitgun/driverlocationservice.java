/*
 * onStartCommand registers the service as the GPS listener and broadcasts the settings text. Each
 * onLocationChanged broadcasts the fix, then sends it from a new thread and broadcasts the result.
 * onDestroy removes the listener. Status, extra and settings travel as three separate extras of a
 * single broadcast action, and each call fills only the ones it has.
 */
package com.pelvenia.mitgun;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteSession;
import com.pelvenia.mitgun.util.PreferenceSerializer;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * Tracks the driver: asks the GPS provider for a fix every getGpsMinutes() minutes or
 * getGpsMeters() meters, sends each fix to the web service for the logged in driver and
 * broadcasts its status texts to the DriverLocation screen.
 */
public class driverlocationservice extends Service implements LocationListener {

	/**
	 * The action that receivers filter on to get the status texts, carried in the extras status,
	 * extra and settings.
	 */
	public static final String STATUS_BROADCAST = "driverLocationService.statusbroadcast";

	@Override
	public IBinder onBind(Intent intent) {
		// The service cannot be bound; it is only started and stopped.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DriverCompletePreferences prefs = new PreferenceSerializer(this).getApplicationPreferences();
		String settings = "<b>" + prefs.getGpsMinutes() + " minutes / " + prefs.getGpsMeters() + " meters</b>";
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Minutes become milliseconds in long arithmetic, so 5 minutes gives 300000 ms.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, prefs.getGpsMinutes() * 60000L,
				prefs.getGpsMeters(), this);
		broadcast("<b>Waiting for GPS</b>", null, settings);
		// Sticky, so the system may restart the service after killing it. The intent is never
		// read, so a restart with a null intent behaves the same.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		broadcast("Tracking Service Stopped", null, null);
		super.onDestroy();
	}

	private void broadcast(String status, String extra, String settings) {
		Intent intent = new Intent(STATUS_BROADCAST);
		intent.putExtra("status", status);
		intent.putExtra("extra", extra);
		intent.putExtra("settings", settings);
		sendBroadcast(intent);
	}

	public void onLocationChanged(final Location location) {
		// Formatted once from the fix's own time, not the current time, and reused in the sent
		// message so both texts name the same fix.
		final String time = DateFormat.getTimeInstance().format(new Date(location.getTime()));
		broadcast("<b>Location at " + time + "</b><br>" + location.getLatitude() + ", " + location.getLongitude(),
				null, null);
		// Each fix gets its own thread, so the network request does not run on the thread that
		// delivers location callbacks.
		new Thread(new Runnable() {
			public void run() {
				try {
					String webServiceURL = new PreferenceSerializer(driverlocationservice.this)
							.getApplicationPreferences().getWebServiceURL();
					String driverNo = DriverCompleteSession.getUserLoginCredentials(driverlocationservice.this)
							.getDriverNo();
					String url = webServiceURL + "?command=driverlocation&drivernum="
							+ URLEncoder.encode(driverNo, "UTF-8") + "&lat=" + location.getLatitude() + "&lon="
							+ location.getLongitude();
					XMLparser parser = new XMLparser();
					Element response = (Element) parser.getDomElement(parser.getXmlFromUrl(url))
							.getElementsByTagName("response").item(0);
					// Any failure, including a reply with no response element or with a nonzero
					// code, is logged and broadcast as "Not sent"; the fix is not retried.
					if (Integer.parseInt(response.getAttribute("code")) != 0)
						throw new Exception("Error: " + response.getAttribute("description"));
					broadcast(null, "Sent to the server (" + time + ")", null);
				} catch (Exception ex) {
					Log.e("driverlocationservice", "Unable to send the location", ex);
					broadcast(null, "Not sent: " + ex, null);
				}
			}
		}).start();
	}
}
