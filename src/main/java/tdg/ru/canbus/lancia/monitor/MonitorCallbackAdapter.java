/*
 * Routes each received command to the monitor's onFrame; an IOException is logged with the id and
 * command and not rethrown, so one failed write does not reach the receiver.
 */
package tdg.ru.canbus.lancia.monitor;

import java.io.IOException;

import tdg.ru.canbus.lancia.common.FileLogger;

class MonitorCallbackAdapter implements CommandListener {
    final CanMonitor monitor;

    MonitorCallbackAdapter(CanMonitor monitor) {
        super();
        this.monitor = monitor;
    }

    @Override
    public void onCommand(int canId, String canCommand) {
        try {
            monitor.onFrame(canId, canCommand);
        } catch (IOException e) {
            FileLogger.logDebugException(getClass(), String.format("%s %s", canId, canCommand), e);
            e.printStackTrace();
        }
    }
}
