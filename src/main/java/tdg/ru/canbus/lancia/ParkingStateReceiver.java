/*
 * Closes the parking page on every broadcast it receives, without reading the intent's contents.
 */
package tdg.ru.canbus.lancia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ParkingStateReceiver extends BroadcastReceiver
{
	final ParkingActivity activity;

	ParkingStateReceiver(ParkingActivity activity)
	{
		super();

		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.activity.closePage();
	}
}
