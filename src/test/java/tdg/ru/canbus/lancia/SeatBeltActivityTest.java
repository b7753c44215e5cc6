/*
 * Drives the seat-belt warning screen with monitor frames and checks what it draws and when it
 * finishes. post sends a frame through MonitorSender and idles the main looper so the screen's
 * receivers have run before any assertion. drawn renders the screen onto an offscreen bitmap and
 * returns Robolectric's canvas description, and belts picks the seatbelt drawables out of it in
 * drawing order. Each check starts from a fresh activity built by open.
 */
package tdg.ru.canbus.lancia;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tdg.ru.canbus.lancia.common.controls.ViewRenderer;
import tdg.ru.canbus.lancia.monitor.MonitorSender;
import tdg.ru.canbus.lancia.resources.ApplicationPreferenceFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SeatBeltActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private void post(int id, String value) {
		MonitorSender.sendPost(app, id, value);
		// Without idling, the posted broadcast would still be queued and the screen would still
		// show the previous state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the screen draws, one bitmap a line, as Robolectric's canvas describes it. */
	static String drawn(ViewRenderer screen) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(900, 480, Bitmap.Config.ARGB_8888));
		screen.draw(RuntimeEnvironment.getApplication(), canvas, new Paint());
		return shadowOf(canvas).getDescription();
	}

	/** The driver's and the passenger's belt images, in drawing order. */
	private static String belts(String drawn) {
		StringBuilder belts = new StringBuilder();
		// The trailing space in the pattern ends the captured name, so seatbelt and seatbelt_gray
		// are told apart; with the driver warned the result reads "seatbelt seatbelt_gray".
		Matcher m = Pattern.compile("drawable/(seatbelt\\w*) ").matcher(drawn);
		while (m.find()) belts.append(belts.length() > 0 ? " " : "").append(m.group(1));
		return belts.toString();
	}

	private SeatBeltActivity open() {
		return Robolectric.buildActivity(SeatBeltActivity.class).setup().get();
	}

	@Test
	public void showsCarAndBeltsAndCloseButtonSnoozes() {
		SeatBeltActivity screen = open();
		// Before any frame arrives, both belts show the gray image.
		assertEquals("seatbelt_gray seatbelt_gray", belts(drawn(screen)));
		post(0x380, "380 00 04 40 00 00 20"); // key in, left front door open
		post(0x39A, "39A 00 00 01"); // driver belt warning
		post(0x180, "180 00 00 40"); // left turn signal
		String d = drawn(screen);
		assertTrue(d, d.contains("drawable/door_lf_opened") && d.contains("drawable/front_left_turn_signal"));
		assertEquals("seatbelt seatbelt_gray", belts(d));
		assertFalse(screen.isFinishing());

		screen.findViewById(R.id.seatbelt_btn_close_notify).performClick();
		assertTrue(screen.isFinishing());
		// Closing records the time of the snooze, and that time must lie within 5 s of now.
		assertTrue(System.currentTimeMillis() - ApplicationPreferenceFragment.getLastLockSeatbeltAlert(app) < 5000);
	}

	@Test
	public void closesOnKeyOutBrakeParkingModeOrAllClear() {
		SeatBeltActivity keyOut = open();
		post(0x380, "380 00 04 48 00 00 20");
		assertTrue(keyOut.isFinishing());

		SeatBeltActivity brake = open();
		post(0x380, "380 20 04 40 00 00 20");
		assertTrue(brake.isFinishing());

		SeatBeltActivity parking = open();
		post(0x3D8, "3D8 01 00 00 00 05");
		assertTrue(parking.isFinishing());

		// Clearing the belt frame alone leaves the screen open; it finishes only once the
		// following 0x380 frame also drops the 04 byte that the first test's comment ties to the
		// open door.
		SeatBeltActivity allClear = open();
		post(0x39A, "39A 00 00 00");
		assertFalse(allClear.isFinishing());
		post(0x380, "380 00 00 40 00 00 20");
		assertTrue(allClear.isFinishing());
	}
}
