/*
 * Base broadcast receiver for CAN monitoring posts. register builds an IntentFilter from the
 * subclass's ids and priority. onReceive checks isEnabled, reads the id and the space-separated
 * value from the intent extras, and hands them to onMonitoredValue. Subclasses supply the three
 * abstract hooks and may add actions in configureFilter.
 */
package tdg.ru.canbus.lancia.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

public abstract class IMonitoringReceiver extends BroadcastReceiver {
	/**
	 * Applied to the filter in register, so changing it later takes effect only at the next
	 * registration.
	 */
	protected int priority;
	
	public IMonitoringReceiver() {
		this(0);
	}
	
	public IMonitoringReceiver(int priority) {
		this.priority = priority;
	}
	
	protected abstract boolean isEnabled(Context context);
	
	protected abstract int[] getMonitoredIds();
	
	protected abstract void onMonitoredValue(Context context, int id, String[] value);
	
	protected void configureFilter(IntentFilter filter) {		
	}
	
	/**
	 * unregisterReceiver throws when the receiver is not registered; the exception is swallowed so
	 * this can be called unconditionally.
	 */
	public void unregister(Context context) {
		try {
			context.unregisterReceiver(this);
		} catch (Exception ex) {}
	}
	
	public void register(Context context) {
		int[] ids = getMonitoredIds();
		IntentFilter filter = new IntentFilter();
		
		// no ids means all monitoring posts
		if (ids == null) filter.addAction("tdg.ru.canbus.lancia.can.monitoring_posts");
		else {
			// Each listed id adds its own action. Ids without a case are ignored, and an empty
			// array leaves the filter with no actions.
			for (int id : ids) {
				switch (id) {
					case 0x180:
						filter.addAction("tdg.ru.canbus.lancia.can.monitoring_post_180");
						break;
						
					case 0x281:
						filter.addAction("tdg.ru.canbus.lancia.can.monitoring_post_281");
						break;
						
					case 0x286:
						filter.addAction("tdg.ru.canbus.lancia.can.monitoring_post_286");
						break;
						
					case 0x28b:
						filter.addAction("tdg.ru.canbus.lancia.can.monitoring_post_28b");
						break;
						
					case 0x2A0:
						filter.addAction("tdg.ru.canbus.lancia.can.monitoring_post_2A0");
						break;
						
					case 0x380:
						filter.addAction("tdg.ru.canbus.lancia.can.monitoring_post_380");
						break;
						
					case 0x39a:
						filter.addAction("tdg.ru.canbus.lancia.can.monitoring_post_39a");
						break;
						
					case 0x3a0:
						filter.addAction("tdg.ru.canbus.lancia.can.monitoring_post_3a0");
						break;
						
					case 0x3d8:
						filter.addAction("tdg.ru.canbus.lancia.can.monitoring_post_3d8");
						break;
						
					case 0x3e0:
						filter.addAction("tdg.ru.canbus.lancia.can.monitoring_post_3e0");
						break;
						
					case 0x563:
						filter.addAction("tdg.ru.canbus.lancia.can.monitoring_post_563");
						break;
						
					case 0x603:
						filter.addAction("tdg.ru.canbus.lancia.can.monitoring_post_603");
						break;
						
					case 0x643:
						filter.addAction("tdg.ru.canbus.lancia.can.monitoring_post_643");
						break;
						
					case 0x663:
						filter.addAction("tdg.ru.canbus.lancia.can.monitoring_post_663");
						break;
						
					case 0x6e3:
						filter.addAction("tdg.ru.canbus.lancia.can.monitoring_post_6e3");
						break;
						
					case 0x6e5:
						filter.addAction("tdg.ru.canbus.lancia.can.monitoring_post_6e5");
						break;

					default:
						break;		 	
				}
			}
		}
		
		// The hook runs before setPriority, and registration comes last so the filter is complete
		// when handed to the system.
		configureFilter(filter);
		
		filter.setPriority(priority);
		
		context.registerReceiver(this, filter);		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!isEnabled(context)) return;
		// A missing can_id yields -1 and drops the broadcast, as does a missing or empty
		// can_value; "01 A0 FF" reaches the subclass as three elements.
		int id = intent.getIntExtra("can_id", -1);
		if (id < 0) return;
		String value = intent.getStringExtra("can_value");
		if (TextUtils.isEmpty(value)) return;
		onMonitoredValue(context, id, value.split(" "));		
	}
}
