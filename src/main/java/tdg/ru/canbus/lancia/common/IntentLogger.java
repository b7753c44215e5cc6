/*
 * Writes an intent's action and extras to the debug file log when the debug preference flag is
 * set; failures are printed rather than thrown.
 */
package tdg.ru.canbus.lancia.common;

import android.content.Intent;
import android.os.Bundle;

import tdg.ru.canbus.lancia.resources.ApplicationPreferenceFragment;

public class IntentLogger {
	public static void logIntent(Intent intent, Class<?> clazz) {
		if (ApplicationPreferenceFragment.debugEnabled) {
			try {
				Bundle extras = intent.getExtras();
				if (extras == null) FileLogger.logDebug(clazz, intent.getAction() + " with out extras");
				else {					
					StringBuilder builder = new StringBuilder();
					builder.append(intent.getAction()).append(" : ");
					// Text accumulates across keys and is logged after each key, so the last entry
					// holds every "key value (class);" triple.
					for (String key : extras.keySet()) {
						Object val = extras.get(key);
						builder.append(String.format("%s %s (%s);", 
								key, 
								(val == null) ? "NULL" : val, 
								(val == null) ? "NULL" : val.getClass().getName()));
						FileLogger.logDebug(clazz, String.format(intent.getAction() + " %s", builder.toString()));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
