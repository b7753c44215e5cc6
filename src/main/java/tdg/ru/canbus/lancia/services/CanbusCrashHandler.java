/*
 * Set as the process-wide uncaught exception handler. It logs a crash report, sets the persisted
 * exception flag, runs the service teardown while ignoring any failure in it, and exits with
 * status 1.
 */
package tdg.ru.canbus.lancia.services;

import tdg.ru.canbus.lancia.common.FileLogger;
import tdg.ru.canbus.lancia.resources.GlobalConfig;

class CanbusCrashHandler implements Thread.UncaughtExceptionHandler {
    final CanbusService service;

    CanbusCrashHandler(CanbusService service) {
        this.service = service;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        FileLogger.reportCrash(service, ex);

        GlobalConfig.exceptionFlag.set(service, true);

        try {
            // onDestroy guards itself with a destroyed flag, so a crash after a normal stop does
            // not tear things down twice.
            service.onDestroy();
        } catch (Exception ignore) {
        }

        System.exit(1);
    }
}
