/*
 * Checks which broadcasts stop and restart CanbusService and MultimediaService, and after how
 * long. Auto start is a boolean in the default shared preferences. Main-looper time is advanced
 * with idleFor, so a scheduled action is checked just before and just after its delay. With auto
 * start on, each of three restart actions stops both services and then starts both. The
 * widget-install action only starts them, and with auto start off no broadcast does anything.
 */
package tdg.ru.canbus.lancia.services;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.TimeUnit;

import tdg.ru.canbus.lancia.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupIntentReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadow = shadowOf(app);

    private void autoStart(boolean on) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_auto_start_service_key), on).commit();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    private static void assertService(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void restartActionsStopThenStartBothServicesAfterTheirDelay() {
        autoStart(true);
        String[] actions = {Intent.ACTION_BOOT_COMPLETED, "com.microntek.startApp", "com.android.hklt.kzcar.wakeup"};
        // Boot waits 10000 ms and the other two actions wait 2000 ms. The loop idles 100 ms short
        // of each delay, then 100 ms more, so the work must fall exactly inside that last step.
        long[] delays = {10000, 2000, 2000};
        for (int i = 0; i < actions.length; i++) {
            app.sendBroadcast(new Intent(actions[i]));
            idleFor(delays[i] - 100);
            assertNull(actions[i], shadow.getNextStartedService());
            assertNull(actions[i], shadow.getNextStoppedService());
            idleFor(100);
            // Stops come first, CanbusService before MultimediaService, and then the starts in the
            // same order.
            assertService(CanbusService.class, shadow.getNextStoppedService());
            assertService(MultimediaService.class, shadow.getNextStoppedService());
            assertService(CanbusService.class, shadow.getNextStartedService());
            assertService(MultimediaService.class, shadow.getNextStartedService());
        }
    }

    @Test
    public void installWidgetsOnlyStartsAndNothingHappensWithAutoStartOff() {
        autoStart(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent("com.android.MTClauncher.action.INSTALL_WIDGETS"));
        // 20000 ms covers both the boot delay and the install delay, so any work they had
        // scheduled would already have run.
        idleFor(20000);
        assertNull(shadow.getNextStartedService());
        assertNull(shadow.getNextStoppedService());

        autoStart(true);
        app.sendBroadcast(new Intent("com.android.MTClauncher.action.INSTALL_WIDGETS"));
        // Install has the same 2000 ms delay, and no stop comes before its two starts.
        idleFor(2000);
        assertService(CanbusService.class, shadow.getNextStartedService());
        assertService(MultimediaService.class, shadow.getNextStartedService());
        assertNull(shadow.getNextStoppedService());
    }
}
