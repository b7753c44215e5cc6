/*
 * Feeds steering-wheel button frames on id 0x3A0 into a registered BrSteeringWheelControl and
 * checks the key broadcasts and app launches it produces. map binds a preference key to a function
 * id or a package name, and frame posts a frame and idles the main looper. states gathers the
 * key_state extras of one broadcast action in order and asserts that each carries the expected key
 * code. By the test names, state 0 is a press, 2 a hold and 1 a release.
 */
package tdg.ru.canbus.lancia.broadcasts;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tdg.ru.canbus.lancia.monitor.MonitorSender;
import tdg.ru.canbus.lancia.resources.SteeringWheelPreferenceFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Frame 0x3A0 from the car in, key broadcasts and app launches out. */
@RunWith(RobolectricTestRunner.class)
public class BrSteeringWheelControlTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BrSteeringWheelControl control;

    @Before
    public void setUp() {
        control = new BrSteeringWheelControl(app);
        control.register(app);
    }

    @After
    public void tearDown() {
        // Unregistered after each test so the receiver does not also answer the frames of later
        // tests.
        control.unregister(app);
    }

    private void map(String key, String function) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, function).commit();
    }

    private void frame(String value) {
        MonitorSender.sendPost(app, 0x3A0, value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** key_state values of the broadcasts sent with this action, all with the given key code. */
    private List<Integer> states(String action, int keyCode) {
        List<Integer> list = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                assertEquals(keyCode, i.getIntExtra("key_code", -1));
                list.add(i.getIntExtra("key_state", -1));
            }
        }
        return list;
    }

    @Test
    public void shortPressSendsPressThenRelease() {
        map("pref_sw_up_key", SteeringWheelPreferenceFragment.nextTrackFunctionId);
        frame("00 10 00 00");
        frame("00 00 00 00");
        // Idling two seconds would let any delayed hold fire, yet a short press still yields only
        // a press and then a release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("[0, 1]", states("tdg.ru.lanciacanbus.key.media", KeyEvent.KEYCODE_MEDIA_NEXT).toString());
    }

    @Test
    public void heldButtonSendsHoldThenRelease() {
        map("pref_sw_up_vol_key", SteeringWheelPreferenceFragment.volumeUpFunctionId);
        // No broadcast goes out while the button is first down; after 1 s of idle the hold is
        // sent, and the release follows.
        frame("00 80 00 00");
        assertTrue(states("tdg.ru.lanciacanbus.key.volume", KeyEvent.KEYCODE_VOLUME_UP).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        frame("00 00 00 00");
        assertEquals("[2, 1]", states("tdg.ru.lanciacanbus.key.volume", KeyEvent.KEYCODE_VOLUME_UP).toString());
    }

    @Test
    public void switchingButtonsPressesTheFirstOne() {
        map("pref_sw_down_key", SteeringWheelPreferenceFragment.prevTrackFunctionId);
        map("pref_sw_mute_key", SteeringWheelPreferenceFragment.volumeMuteFunctionId);
        // Moving from one button to another without a release sends only the first button's press;
        // the second button then gets a full press and release.
        frame("00 08 00 00");
        frame("00 20 00 00");
        frame("00 00 00 00");
        assertEquals("[0]", states("tdg.ru.lanciacanbus.key.media", KeyEvent.KEYCODE_MEDIA_PREVIOUS).toString());
        assertEquals("[0, 1]", states("tdg.ru.lanciacanbus.key.volume", KeyEvent.KEYCODE_VOLUME_MUTE).toString());
    }

    @Test
    public void sourceKeyAndChosenApps() {
        map("pref_sw_source_key", SteeringWheelPreferenceFragment.switchSourceId);
        frame("00 04 00 00");
        frame("00 00 00 00");
        // The source key sends a press but no release.
        assertEquals("press only", 1, states("tdg.ru.lanciacanbus.key.system", KeyEvent.KEYCODE_APP_SWITCH).size());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.example.navi");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.navi";
        info.activityInfo.name = "org.example.navi.Main";
        // Registers a launcher activity for the package so the package manager can resolve the
        // chosen app.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
        map("pref_sw_win_key", "org.example.navi");
        frame("00 00 40 00");
        // Apps start on release, not on press.
        assertNull("launches on release", shadowOf(app).getNextStartedActivity());
        frame("00 00 00 00");
        assertEquals("org.example.navi", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // held until the hold is handled: no launch on release
        frame("00 00 40 00");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        frame("00 00 00 00");
        assertNull(shadowOf(app).getNextStartedActivity());

        // Mapping the contacts package starts an intent carrying the ContactsContract contacts
        // URI.
        map("pref_sw_phone_key", "com.android.contacts");
        frame("00 00 80 00");
        frame("00 00 00 00");
        Intent contacts = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactsContract.Contacts.CONTENT_URI, contacts.getData());
    }
}
