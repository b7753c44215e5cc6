/*
 * Tracks GPS position while it runs and shares it by broadcast. onCreate registers a receiver for
 * location requests and, when location permission exists, asks for GPS updates. Each fix is saved
 * to the sensor preferences, kept as lastLocation and broadcast at once. GeoLocationReceiver sends
 * the same lastLocation again whenever it is asked. startIfNotRunning lets CanbusService start it
 * at most once, and onDestroy unregisters the receiver and stops the updates.
 */
package tdg.ru.canbus.lancia.services;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import tdg.ru.canbus.lancia.resources.SensorPreferenceFragment;

/**
 * Класс GeoService.
 */
public class GeoService extends Service implements LocationListener {
	private boolean gpsEnabled;
	/**
	 * Starts true so the first onCreate does its setup; onDestroy sets it back.
	 */
	private boolean stopped = true;
	/**
	 * Stays null when neither location permission is granted; onDestroy relies on that to skip
	 * removeUpdates.
	 */
	private LocationManager locationManager;
	/**
	 * Null until the first fix arrives; until then, location requests are answered with nothing.
	 */
	private Location lastLocation;
	private GeoLocationReceiver locationReceiver;

	final void broadcastLocation() {
		if (lastLocation != null) {
			Intent i = new Intent("tdg.ru.canbus.lancia.gps.location.change");
			// setPackage limits delivery to receivers in this app's own package.
			i.setPackage(getPackageName());
			i.putExtra("lon_value", lastLocation.getLongitude());
			i.putExtra("lat_value", lastLocation.getLatitude());
			i.putExtra("alt_value", lastLocation.getAltitude());
			// Location.getSpeed is in metres per second; multiplying by 3.6 gives km/h, for
			// example 10 m/s becomes 36 km/h.
			i.putExtra("speed_value", lastLocation.getSpeed() * 3.6f);
			float bearing = lastLocation.getBearing();
			// A negative bearing is moved into 0 to 360 degrees; for example, -90 becomes 270.
			if (bearing < 0)
				bearing += 360;
			i.putExtra("bearing_value", bearing);

			sendBroadcast(i);
		}
	}

	@SuppressWarnings("deprecation")
	public static void startIfNotRunning(Context ctx) {
		boolean running = false;
		for (ActivityManager.RunningServiceInfo service : ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE))
				.getRunningServices(Integer.MAX_VALUE)) {
			// Matches on the class name among all running services, so a second call while the
			// service runs does nothing.
			if (GeoService.class.getName().equals(service.service.getClassName())) {
				running = true;
			}
		}

		if (!running) {
			ctx.startService(new Intent(ctx, GeoService.class));
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (stopped) {
			locationReceiver = new GeoLocationReceiver(this);
			this.registerReceiver(locationReceiver, new IntentFilter("tdg.ru.canbus.lancia.gps.location.get"));
			stopped = false;

			locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			// 0 is PackageManager.PERMISSION_GRANTED, so this branch is taken only when both fine
			// and coarse permission are missing.
			if ((android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != 0)
					&& (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != 0)) {
				// нет разрешений на определение местоположения
				locationManager = null;
			} else {
				// Updates arrive at most every 5000 ms and only after at least 100 m of movement,
				// and they go to onLocationChanged on this service.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 100, this);
				if (!gpsEnabled) {
					gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				}

			}

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		stopped = true;

		try {
			if (locationReceiver != null) {
				this.unregisterReceiver(locationReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		locationReceiver = null;

		if (locationManager != null) {
			// removeUpdates is called only while a location permission is still held; it is
			// skipped if both were revoked while running.
			if ((android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == 0)
					|| (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == 0)) {
				locationManager.removeUpdates(this);
			}

		}

	}

	@Override
	public void onLocationChanged(Location location) {
		// The coordinates are stored as floats, which are less precise than the doubles that are
		// broadcast.
		SensorPreferenceFragment.setLongitude(this, (float) location.getLongitude());
		SensorPreferenceFragment.setLatitude(this, (float) location.getLatitude());

		lastLocation = location;

		broadcastLocation();

	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
}
