/*
 * Tests the driver location feature against the stub dispatch server that StubTest provides: the
 * DriverLocation screen, the driverlocationservice and the boot broadcast that may start it. Each
 * test calls login101 first. login101 writes a TrackingStartMode into the stub company record
 * before logging in and grants location permission afterwards. serviceRunning makes
 * ActivityManager report the service, which the screen and its reset button read. The service
 * itself is created and started directly through Robolectric, and the shared application shadow
 * records the services, toasts and intents that the assertions inspect.
 */
package com.pelvenia.mitgun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Driver location tracking, joined from another version: screen, service, boot start. */
public class LocationTrackingTest extends StubTest {

	/**
	 * The one application object whose Robolectric shadow collects started and stopped services,
	 * granted permissions and broadcasts across each test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Logs in driver 101, whose company DEMO tracks its drivers (stubs/dispatch-data.txt). */
	private void login101(String startMode) throws Exception {
		// The mode is stored before login so the login reads it. In the boot test, "0" leaves the
		// service unstarted and "1" makes the boot broadcast try to start it.
		stub.find("company", "id", "DEMO").put("TrackingStartMode", startMode);
		login("101");
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** What the device reports as running: the tracking service, as Android lists it. */
	private void serviceRunning() {
		// Robolectric's ActivityManager reports only the services handed to setServices, so the
		// screen sees the service as running only after this call.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, driverlocationservice.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
	}

	@Test
	public void screenShowsSettingsAndServiceStatusAndResetsIt() throws Exception {
		login101("1");
		Activity screen = Robolectric.setupActivity(DriverLocation.class);
		// The interval and distance text come from the company record in the stub data, not from
		// the device.
		assertEquals("2 minutes / 250 meters", Screens.text(screen, R.id.driverlocationSettings));

		serviceRunning();
		// Flags 0 and start id 1. The service is started by the test, and the screen picks up its
		// status on its own.
		Robolectric.buildService(driverlocationservice.class).create().startCommand(0, 1);
		// The status is written asynchronously, so it is polled rather than asserted at once.
		Screens.waitFor(() -> Screens.text(screen, R.id.driverlocationStatus).equals("Waiting for GPS"));

		Screens.click(screen, R.id.driverlocationResetServiceButton);
		// Reset must stop the running service and then start it again. The shadow keeps both
		// requests in queues, which these two lines read in turn.
		assertEquals(driverlocationservice.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(driverlocationservice.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("Driver Location Service starting", ShadowToast.getTextOfLatestToast());

		Screens.click(screen, R.id.driverlocationGPSsettingsButton);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Screens.started(screen).getAction());
	}

	@Test
	public void aLocationFixReachesTheServer() throws Exception {
		login101("1");
		serviceRunning();
		// The screen goes through one extra pause and resume before the location arrives. The
		// occurrence count below then checks that the sent message appears only once afterwards.
		Activity screen = Robolectric.buildActivity(DriverLocation.class).setup().pause().resume().get();
		Robolectric.buildService(driverlocationservice.class).create().startCommand(0, 1);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.5);
		fix.setLongitude(13.25);
		fix.setTime(System.currentTimeMillis());
		// The shadow LocationManager hands this GPS reading to every listener registered for it.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		Screens.waitFor(() -> stub.find("position", "driver", "101") != null);
		// The stub stores coordinates as strings, so 52.5 arrives as "52.5".
		assertEquals("52.5", stub.find("position", "driver", "101").get("lat"));
		assertEquals("13.25", stub.find("position", "driver", "101").get("lon"));
		Screens.waitFor(() -> Screens.text(screen, R.id.driverlocationStatus).contains("Sent to the server"));
		// A limit of -1 keeps trailing empty pieces, so the piece count minus one equals the
		// number of occurrences even when the text ends with the phrase. For example, "x Sent to
		// the server" splits into 2 pieces, giving 1.
		assertEquals(1, Screens.text(screen, R.id.driverlocationStatus).split("Sent to the server", -1).length - 1);
	}

	@Test
	public void bootStartsTheServiceWhenTrackingStartsOnItsOwn() throws Exception {
		login101("0");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The condition already holds, so this makes one pass through Screens.waitFor before the
		// check that nothing was started.
		Screens.waitFor(() -> true);
		// With mode "0", the boot broadcast must not start the service.
		assertNull(shadowOf(app).getNextStartedService());

		login101("1");
		// With GPS off, the boot start fails with a toast instead of starting the service.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Driver Location Service failed to start. GPS is disabled!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());

		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Screens.waitFor(() -> "Driver Location Service starting".equals(ShadowToast.getTextOfLatestToast()));
		// Once the provider is enabled again, the same broadcast starts the service and shows the
		// starting toast.
		assertEquals(driverlocationservice.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
