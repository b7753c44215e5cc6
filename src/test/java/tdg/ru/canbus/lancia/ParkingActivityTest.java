/*
 * Robolectric tests of ParkingActivity fed with CAN frames through MonitorSender. The first test
 * checks what draw() paints for an open door and two parking zones, and that a later frame closes
 * the screen. The second test uses the rk30sdk camera mode to check that a speed above 20 km/h,
 * the close button, or a speed already held when the screen opens each finish the screen.
 */
package tdg.ru.canbus.lancia;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import tdg.ru.canbus.lancia.host.Rk30AudioParameters;
import tdg.ru.canbus.lancia.monitor.MonitorSender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ParkingActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Publishes the frame text under the given id and idles the main looper, so the screen has
	 * handled it before the next assertion.
	 */
	private void post(int id, String value) {
		MonitorSender.sendPost(app, id, value);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ParkingActivity open() {
		return Robolectric.buildActivity(ParkingActivity.class).setup().get();
	}

	@Test
	public void showsCarAndThreeZoneGaugeAndClosesWhenParkingEnds() {
		ParkingActivity screen = open();
		post(0x380, "380 00 04 40 00 00 20"); // left front door open
		post(0x3D8, "3D8 01 00 00 00 02"); // zone 1 close: alert
		post(0x3D8, "3D8 02 00 00 00 08"); // zone 2 nearer than free
		Canvas canvas = new Canvas(Bitmap.createBitmap(900, 480, Bitmap.Config.ARGB_8888));
		Paint paint = new Paint();
		screen.draw(app, canvas, paint);
		// The shadow canvas records each drawn drawable and path as text, and the assertions
		// search that text.
		String drawn = shadowOf(canvas).getDescription();
		assertTrue(drawn, drawn.contains("drawable/lancia_clear") && drawn.contains("drawable/door_lf_opened"));
		// the outline and one band for each zone with an obstacle
		assertEquals(drawn, 3, drawn.split("Path ").length - 1);
		// draw() is expected to leave the caller's paint set to the parking alert colour.
		assertEquals(app.getResources().getColor(R.color.parking_alert_color), paint.getColor());
		assertFalse(screen.isFinishing());

		post(0x3D8, "3D8 C0 00 00 00 00");
		// No idle is needed beyond the one in post, because the screen finishes while that frame
		// is handled.
		assertTrue(screen.isFinishing());
	}

	@Test
	@Config(shadows = Rk30AudioParameters.class)
	public void cameraScreenClosesAbove20KmhAndOnCloseButton() {
		ShadowBuild.setModel("rk30sdk");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_rk30_use_cam_in_parking_monitor_key", true).commit();
		ParkingActivity slow = open();
		post(0x2A0, "2A0 01 2C"); // 20 km/h
		assertFalse(slow.isFinishing());
		post(0x2A0, "2A0 01 4A"); // 22 km/h
		// Crossing the 20 km/h limit finishes the screen.
		assertTrue(slow.isFinishing());

		ParkingActivity button = open();
		button.findViewById(R.id.close_page).performClick();
		assertTrue(button.isFinishing());

		// a speed the monitor already holds is asked for when the screen opens
		new MonitorSender(app).publishValue(0x2A0, "2A0 01 4A");
		// The value was published before this screen was built, so only the request made at
		// opening can make it finish.
		assertTrue(open().isFinishing());
	}
}
