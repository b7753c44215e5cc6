package tdg.ru.canbus.lancia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * При получении запроса местоположения рассылает последнее известное
 * местоположение, определённое GeoService.
 */
class GeoLocationReceiver extends BroadcastReceiver {
	final GeoService service;

	GeoLocationReceiver(GeoService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Resends only the cached fix. Nothing is sent until the first location arrives.
		service.broadcastLocation();
	}

}
