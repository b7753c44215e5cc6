/*
 * Robolectric tests of two screen behaviours. The first checks that the pop-up resolves from the
 * manifest, shows the application name and finishes itself on a timer. The second checks that
 * either kzcar sleep broadcast closes the main, parking and seat-belt screens.
 */
package tdg.ru.canbus.lancia;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanciaPopUpTest {

	@Test
	public void popUpShowsAndFinishesAfterTwoSeconds() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LanciaPopUp.class);
		// Checks that the manifest declares the activity, so the explicit intent resolves to it.
		assertEquals(LanciaPopUp.class.getName(),
				intent.resolveActivityInfo(RuntimeEnvironment.getApplication().getPackageManager(), 0).name);
		LanciaPopUp popUp = Robolectric.buildActivity(LanciaPopUp.class, intent).setup().get();
		// The pop-up's content view is expected to have a TextView as its first child.
		TextView text = (TextView) ((ViewGroup) popUp.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(popUp.getString(R.string.app_name), text.getText().toString());
		// Advancing 1900 ms and then 100 ms brackets a 2000 ms timer: the pop-up is still open at
		// 1900 ms and finishing at 2000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(1900, TimeUnit.MILLISECONDS);
		assertFalse(popUp.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		assertTrue(popUp.isFinishing());
	}

	@Test
	public void sleepClosesMainParkingAndSeatBeltScreens() {
		// Saved and restored in finally because starting these activities can replace the default
		// uncaught-exception handler.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		try {
			// Each action gets freshly built screens, because the previous pass left its screens
			// finishing.
			for (String action : new String[] {"com.android.hklt.kzcar.presleep", "com.android.hklt.kzcar.sleep"}) {
				Activity[] screens = {Robolectric.buildActivity(MainActivity.class).setup().get(),
						Robolectric.buildActivity(ParkingActivity.class).setup().get(),
						Robolectric.buildActivity(SeatBeltActivity.class).setup().get()};
				// Lets the startup work the activities queued finish, including their receiver
				// registration, before the broadcast is sent.
				shadowOf(Looper.getMainLooper()).idle();
				for (Activity screen : screens) assertFalse(screen.isFinishing());
				RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
				shadowOf(Looper.getMainLooper()).idle();
				for (Activity screen : screens) assertTrue(action + " " + screen, screen.isFinishing());
			}
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}
}
