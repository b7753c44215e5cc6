/*
 * Forwards each broadcast's can_id and can_value to the sniffer activity with no filtering.
 */
package tdg.ru.canbus.lancia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SnifferCanReceiver extends BroadcastReceiver
{
	final SnifferActivity activity;

	SnifferCanReceiver(SnifferActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A missing id arrives as -1 and a missing value as null.
		int id = intent.getIntExtra("can_id", -1);
		String value = intent.getStringExtra("can_value");
		activity.updatePost(id, value);
	}
}
