/*
 * When run, sends a broadcast with the action tdg.ru.canbus.lancia.preferences.updated from the
 * given activity to every receiver registered for it.
 */
package tdg.ru.canbus.lancia.resources;

import android.content.Intent;

class PreferencesBroadcastRunnable implements Runnable {

	final MainPreferenceActivity activity;
	
	PreferencesBroadcastRunnable(MainPreferenceActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
        Intent intentPrefs = new Intent();
        intentPrefs.setAction("tdg.ru.canbus.lancia.preferences.updated");
        activity.sendBroadcast(intentPrefs);
	}

}
