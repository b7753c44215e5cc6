/*
 * Handles any uncaught exception: it writes a crash report to file, sets the stored exception flag
 * through the activity, shuts down speech, and then ends the process with status 1.
 */
package tdg.ru.canbus.lancia;

import tdg.ru.canbus.lancia.common.FileLogger;
import tdg.ru.canbus.lancia.common.TtsSpeaker;
import tdg.ru.canbus.lancia.resources.GlobalConfig;

class CrashHandler implements Thread.UncaughtExceptionHandler
{
	final MainActivity activity;

	CrashHandler(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		FileLogger.reportCrash(activity.getBaseContext(), ex);
		GlobalConfig.exceptionFlag.set(activity, true);
		// Any error from the speech shutdown is swallowed, so System.exit is still reached.
		try
		{
			TtsSpeaker.shutdown();
		}
		catch (Exception e)
		{
		}
		System.exit(1);
	}
}
