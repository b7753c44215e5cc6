/*
 * Loop body for the monitor thread: calls parseNext until it returns false, monitoring is cleared
 * or the monitor is destroyed, then reports the stop and runs onMonitoringEnd.
 */
package tdg.ru.canbus.lancia.monitor;

import tdg.ru.canbus.lancia.common.FileLogger;

class MonitorRunnable implements Runnable {
    final CanMonitor monitor;

    MonitorRunnable(CanMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        if(!monitor.canStart()) return;
        monitor.monitoring = true;
        monitor.notifyStart();
        monitor.loopFinished = false;
        StringBuffer monitorInBucket = new StringBuffer();
        try {
            do {
                if (!monitor.isMonitoring() || monitor.isDestroyed()) break;
                if (!monitor.parseNext(monitorInBucket)) {
                    FileLogger.logDebug(getClass(), "breake ");
                    break;
                }
            } while (true);
        } catch (Exception e) {
            FileLogger.logException(getClass(), "run onMonitoringStreamParse", e);
            // A parse exception ends the loop but still falls through to the stop and cleanup
            // steps below.
            monitor.postError(e.getMessage());
        }
        monitor.notifyStop();
        try {
            monitor.onMonitoringEnd();
        } catch (Exception e) {
            FileLogger.logException(getClass(), "run onAfterMonitoring", e);
        }
        // Set last so stopMonitoring returns only after cleanup has finished.
        monitor.loopFinished = true;
    }
}
