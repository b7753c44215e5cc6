/*
 * Drives three gated frame receivers by calling onMonitoredValue directly with space-split frames.
 * It then checks what each one leaves behind: refuelling rows in ServiceDao, or the activity it
 * starts. Receivers that open screens are registered first, so they hear the close and finish
 * broadcasts that re-arm them.
 */
package tdg.ru.canbus.lancia.broadcasts;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tdg.ru.canbus.lancia.ParkingActivity;
import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.SeatBeltActivity;
import tdg.ru.canbus.lancia.resources.SensorPreferenceFragment;
import tdg.ru.canbus.lancia.service.ServiceDao;
import tdg.ru.canbus.lancia.service.ServiceRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The receivers behind the edition gate, driven by calling their frame handling directly. */
@RunWith(RobolectricTestRunner.class)
public class GatedReceiversTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Pops the next activity Robolectric recorded as started and returns its class name, or null
	 * when none is queued. A launch from the application context must carry
	 * FLAG_ACTIVITY_NEW_TASK, so each launch is checked for that flag.
	 */
	private String started() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null) return null;
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent.getComponent().getClassName();
	}

	/**
	 * Splits a frame into the id text at index 0 and one hex byte per later index, the shape
	 * onMonitoredValue takes.
	 */
	private static String[] f(String value) {
		return value.split(" ");
	}

	@Test
	public void refuelingIsRecordedAndMergedNearby() {
		// The receiver records refuelling only with this switch on; the last fuel value 25,
		// odometer 1000 and latitude 55.5 seed what a new row takes.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_auto_save_refueling_key", true).commit();
		SensorPreferenceFragment.setRefuelingLastValue(app, 25);
		SensorPreferenceFragment.setLastOdometer(app, 1000);
		SensorPreferenceFragment.setLatitude(app, 55.5f);
		BrAutoSaveRefueling r = new BrAutoSaveRefueling();
		ServiceDao dao = new ServiceDao(app);

		r.onMonitoredValue(app, 0x380, f("380 00 00 40 00 00 14")); // 20: lower, becomes the low point
		r.onMonitoredValue(app, 0x380, f("380 00 00 40 00 00 18")); // +4: too small
		assertEquals(0, dao.queryAll().size());
		// From the low point 20, 0x32 is 50, a rise of 30, so the row stores volume 30, total 50
		// and the seeded odometer and latitude.
		r.onMonitoredValue(app, 0x380, f("380 00 00 40 00 00 32")); // +30
		ServiceRecord record = dao.findByVolumeType(1);
		assertEquals(30, record.getVolume(), 0);
		assertEquals(50, record.getTotalValue(), 0);
		assertEquals(1000, record.getOdometer());
		assertEquals(55.5, record.getLat(), 0.001);

		SensorPreferenceFragment.setLastOdometer(app, 1003);
		// 0x3C is 60 only 3 km on, so the same row is updated: total 60, and volume 40, counted
		// from the low point 20 rather than from 50.
		r.onMonitoredValue(app, 0x380, f("380 00 00 40 00 00 3C")); // 60, 3 km later: same refuelling
		assertEquals(1, dao.queryAll().size());
		assertEquals(60, dao.findByVolumeType(1).getTotalValue(), 0);
		assertEquals(40, dao.findByVolumeType(1).getVolume(), 0);

		// At 1400 km the fall to 0x1E (30) and rise to 0x40 (64) make a second row, and
		// findByVolumeType(1) then returns the newer one.
		SensorPreferenceFragment.setLastOdometer(app, 1400);
		r.onMonitoredValue(app, 0x380, f("380 00 00 40 00 00 1E"));
		r.onMonitoredValue(app, 0x380, f("380 00 00 40 00 00 40"));
		assertEquals(2, dao.queryAll().size());
		assertEquals(1400, dao.findByVolumeType(1).getOdometer());
	}

	@Test
	public void seatBeltWarningOpensOnceAndSnoozesAfterClose() {
		BrSeatBeltWarning w = new BrSeatBeltWarning();
		w.register(app);

		w.onMonitoredValue(app, 0x380, f("380 00 04 48 00 00 20")); // key out
		w.onMonitoredValue(app, 0x380, f("380 20 04 40 00 00 20")); // parking brake on
		w.onMonitoredValue(app, 0x380, f("380 00 00 40 00 00 20")); // nothing open, no belt
		assertNull(started());
		w.onMonitoredValue(app, 0x39A, f("39A 00 00 01"));
		assertEquals(SeatBeltActivity.class.getName(), started());
		w.onMonitoredValue(app, 0x380, f("380 00 04 40 00 00 20"));
		assertNull(started());

		// the close button snoozes the warning; closing re-arms it
		ActivityController<SeatBeltActivity> screen = Robolectric.buildActivity(SeatBeltActivity.class).setup();
		screen.get().findViewById(R.id.seatbelt_btn_close_notify).performClick();
		screen.pause().stop().destroy();
		// Idling the main looper delivers what the close button and the destroyed screen sent, so
		// the next 39A frame meets the snoozed state.
		shadowOf(Looper.getMainLooper()).idle();
		w.onMonitoredValue(app, 0x39A, f("39A 00 00 05"));
		assertNull(started());

		// Moving the stored lock time 121 s into the past lets the next 39A frame open the screen
		// again.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("pref_last_lock_seatbelt_alert_key", System.currentTimeMillis() - 121000).commit();
		w.onMonitoredValue(app, 0x39A, f("39A 00 00 04"));
		assertEquals(SeatBeltActivity.class.getName(), started());
	}

	@Test
	public void parkingModeOpensParkingScreenOnce() {
		BrShowParkingActivity p = new BrShowParkingActivity();
		p.register(app);

		p.onMonitoredValue(app, 0x380, f("380 00 00 40 00 00 20"));
		assertNull(started());
		p.onMonitoredValue(app, 0x3D8, f("3D8 01 00 00 00 05"));
		assertEquals(ParkingActivity.class.getName(), started());
		p.onMonitoredValue(app, 0x3D8, f("3D8 02 00 00 00 07"));
		assertNull(started());
		// the screen's finish broadcast re-arms it while parking mode lasts
		app.sendBroadcast(new Intent("tdg.ru.canbus.lancia.ui.activities.ParkingActivity.finish"));
		shadowOf(Looper.getMainLooper()).idle();
		p.onMonitoredValue(app, 0x3D8, f("3D8 03 00 00 00 08"));
		assertEquals(ParkingActivity.class.getName(), started());
		// After the C0 frame, a 01 frame opens the screen again without any finish broadcast.
		p.onMonitoredValue(app, 0x3D8, f("3D8 C0 00 00 00 00"));
		p.onMonitoredValue(app, 0x3D8, f("3D8 01 00 00 00 04"));
		assertEquals(ParkingActivity.class.getName(), started());
	}
}
