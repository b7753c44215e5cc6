/*
 * Closes the seat belt activity on every broadcast it receives, without reading the intent's
 * contents.
 */
package tdg.ru.canbus.lancia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SeatBeltStateReceiver extends BroadcastReceiver
{
	final SeatBeltActivity activity;

	SeatBeltStateReceiver(SeatBeltActivity activity)
	{
		super();

		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.activity.closeActivity();
	}
}
