/*
 * Restarts the app's services after boot, wake-up and launcher broadcasts, but only if the
 * auto-start preference is on. Each action posts a DelayedRestartTask on a new main-thread
 * Handler. Most actions stop the services first. The widget-install action only starts services
 * that are not already running.
 */
package tdg.ru.canbus.lancia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import tdg.ru.canbus.lancia.common.IntentLogger;
import tdg.ru.canbus.lancia.resources.ApplicationPreferenceFragment;

/**
 * Класс StartupIntentReceiver.
 */
public class StartupIntentReceiver extends BroadcastReceiver {

	
    /**
     * Shared factory so other code can post the same restart task with or without stopping the
     * services first.
     */
    public static Runnable createStartTask(Context context, boolean stopServices) {
        return new DelayedRestartTask(stopServices, context);
    }
    
    private Handler handler;

    @Override
	public void onReceive(Context context, Intent launchIntent) {//run when broadcast received
		IntentLogger.logIntent(launchIntent, this.getClass());
		
		if (ApplicationPreferenceFragment.isAutoStartService(context)) {
			// The receiver runs on the main thread, so the posted tasks run there once onReceive
			// has returned and the delay has passed.
			handler = new Handler();
					
			// wait and then restart services
			if ("com.microntek.startApp".equals(launchIntent.getAction())) {
				// With stopping, the services start about 4 s after the broadcast: a 2 s post
				// delay plus the task's 2 s sleep. After boot the 10 s delay gives about 12 s.
				handler.postDelayed(createStartTask(context, true), 2000);
			}
			
			// start services without stopping them first
			if("com.android.MTClauncher.action.INSTALL_WIDGETS".equals(launchIntent.getAction())){
				handler.postDelayed(createStartTask(context, false), 2000);
			}
			
			// wake up
			if("com.android.hklt.kzcar.wakeup".equals(launchIntent.getAction())){
				handler.postDelayed(createStartTask(context, true), 2000);
			}
			
			// System boot
			if (launchIntent.ACTION_BOOT_COMPLETED.equals(launchIntent.getAction()) || 
				"android.intent.action.QUICKBOOT_POWERON".equals(launchIntent.getAction())){
				// Suspend for 10seconds to load systems & start services
				handler.postDelayed(createStartTask(context, true), 10000);
			}
		}
		
	}
	
}
