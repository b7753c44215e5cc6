/*
 * Routes CAN broadcasts to the parking activity by intent action. Each of four action strings maps
 * to one frame id, which is passed to onCanFrame together with the can_value text.
 */
package tdg.ru.canbus.lancia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ParkingCanReceiver extends BroadcastReceiver
{
	final ParkingActivity activity;

	ParkingCanReceiver(ParkingActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String value = intent.getStringExtra("can_value");
		// A broadcast without a value stops here, so onCanFrame never receives null. An unmatched
		// action is dropped as well.
		if (value != null)
		{
			if ("tdg.ru.canbus.lancia.can.monitoring_post_2A0".equals(intent.getAction()))
			{
				this.activity.onCanFrame(0x2A0, value);
			}
			else if ("tdg.ru.canbus.lancia.can.monitoring_post_380".equals(intent.getAction()))
			{
				this.activity.onCanFrame(0x380, value);
			}
			else if ("tdg.ru.canbus.lancia.can.monitoring_post_180".equals(intent.getAction()))
			{
				this.activity.onCanFrame(0x180, value);
			}
			else if ("tdg.ru.canbus.lancia.can.monitoring_post_3d8".equals(intent.getAction()))
			{
				this.activity.onCanFrame(0x3d8, value);
			}
		}
	}
}
