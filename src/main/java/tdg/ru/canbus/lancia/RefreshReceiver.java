/*
 * Calls refresh on the main activity for every broadcast received, without reading the intent's
 * contents.
 */
package tdg.ru.canbus.lancia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class RefreshReceiver extends BroadcastReceiver
{
	final MainActivity activity;

	RefreshReceiver(MainActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.activity.refresh();
	}
}
