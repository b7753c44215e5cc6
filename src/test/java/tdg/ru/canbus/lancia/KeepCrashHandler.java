package tdg.ru.canbus.lancia;

import org.junit.rules.ExternalResource;

/**
 * MainActivity and CanbusService install a crash handler that ends the process; this puts the
 * test runner's default uncaught-exception handler back after each test.
 */
public class KeepCrashHandler extends ExternalResource {
	private Thread.UncaughtExceptionHandler handler;

	@Override
	protected void before() {
		handler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	protected void after() {
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}
}
