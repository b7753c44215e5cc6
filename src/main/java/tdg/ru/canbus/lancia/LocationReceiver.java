/*
 * Copies latitude and longitude from a location broadcast into the main activity. When the
 * temperature panel exists, it also passes the panel the altitude.
 */
package tdg.ru.canbus.lancia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class LocationReceiver extends BroadcastReceiver
{
	final MainActivity activity;

	LocationReceiver(MainActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Missing coordinate extras become 0.0.
		activity.latitude = intent.getDoubleExtra("lat_value", 0.0);
		activity.longitude = intent.getDoubleExtra("lon_value", 0.0);
		if (activity.temperaturePanel != null)
		{
			// A missing altitude extra becomes -100.0.
			activity.temperaturePanel.setAltitude(intent.getDoubleExtra("alt_value", -100.0));
		}
	}
}
