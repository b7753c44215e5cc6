/*
 * Ties two media receivers to its own lifetime. onCreate registers the key-routing receiver and an
 * Rk30MediaDetector that listens for four broadcast actions, and onDestroy unregisters both.
 * Binding is not supported, so the service runs only while started.
 */
package tdg.ru.canbus.lancia.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import tdg.ru.canbus.lancia.multimedia.MultimediaProviderReceiver;
import tdg.ru.canbus.lancia.multimedia.rk30sdk.Rk30MediaDetector;

/**
 * Keeps the key routing receiver and the rk30 media detector registered while it runs.
 */
public class MultimediaService extends Service {
	private Rk30MediaDetector mediaDetector;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service lives only while it is started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		MultimediaProviderReceiver.register(this);

		// A new detector is made on each create and registered with this service's context.
		// onDestroy unregisters that same instance.
		mediaDetector = new Rk30MediaDetector();
		IntentFilter filter = new IntentFilter("tdg.ru.lanciacanbus.rds.getcurrent");
		filter.addAction("com.microntek.radio.report");
		filter.addAction("com.android.MTClauncher.action.INSTALL_WIDGETS");
		filter.addAction("com.microntek.musictitle");
		registerReceiver(mediaDetector, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MultimediaProviderReceiver.unregister(this);
		// This must remain paired with the registration in onCreate, because unregistering a
		// receiver that was never registered throws.
		unregisterReceiver(mediaDetector);
	}
}
