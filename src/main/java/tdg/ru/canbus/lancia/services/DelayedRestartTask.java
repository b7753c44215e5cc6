/*
 * Restarts CanbusService and MultimediaService when run, optionally stopping them first. It then
 * starts only those not found among the running services.
 */
package tdg.ru.canbus.lancia.services;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

final class DelayedRestartTask implements Runnable {
    final boolean stopServices;
    final Context context;

    DelayedRestartTask(boolean stopServices, Context context) {
        this.stopServices = stopServices;
        this.context = context;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void run() {
        if (stopServices) {
            context.stopService(new Intent(context, CanbusService.class));
            context.stopService(new Intent(context, MultimediaService.class));
            // The two-second sleep blocks whatever thread runs the task; that is the main thread
            // when it is posted by StartupIntentReceiver. It gives both stop requests time to take
            // effect before the running check.
            try { Thread.sleep(2000); } catch (InterruptedException e) { e.printStackTrace(); }
        }

        // A service that is still running is not started again: another onStartCommand would
        // register its receivers twice and replace its live connection.
        boolean canbusRunning = false, multimediaRunning = false;
        // Integer.MAX_VALUE asks for every running service entry, so neither service can be missed
        // because of a size limit on the list.
        for (ActivityManager.RunningServiceInfo service : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
            if (CanbusService.class.getName().equals(service.service.getClassName())) {
                canbusRunning = true;
            }
            if (MultimediaService.class.getName().equals(service.service.getClassName())) {
                multimediaRunning = true;
            }
        }

        // If a stop has not finished within the two seconds, the service still counts as running
        // and is not started.
        if (!canbusRunning) context.startService(new Intent(context, CanbusService.class));

        if (!multimediaRunning) context.startService(new Intent(context, MultimediaService.class));
    }
}
