/*
 * Registers BrStateSaver, posts one frame of each kind it keeps, and checks that the values land
 * in the preference stores the screens read. All frames are posted before a single idle, so the
 * receiver handles them in order before any assertion runs.
 */
package tdg.ru.canbus.lancia.broadcasts;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tdg.ru.canbus.lancia.climate.TripComputer;
import tdg.ru.canbus.lancia.monitor.MonitorSender;
import tdg.ru.canbus.lancia.resources.CarPreferenceFragment;
import tdg.ru.canbus.lancia.resources.SensorPreferenceFragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrStateSaverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void storesFramesWhereTheScreensReadThem() {
		new BrStateSaver().register(app);
		MonitorSender.sendPost(app, 0x380, "380 00 00 40 00 00 2A");
		MonitorSender.sendPost(app, 0x603, "603 12 01 E2 40 01 2C");
		MonitorSender.sendPost(app, 0x643, "643 12 50 1E 08 30 01 2C 0F");
		MonitorSender.sendPost(app, 0x663, "663 07 30 14 01 15 00 64 00");
		MonitorSender.sendPost(app, 0x6E3, "6E3 40 00 1A 00 00 00 00");
		shadowOf(Looper.getMainLooper()).idle();

		// Some values are plain hex fields: 0x2A = 42 for fuel, 0x01E240 = 123456 for the odometer
		// and 0x012C = 300 for fuel left.
		assertEquals(42, SensorPreferenceFragment.getLastFuel(app));
		assertEquals(300f, SensorPreferenceFragment.getFuelLeft(app), 0f);
		assertEquals(123456, SensorPreferenceFragment.getLastOdometer(app));
		TripComputer tripA = SensorPreferenceFragment.getCan643Filter(app);
		assertEquals("08:30", tripA.getTimeText());
		assertEquals(12.5f, tripA.getAverageConsumption(), 0f);
		TripComputer tripB = SensorPreferenceFragment.getCan663Filter(app);
		assertEquals("01:15", tripB.getTimeText());
		assertEquals(7.3f, tripB.getAverageConsumption(), 0.001f);
		assertEquals(130, CarPreferenceFragment.loadSettings(app).getSpeedLimit());
	}
}
