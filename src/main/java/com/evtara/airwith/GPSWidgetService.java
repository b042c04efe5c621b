/*
 * Runs as a foreground service that gets one location fix, reports it to the widget, and then
 * stops itself. onCreate posts the foreground notification and gets the LocationManager.
 * onStartCommand then registers the shared listener on the best enabled provider, or on every
 * enabled provider when none is chosen. The first fix goes through updateCoordinates, which sends
 * the coordinates to Widget as "ON". stopSelf then leads to onDestroy, which removes the listener
 * and hides the update layout. Without either location permission the widget gets "OFF" and the
 * service stops at once.
 */
package com.evtara.airwith;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import java.util.List;

public class GPSWidgetService extends Service {
	public static interface Callbacks {
		public void updateClient(long downloadProgress);
	}
	
	public static final String TAG = "AirWithWidget";
	
	private LocationManager manager       = null;
	
	/**
	 * Every provider registration uses this one listener, so a single removeUpdates in
	 * stopListening detaches them all; the first fix ends the run.
	 */
	private LocationListener listener     = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Log.w(TAG, "GPSWidgetService onLocationChanged");
			updateCoordinates(location.getLatitude(), location.getLongitude());
			stopSelf();
		}
		@Override
		public void onProviderDisabled(String provider) {
			Log.w(TAG, "GPSWidgetService onProviderDisabled");
		}
		@Override
		public void onProviderEnabled(String provider) {
			Log.w(TAG, "GPSWidgetService onProviderEnabled");
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.w(TAG, "GPSWidgetService onStatusChanged");
		}
	};
	
	@Override
	public void onCreate() {
		Log.w(TAG, "GPSWidgetService onCreate");
		super.onCreate();
		// From API 26 a notification needs a channel, so a low-importance channel is created
		// before the foreground notification is built; older releases get a bare Notification.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			String CHANNEL_ID = "com.evtara.airwith";
			String CHANNEL_NAME = "Airwith GPS Service";
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			notificationManager.createNotificationChannel(channel);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
					.setContentTitle("")
					.setContentText("");
			Notification notification = builder.build();
			startForeground(923835, notification);
		} else {
			startForeground(1, new Notification());
		}

		// Must be set before onStartCommand, because startListening uses it without a null check.
		manager = (LocationManager)getSystemService(LOCATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		Log.w(TAG, "GPSWidgetService onDestroy");
		try {
			// Failures here are only logged, so super.onDestroy still runs.
			stopForeground(true);
			stopListening();
		} catch (Exception e) {
		    Log.w(TAG, "GPSWidgetService onDestroy error", e);
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.w(TAG, "GPSWidgetService onStartCommand");
		waitForGPSCoordinates();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void waitForGPSCoordinates() {
		Log.w(TAG, "GPSWidgetService waitForGPSCoordinates");
		startListening();
	}

	private void startListening() {
		Log.w(TAG, "GPSWidgetService startListening");
		Widget.showUpdateLayout(this,true,"");
		Criteria criteria = new Criteria();
		// Coarse accuracy and low power let a network-based provider qualify as best.
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);

		// With enabledOnly true this can return null, which the fallback branch below handles.
		String provider  = manager.getBestProvider(criteria, true);
		// Stops only when both fine and coarse permission are missing; either one is enough to
		// continue.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			Log.w(TAG, "GPSWidgetService startListening (1)");
			Widget.updateLocationData(this,"OFF", 0, 0);
			try {
				stopSelf();
			} catch (Exception e) {
				Log.w(TAG, "GPSWidgetService stopSelf error", e);
			}
			return;
		}
		if (provider != null && provider.length() > 0) {
			Log.w(TAG, "GPSWidgetService startListening (2)");
			// Updates come at most every 500 ms or after 10 m of movement, on the calling thread's
			// looper, which is the main thread here.
			manager.requestLocationUpdates(provider, 500, 10, listener);
		} else {
			// No best provider: listen on every enabled one
			List<String> providers = manager.getProviders(true);
			Log.w(TAG, "GPSWidgetService startListening (3)");
			// An empty list registers nothing, so the service keeps running until it is stopped
			// elsewhere.
			for (String enabledProvider:providers) {
				Log.w(TAG, "GPSWidgetService startListening (4)");
				manager.requestLocationUpdates(enabledProvider, 500, 10, listener);
			}
		}
	}

	private void stopListening() {
		Log.w(TAG, "GPSWidgetService stopListening");
		try {
			Widget.showUpdateLayout(this,false,"");
		} catch (Exception e) {
			Log.w(TAG, "GPSWidgetService stopListening error (1)", e);
		}
		try {
			if (manager != null && listener != null) manager.removeUpdates(listener);
			manager = null;
		} catch (Exception e) {
			Log.w(TAG, "GPSWidgetService stopListening error (2)", e);
		}
	}

	private void updateCoordinates(double latitude, double longitude) {
		Log.w(TAG, "GPSWidgetService updateCoordinates");
		Geocoder geocoder   = new Geocoder(this);
		String   fullResult = "";

		try {
			List<Address> fromLocation = geocoder.getFromLocation(latitude, longitude, 2);

			// Up to two addresses are requested, but only the first is read.
			if (fromLocation != null && (fromLocation.size() > 0)) {
				int    maxIdx = fromLocation.get(0).getMaxAddressLineIndex();
				// An index of -1 means the address has no lines, so feature name, sub-admin area
				// and admin area are joined instead; with maxIdx 1 the text is "line0, line1".
				if (-1 != maxIdx) {
					for (int i = 0; i <= maxIdx; i++) {
						fullResult+=fromLocation.get(0).getAddressLine(i);
						if (i<maxIdx) fullResult+=", ";
					}
				} else {
					fullResult+= fromLocation.get(0).getFeatureName() + ", ";
					fullResult+= fromLocation.get(0).getSubAdminArea() + ", ";
					fullResult+= fromLocation.get(0).getAdminArea();
				}
			}

		} catch (Exception e) {
			// On a geocoder failure fullResult stays empty, so the coordinate-only text below is
			// used.
			e.printStackTrace();
		}

		// For example, with no address, latitude 1.5 and longitude 2.5 give "lat 1.5, lon 2.5";
		// otherwise the coordinates follow on a new line in parentheses.
		if (fullResult.length()<=0) {
			fullResult+="lat "+latitude+", lon "+longitude;
		} else {
			fullResult+="\n(lat "+latitude+", lon "+longitude+")";
		}

		Widget.updateLocationData(this, "ON", latitude, longitude);
	}
}
