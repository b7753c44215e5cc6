/*
 * Builds MainActivity with a stored refueling record, a saved odometer and a saved fuel level,
 * then feeds CAN frames through MonitorSender as the monitor would. Each trip page is shown in the
 * pager and drawn onto a canvas that records every drawText call as its text, its glyph box on
 * screen and its text size. assertReadable fails if any two recorded boxes intersect, or if a
 * caption has no value drawn above it, centred within 2 px and at least twice its text size. The
 * test also follows the flow unit as frame 6E3 switches it, and checks that text wider than its
 * item still draws.
 */
package tdg.ru.canbus.lancia.trip;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tdg.ru.canbus.lancia.KeepCrashHandler;
import tdg.ru.canbus.lancia.MainActivity;
import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.broadcasts.BrStateSaver;
import tdg.ru.canbus.lancia.common.drawitems.TextDrawItem;
import tdg.ru.canbus.lancia.monitor.MonitorSender;
import tdg.ru.canbus.lancia.resources.ApplicationPreferenceFragment;
import tdg.ru.canbus.lancia.resources.SensorPreferenceFragment;
import tdg.ru.canbus.lancia.service.ServiceDao;
import tdg.ru.canbus.lancia.service.ServiceRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

/** The trip pages as MainActivity builds and draws them on a 1024x600 head unit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class TripPagesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	@Rule
	public final KeepCrashHandler crashHandler = new KeepCrashHandler();

	private void frame(String value) {
		// The first three characters are the frame id in hex, so "643 ..." is posted as id 0x643.
		MonitorSender.sendPost(app, Integer.parseInt(value.substring(0, 3), 16), value);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts the page draws: each is its text, its glyph box and its text size. */
	private static List<Object[]> drawn(View page) {
		final List<Object[]> texts = new ArrayList<>();
		// This canvas draws into a real bitmap of the page's size but only records texts; its
		// drawText overrides do no drawing.
		Canvas canvas = new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				// Routing the whole-string overload to the range overload records each text once,
				// whichever overload the page calls.
				drawText(text, 0, text.length(), x, y, paint);
			}

			@Override
			public void drawText(String text, int start, int end, float x, float y, Paint paint) {
				Rect glyphs = new Rect();
				paint.getTextBounds(text, start, end, glyphs);
				float width = paint.measureText(text, start, end);
				// x is the text's anchor, so the left edge depends on alignment: 100 px of centred
				// text at x 300 starts at 250, right-aligned text at 200, left-aligned text at
				// 300.
				float left = x - (paint.getTextAlign() == Paint.Align.CENTER ? width / 2 : paint.getTextAlign() == Paint.Align.RIGHT ? width : 0);
				texts.add(new Object[]{text.substring(start, end),
						new RectF(left + glyphs.left, y + glyphs.top, left + glyphs.right, y + glyphs.bottom), paint.getTextSize()});
			}
		};
		page.draw(canvas);
		return texts;
	}

	/** Shows the page and checks that no two texts overlap and that each caption is small, under its value. */
	private static List<String> assertReadable(ViewPager pager, int index, Object page, String... captions) {
		// Switching without smooth scroll and idling the looper gives the page its size before it
		// is drawn.
		pager.setCurrentItem(index, false);
		shadowOf(Looper.getMainLooper()).idle();
		List<Object[]> texts = drawn((View) getField(page, "drawView"));
		List<String> shown = new ArrayList<>();
		for (Object[] text : texts) shown.add((String) text[0]);
		for (int i = 0; i < texts.size(); i++) {
			for (int j = i + 1; j < texts.size(); j++) {
				assertFalse(shown.get(i) + " over " + shown.get(j), RectF.intersects((RectF) texts.get(i)[1], (RectF) texts.get(j)[1]));
			}
		}
		for (String caption : captions) {
			// indexOf picks the first drawn text equal to the caption; a caption that is never
			// drawn makes get throw.
			Object[] text = texts.get(shown.indexOf(caption));
			RectF box = (RectF) text[1];
			boolean underValue = false;
			for (Object[] value : texts) {
				RectF above = (RectF) value[1];
				// A value counts if its box ends at or above the caption's top, its centre is
				// within 2 px of the caption's, and its text size is at least double: a 14 px
				// caption needs a value of 28 px or more.
				underValue |= above.bottom <= box.top && Math.abs(above.centerX() - box.centerX()) < 2
						&& (Float) value[2] >= 2 * (Float) text[2];
			}
			assertTrue(caption + " in " + shown, underValue);
		}
		return shown;
	}

	@Test
	public void tripAndRefuelingPagesReadableAndUnitsFollowTheCar() {
		ApplicationPreferenceFragment.setLicenseAccepted(app, true);
		ServiceRecord refueling = new ServiceRecord(1);
		refueling.setOdometer(123000);
		refueling.setTotalValue(90);
		new ServiceDao(app).insertService(refueling);
		SensorPreferenceFragment.setLastOdometer(app, 123456);
		SensorPreferenceFragment.setLastFuel(app, 40);
		new BrStateSaver().register(app);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Pages are read by reflection from the tab pager controller. Page 0 holds the instant
		// flow text, and pages 1 to 3 are checked for readability below.
		List<?> pages = getField(getField(activity, "tabPagerController"), "pages");
		ViewPager pager = activity.findViewById(R.id.main_pager);

		frame("643 06 40 3C 01 25 00 7F A0"); // trip A: 6.4 l/100km, 60 km/h, 01:25, 204.2 km
		frame("663 00 00 00 00 05 00 00 30"); // trip B: 0.3 km
		frame("603 12 31 E2 40 00 3A");       // flow 12.3
		TextDrawItem flow = getField(pages.get(0), "instantFlowText");
		// After the 603 frame, and before any 6E3 frame, the flow unit is km/l.
		assertEquals("km/l", flow.getFormatArg(2, null));
		// Frame 6E3 with first byte 41 switches the unit to l/100km; the later one with 40
		// switches it back.
		frame("6E3 41 00 18 21 04 00 20");    // l/100km
		assertEquals("l/100km", flow.getFormatArg(2, null));

		String distance = app.getString(R.string.tour_distance), time = app.getString(R.string.tour_time);
		String consumption = app.getString(R.string.average_fuel_consume);
		assertReadable(pager, 1, pages.get(1), distance, time, app.getString(R.string.average_speed), consumption);
		List<String> tripB = assertReadable(pager, 2, pages.get(2), distance, time, app.getString(R.string.average_speed), consumption);
		// Trip B reports only 0.3 km, and its page must show the placeholder "---" exactly twice.
		assertEquals(2, Collections.frequency(tripB, "---"));
		assertReadable(pager, 3, pages.get(3), distance, time, app.getString(R.string.fuel), consumption);

		frame("6E3 40 00 18 21 04 00 20");    // km/l
		assertEquals("km/l", flow.getFormatArg(2, null));
		List<String> perLitre = assertReadable(pager, 3, pages.get(3), distance, time, app.getString(R.string.fuel), consumption);
		// 456 km on 30 l (50 % of the 60 l tank)
		assertTrue(perLitre.toString(), perLitre.contains("15.20 km/l"));
	}

	@Test
	public void textWiderThanItsBoxDraws() {
		TextDrawItem item = new TextDrawItem(app);
		item.setTextSize(40);
		item.setWidth(5);
		item.setHeight(50);
		item.setSecondaryText("W");
		item.draw(new Canvas(Bitmap.createBitmap(10, 50, Bitmap.Config.ARGB_8888)), new Paint());
	}
}
