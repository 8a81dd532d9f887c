package com.appspot.HelloListView;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.SubwayServers;

/** Starts the stand-in server, and runs the app's main looper while its downloads finish. */
final class StandIn {
	static void start() throws Exception {
		// Status and the list of down hosts are reset each time, so one test's failures don't
		// reach the next.
		SubwayServers.start();
		SubwayServers.resetStatus();
		SubwayServers.DOWN.clear();
		// the station page server of DepartureStopWidget is this machine
		RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
				.putString("stationServer", "127.0.0.1").commit();
	}

	/** Runs the main looper until done holds, for at most 15 seconds. */
	static void until(BooleanSupplier done) throws InterruptedException {
		// A deadline of 15000 ms.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// Idle runs what downloads post back to the main looper. The check follows it, so
			// until(() -> true) runs the looper once.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			// The sleep lets background threads make progress between runs.
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Tells the device that a widget update service is running. */
	static void running(Class<?> service) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(RuntimeEnvironment.getApplication(), service);
		ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// Replaces the whole list of running services with this one.
		shadowOf(manager).setServices(Collections.singletonList(info));
	}

	/** The text of a view that the app looks up by name. */
	static String text(View view, String name) {
		// Ids such as timing0 are built from strings, so they are found by name.
		int id = view.getResources().getIdentifier(name, "id", "com.appspot.nycsubwaytimes");
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** A fix from the device's GPS. */
	static void locate(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// The fix is stamped with the current time.
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(location);
	}
}
