/*
 * Checks that a GPS fix reaching GeoService is broadcast, stored and shown, and is broadcast again
 * on request. MainActivity is built with fine location granted; the started-service queue is
 * drained until GeoService's intent turns up, and that intent drives a real GeoService through
 * create and start command. A fix is then fed to the LocationManager shadow and the main looper
 * idled, so the change broadcast, the stored coordinates and the header's altitude item can be
 * checked. Sending the get action afterwards must produce a second change broadcast that carries
 * the same fix.
 */
package tdg.ru.canbus.lancia.services;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import tdg.ru.canbus.lancia.KeepCrashHandler;
import tdg.ru.canbus.lancia.MainActivity;
import tdg.ru.canbus.lancia.common.drawitems.TextDrawItem;
import tdg.ru.canbus.lancia.resources.SensorPreferenceFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

@RunWith(RobolectricTestRunner.class)
public class GeoServiceTest {
    /**
     * Action of the location-change broadcast; changes() keeps only broadcasts with this action.
     */
    private static final String CHANGE = "tdg.ru.canbus.lancia.gps.location.change";
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final KeepCrashHandler crashHandler = new KeepCrashHandler();

    private List<Intent> changes() {
        List<Intent> result = new ArrayList<>();
        // Robolectric records every broadcast the app sends, so filtering by action keeps other
        // broadcasts from MainActivity out of the counts asserted below.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (CHANGE.equals(i.getAction())) result.add(i);
        return result;
    }

    @Test
    public void fixIsStoredBroadcastResentOnRequestAndShownInTheHeader() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent start;
        // MainActivity starts more than one service, so started intents are skipped until the
        // first one whose component is GeoService.
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!GeoService.class.getName().equals(start.getComponent().getClassName()));
        // Starting the service from the captured intent gives it the same extras MainActivity
        // sent.
        Robolectric.buildService(GeoService.class, start).create().startCommand(0, 1);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.07);
        fix.setLongitude(7.68);
        fix.setAltitude(240.0);
        fix.setSpeed(10f);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, changes().size());
        Intent change = changes().get(0);
        assertEquals(45.07, change.getDoubleExtra("lat_value", 0), 1e-9);
        assertEquals(7.68, change.getDoubleExtra("lon_value", 0), 1e-9);
        // The fix reports 10 m/s and the broadcast must carry 36, which is 10 × 3.6, the speed in
        // km/h.
        assertEquals(36f, change.getFloatExtra("speed_value", 0), 1e-4);
        assertEquals(45.07f, SensorPreferenceFragment.getLatitude(app), 1e-6);
        assertEquals(7.68f, SensorPreferenceFragment.getLongitude(app), 1e-6);
        // Both fields are private, so they are read by reflection: MainActivity's temperature
        // panel, then that panel's altitude item.
        TextDrawItem altitude = (TextDrawItem) getField(getField(activity, "temperaturePanel"), "altitudeItem");
        assertTrue(altitude.isVisible());
        // Format argument 1 of the altitude item is the fix's altitude, 240 m.
        assertEquals(240.0, altitude.getFormatArg(1, null));

        app.sendBroadcast(new Intent("tdg.ru.canbus.lancia.gps.location.get"));
        shadowOf(Looper.getMainLooper()).idle();
        // The get request only resends a broadcast, so exactly one more change is recorded, and it
        // also carries the altitude.
        assertEquals(2, changes().size());
        assertEquals(240.0, changes().get(1).getDoubleExtra("alt_value", 0), 1e-9);
    }
}
