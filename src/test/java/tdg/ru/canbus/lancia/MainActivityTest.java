/*
 * Robolectric tests of MainActivity. They cover the terms page and the restart after the terms are
 * accepted, opening and closing the navigation drawer, and the switch between day and night
 * colours for a location sent by broadcast. Each test starts the activity through start(). The
 * rule restores the default crash handler that the activity replaces.
 */
package tdg.ru.canbus.lancia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tdg.ru.canbus.lancia.common.solar.SunTimes;
import tdg.ru.canbus.lancia.resources.ApplicationPreferenceFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Restores the default uncaught-exception handler after each test.
	 */
	@Rule
	public final KeepCrashHandler crashHandler = new KeepCrashHandler();

	/**
	 * setup() drives the activity through create, start and resume. Idling the main looper then
	 * runs any work it posted during startup.
	 */
	private ActivityController<MainActivity> start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static int pageCount(MainActivity activity) {
		return ((ViewPager) activity.findViewById(R.id.main_pager)).getAdapter().getCount();
	}

	@Test
	public void termsFirstThenTripPagesOnceAccepted() {
		MainActivity first = start().get();
		// Before the terms are accepted the pager holds five pages, and the terms page is first.
		assertEquals(5, pageCount(first));
		assertEquals(0, ((ViewPager) first.findViewById(R.id.main_pager)).getCurrentItem());

		first.findViewById(R.id.term_accept).performClick();
		// Accepting is expected to store the flag and to restart MainActivity through a new start
		// request.
		assertTrue(ApplicationPreferenceFragment.isLicenseAccepted(first));
		Intent restart = shadowOf(first).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

		// The second activity reads the stored acceptance, so it shows four pages and the header
		// panel.
		MainActivity next = start().get();
		assertEquals(4, pageCount(next));
		assertEquals(View.VISIBLE, next.findViewById(R.id.header_panel).getVisibility());
	}

	@Test
	public void drawerOpensFromMenuButtonAndMenuKey() {
		MainActivity activity = start().get();
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		View menu = activity.findViewById(R.id.main_menu);

		activity.findViewById(R.id.main_btn_mnu).performClick();
		settle(activity);
		assertTrue(drawer.isDrawerOpen(menu));

		// The menu key is expected to close the drawer that the button opened.
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		settle(activity);
		assertFalse(drawer.isDrawerVisible(menu));
	}

	/** Runs the frames of the drawer's slide, as the screen would draw them. */
	private static void settle(MainActivity activity) {
		View screen = activity.getWindow().getDecorView();
		// The bitmap matches the decor view's size, so each draw covers the whole window.
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		// 100 frames of 16 ms each advance the clock by 1.6 s.
		for (int frame = 0; frame < 100; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
			screen.draw(canvas);
		}
	}

	@Test
	public void dayAndNightColoursFollowTheSunAtTheStoredPosition() {
		ActivityController<MainActivity> controller = start();
		MainActivity activity = controller.get();
		// The current UTC hour of the day, taken from the wall clock, for example 9.0 at 09:00
		// UTC.
		double utcHours = (System.currentTimeMillis() % 86400000L) / 3600000.0;
		// The longitude where it is now local solar noon. At 09:00 UTC this is (12 - 9) * 15 = 45
		// degrees, and adding 180 gives the point at solar midnight.
		double noon = (12 - utcHours) * 15;
		int day = activity.getResources().getColor(R.color.windowsBackground_daymode_default);
		int night = activity.getResources().getColor(R.color.windowsBackground_nightmode_default);

		// SunTimes confirms on its own that the chosen point is in night before the colour is
		// checked. Latitude 1.0 keeps a normal day and night cycle.
		assertTrue(SunTimes.forLocation(1.0, moveTo(controller, noon + 180)).isNight());
		assertEquals(night, background(activity));
		assertFalse(SunTimes.forLocation(1.0, moveTo(controller, noon)).isNight());
		assertEquals(day, background(activity));
	}

	private static double moveTo(ActivityController<MainActivity> controller, double longitude) {
		// Wraps any longitude into -180 to 180. For example, 225 gives (765 % 360) - 180 = -135.
		// Adding 540 keeps the dividend positive for inputs from -180 to 360.
		longitude = ((longitude + 540) % 360) - 180;
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("tdg.ru.canbus.lancia.gps.location.change")
				.putExtra("lat_value", 1.0).putExtra("lon_value", longitude));
		shadowOf(Looper.getMainLooper()).idle();
		// The test relies on this restart cycle to make the activity apply the colours for the new
		// position.
		controller.pause().stop().start().resume();
		return longitude;
	}

	private static int background(MainActivity activity) {
		// right_panel must have a plain ColorDrawable background, or the cast fails.
		return ((ColorDrawable) activity.findViewById(R.id.right_panel).getBackground()).getColor();
	}
}
