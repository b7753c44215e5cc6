/*
 * Robolectric tests that start CanbusService, through MainActivity or directly, after storing the
 * device type, address and auto-reconnect preferences. They feed it CAN frames through
 * Elm327Adapter for Bluetooth or MadUsbAdapter for USB. Results are read from the broadcasts the
 * shadow application records: per-id monitoring posts, the general posts action, and the canstream
 * state posts, whose sequence states() reduces. Commands go in through ClimateSettingsSender or
 * CommandBus and are checked in the adapter's received lines. Frames arrive while real time
 * passes, so await polls the wall clock while stepping the main looper; tearDown destroys every
 * started service and closes the Bluetooth adapter.
 */
package tdg.ru.canbus.lancia.services;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import tdg.ru.canbus.lancia.KeepCrashHandler;
import tdg.ru.canbus.lancia.MainActivity;
import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.climate.ClimateSettings;
import tdg.ru.canbus.lancia.climate.ClimateSettingsSender;
import tdg.ru.canbus.lancia.common.drawitems.TextDrawItem;
import tdg.ru.canbus.lancia.host.Elm327Adapter;
import tdg.ru.canbus.lancia.host.MadUsbAdapter;
import tdg.ru.canbus.lancia.monitor.CommandBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MadUsbAdapter.Connection.class)
public class CanbusServiceTest {
    /**
     * Stored as the Bluetooth device preference and given to each Elm327Adapter, so the service
     * finds the adapter at this address.
     */
    private static final String MAC = "00:1D:A5:68:98:8B";
    /**
     * Stored as the USB device preference; its two numbers are the ones the USB test passes to
     * MadUsbAdapter.
     */
    private static final String USB = "4660:1155";
    /**
     * Prefix of the action names the service broadcasts on: per-id posts, the general posts action
     * and the canstream state posts.
     */
    private static final String CAN = "tdg.ru.canbus.lancia.can.";
    private static final String POSTS = CAN + "monitoring_posts";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller built by start is kept here so tearDown can destroy it, including those of
     * services that stopped themselves.
     */
    private final List<ServiceController<CanbusService>> services = new ArrayList<>();
    @Rule
    public final KeepCrashHandler crashHandler = new KeepCrashHandler();
    private Elm327Adapter elm;

    @After
    public void tearDown() throws Exception {
        for (ServiceController<CanbusService> service : services) service.destroy();
        if (elm != null) elm.close();
    }

    /**
     * commit writes synchronously, so the service started next reads these values. The tests pair
     * type "0" with the Bluetooth adapter and "1" with USB.
     */
    private void store(String type, String address, boolean autoReconnect) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_odb_device_type_key), type)
                .putString(app.getString(R.string.pref_change_odb_device_key), address)
                .putBoolean(app.getString(R.string.pref_auto_reconnect_key), autoReconnect).commit();
    }

    private CanbusService start(Intent intent) {
        ServiceController<CanbusService> controller = Robolectric.buildService(CanbusService.class, intent);
        services.add(controller);
        // Runs onCreate and then onStartCommand, with flags 0 and start id 1.
        return controller.create().startCommand(0, 1).get();
    }

    private CanbusService start() {
        return start(new Intent(app, CanbusService.class));
    }

    /** Launches MainActivity and runs the CanbusService start it asks for. */
    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the services the activity started and runs the first CanbusService one; other
        // intents are passed over.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (CanbusService.class.getName().equals(intent.getComponent().getClassName())) {
                start(intent);
                return activity;
            }
        }
        throw new AssertionError("MainActivity did not start CanbusService");
    }

    private void await(String what, BooleanSupplier done) throws InterruptedException {
        // The deadline is 20 seconds of wall time, because frames reach the service as real time
        // passes, not as the main looper is idled.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + ", states " + states());
            // Each pass runs 10 ms of main looper work so posted messages reach their receivers,
            // then sleeps 10 ms so the link can progress.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // delivers the monitor's reports posted before the awaited event
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
    }

    private List<Intent> sent(String action, int canId) {
        List<Intent> all = shadowOf(app).getBroadcastIntents(), result = new ArrayList<>();
        // Reads under the list's lock, because the service can send broadcasts while the test
        // iterates.
        synchronized (all) {
            for (Intent i : all) {
                // A negative canId matches any id; otherwise the can_id extra must equal it.
                if (action.equals(i.getAction()) && (canId < 0 || i.getIntExtra("can_id", -1) == canId)) result.add(i);
            }
        }
        return result;
    }

    private List<CanbusState> states() {
        List<CanbusState> result = new ArrayList<>();
        for (Intent i : sent(CAN + "canstream_post", -1)) {
            // stream_state holds the ordinal of the CanbusState. Repeats in a row are kept once,
            // so NoConnection, NoConnection, Connection becomes NoConnection, Connection.
            CanbusState state = CanbusState.values()[i.getIntExtra("stream_state", -1)];
            if (result.isEmpty() || result.get(result.size() - 1) != state) result.add(state);
        }
        return result;
    }

    private CanbusState lastState() {
        List<CanbusState> states = states();
        // Null until the service has sent any state.
        return states.isEmpty() ? null : states.get(states.size() - 1);
    }

    private static Object arg(Object owner, String item, int index) {
        // Reads the owner's private TextDrawItem field by reflection and returns one of its format
        // arguments.
        return ((TextDrawItem) getField(owner, item)).getFormatArg(index, null);
    }

    @Test
    public void mainActivityStartsServiceThatTurnsBluetoothFramesIntoBroadcasts() throws Exception {
        store("0", MAC, false);
        elm = new Elm327Adapter(MAC);
        // As decimal ids these frames are 0x3E0 = 992, 0x2A1 = 673, 0x603 = 1539 and 0x286 = 646,
        // the numbers the can_id filters below use.
        elm.setFrames(Arrays.asList("3E0 64 5D", "2A1 10 20", "603 12 31 E2 40 00 3A", "286 00 00 00 80"));
        launch();
        // Ids with their own action are sent both on that action and on the general posts action.
        // So 992 is awaited on its own action, while 673 is awaited only on the general one.
        await("frames", () -> sent(CAN + "monitoring_post_3e0", 992).size() == 1
                && sent(CAN + "monitoring_post_603", 1539).size() == 1 && sent(POSTS, 673).size() == 1
                && sent(CAN + "monitoring_post_286", 646).size() == 1);
        // The can_value extra carries the frame line exactly as read.
        assertEquals("3E0 64 5D", sent(CAN + "monitoring_post_3e0", -1).get(0).getStringExtra("can_value"));
        assertEquals("3E0 64 5D", sent(POSTS, 992).get(0).getStringExtra("can_value"));
        // 0x2A1 is not one of the 17 ids with their own action
        assertEquals(1, sent(POSTS, -1).size() - sent(POSTS, 992).size() - sent(POSTS, 1539).size() - sent(POSTS, 646).size());
        // BrStateSaver keeps the warning lamp frame
        assertEquals("286 00 00 00 80", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.pref_can_286_key), null));

        // the bus repeats the frames; only a changed value is sent again
        Thread.sleep(200);
        // Only the first data byte of 0x3E0 changes, from 64 to 66, and 0x286 is left out.
        elm.setFrames(Arrays.asList("3E0 66 5D", "2A1 10 20", "603 12 31 E2 40 00 3A"));
        await("changed frame", () -> sent(POSTS, 992).size() == 2);
        assertEquals("3E0 66 5D", sent(CAN + "monitoring_post_3e0", 992).get(1).getStringExtra("can_value"));
        // The unchanged 0x603 and 0x2A1 frames are not posted again, so each still has a single
        // post.
        assertEquals(1, sent(POSTS, 1539).size());
        assertEquals(1, sent(POSTS, 673).size());
    }

    @Test
    public void eachStateIsBroadcastNotifiedAndLabelledUntilTheLinkDrops() throws Exception {
        store("0", MAC, false);
        elm = new Elm327Adapter(MAC);
        elm.setFrames(Arrays.asList("3E0 64 5D", "603 12 31 E2 40 00 3A"));
        MainActivity activity = launch();
        CanbusService service = services.get(0).get();
        // Waits for the Worked state and one posted frame before the whole state sequence is
        // checked.
        await("monitoring", () -> lastState() == CanbusState.Worked && sent(POSTS, 992).size() == 1);
        assertEquals(Arrays.asList(CanbusState.NoConnection, CanbusState.Connection, CanbusState.Initialized,
                CanbusState.Worked), states());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification has id 1337, and its icon follows the current state.
        assertEquals(1337, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(R.drawable.stat_delta_logo_monitoring, notification.icon);
        TextView label = activity.findViewById(R.id.connection_state);
        // The connection label stays hidden while monitoring works and shows once the link is
        // gone.
        assertEquals(View.GONE, label.getVisibility());

        // the adapter goes away; without auto-reconnect the service stops
        elm.close();
        await("dropped link", () -> lastState() == CanbusState.NoConnection);
        assertEquals(R.drawable.stat_delta_logo_no_connection, shadowOf(service).getLastForegroundNotification().icon);
        assertEquals(View.VISIBLE, label.getVisibility());
        // The label joins the state name and the state message with a space.
        assertEquals("NoConnection Connection closed by device", label.getText().toString());
        // With auto-reconnect off, the service stops itself after the drop.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void usbFramesReachHeaderAndTripPageAndCommandsReachTheAdapter() throws Exception {
        store("1", USB, false);
        MadUsbAdapter usb = new MadUsbAdapter(4660, 1155);
        // As decimal ids these are 992, 1539, 1763 (0x6E3), 4100 (0x1004) and 672 (0x2A0), the ids
        // awaited next.
        usb.setFrames(Arrays.asList("3E0 64 5D", "603 12 31 E2 40 00 3A", "6E3 41 00 18 21 04 00 20", "1004 95", "2A0 03 84"));
        MainActivity activity = launch();
        await("frames", () -> sent(POSTS, 4100).size() == 1 && sent(POSTS, 672).size() == 1
                && sent(POSTS, 1763).size() == 1 && sent(POSTS, 1539).size() == 1 && sent(POSTS, 992).size() == 1);

        // The header and trip page values come from these frames through the activity; its private
        // fields are read by reflection.
        Object header = getField(activity, "temperaturePanel");
        assertEquals(10.0f, arg(header, "outsideItem", 1));
        assertEquals(22.0f, arg(header, "insideItem", 1));
        assertEquals(app.getString(R.string.deg_f), arg(header, "insideItem", 2));
        assertEquals(123456, arg(header, "valueItem", 0));
        Object tripPage = null;
        // The trip page is found by simple class name among the pager controller's pages and stays
        // null if none matches.
        for (Object page : (List<?>) getField(getField(activity, "tabPagerController"), "pages")) {
            if (page.getClass().getSimpleName().equals("TripPage")) tripPage = page;
        }
        assertEquals(60, arg(tripPage, "speedDigitsText", 0));

        ClimateSettings settings = new ClimateSettings();
        // Parses the car's 0x6E3 payload and marks every setting changed, so the whole status is
        // sent back.
        settings.parseText(sent(POSTS, 1763).get(0).getStringExtra("can_value"));
        ClimateSettingsSender sender = ClimateSettingsSender.copyFrom(settings);
        sender.markAllChanged();
        sender.sendStatus(activity);
        // Command id 1733 is 0x6C5.
        CommandBus.sendCommand(activity, 1733, "103015062024");
        await("commands", () -> usb.received().size() == 2);
        // the settings go back as the car sent them, "ready" bit included
        assertEquals("06E5 4100182104002000", usb.received().get(0));
        assertEquals("06C5 103015062024", usb.received().get(1));
    }

    /** Starts the service on the Bluetooth stand-in and returns the car settings it monitors. */
    private ClimateSettings monitorCarSettings() throws Exception {
        // Only two frames are fed; the settings frame, 0x6E3 = 1763, is awaited together with a
        // 0x3E0 post.
        store("0", MAC, false);
        elm = new Elm327Adapter(MAC);
        elm.setFrames(Arrays.asList("3E0 64 5D", "6E3 41 00 18 21 04 00 20"));
        start();
        await("settings frame", () -> sent(POSTS, 1763).size() == 1 && sent(POSTS, 992).size() == 1);
        ClimateSettings settings = new ClimateSettings();
        settings.parseText(sent(POSTS, 1763).get(0).getStringExtra("can_value"));
        return settings;
    }

    @Test
    public void carSettingsAndDateSyncTravelToTheBluetoothAdapter() throws Exception {
        // The sender starts from the values the car just reported.
        ClimateSettingsSender sender = ClimateSettingsSender.copyFrom(monitorCarSettings());
        sender.markAllChanged();
        // a quiet bus: the monitor loop ends only after its read times out
        elm.setFrames(Collections.<String>emptyList());
        sender.sendStatus(app);
        // Idling hands the command to the service, which sends it once the monitor loop has ended.
        shadowOf(Looper.getMainLooper()).idle();
        // monitoring runs again after the command
        elm.setFrames(Arrays.asList("3E0 65 5D", "6E3 41 00 18 21 04 00 20"));
        // A new 0x3E0 value (65) yields a second post only if monitoring started again after the
        // command.
        await("monitoring after settings", () -> sent(POSTS, 992).size() == 2);
        CommandBus.sendCommand(app, 1733, "103015062024");
        shadowOf(Looper.getMainLooper()).idle();
        elm.setFrames(Arrays.asList("3E0 66 5D", "6E3 41 00 18 21 04 00 20"));
        await("monitoring after date sync", () -> sent(POSTS, 992).size() == 3);

        List<String> lines = elm.received();
        // Over Bluetooth a command is an ATSH header line with the hex id (6E5 for status, 6C5 for
        // date), followed by the payload line. The last occurrences are used, so the date header
        // must come after the status one.
        int settingsAt = lines.lastIndexOf("ATSH6E5"), dateAt = lines.lastIndexOf("ATSH6C5");
        // The status payload is 16 hex digits, that is eight bytes.
        assertTrue(lines.toString(), settingsAt > 0 && lines.get(settingsAt + 1).matches("[0-9A-F]{16}"));
        assertTrue(lines.toString(), dateAt > settingsAt && lines.get(dateAt + 1).equals("103015062024"));
        assertEquals(CanbusState.Worked, lastState());
    }

    @Test
    public void twentyTripClearsInARowEachReachTheAdapter() throws Exception {
        ClimateSettings settings = monitorCarSettings();
        elm.setStopDelay(120);
        for (int i = 1; i <= 20; i++) {
            // what Trip A's clear button sends
            ClimateSettingsSender sender = ClimateSettingsSender.copyFrom(settings);
            sender.markResetTripA();
            sender.sendStatus(app);
            shadowOf(Looper.getMainLooper()).idle();
            // a new value on the bus shows that monitoring runs again before the next clear
            elm.setFrames(Arrays.asList(String.format("3E0 %02X 5D", i), "6E3 41 00 18 21 04 00 20"));
            // Expects i + 1 posts: one from monitorCarSettings plus one per clear. The value i,
            // hex 01 to 14, always differs from the value before it, so each clear gives a new
            // post.
            int posts = i + 1;
            await("monitoring after clear " + i, () -> sent(POSTS, 992).size() == posts);
        }
        List<String> lines = elm.received();
        int cleared = 0;
        // Counts each status header that is followed by a 16-digit payload. Twenty clears must
        // give twenty, so none is lost between clears.
        for (int i = 0; i + 1 < lines.size(); i++) {
            if (lines.get(i).equals("ATSH6E5") && lines.get(i + 1).matches("[0-9A-F]{16}")) cleared++;
        }
        assertEquals(lines.toString(), 20, cleared);
    }

    @Test
    public void installWidgetsLeavesARunningServiceAndItsLinkAlone() throws Exception {
        store("0", MAC, false);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_auto_start_service_key), true).commit();
        elm = new Elm327Adapter(MAC);
        elm.setFrames(Arrays.asList("3E0 64 5D"));
        start();
        await("monitoring", () -> lastState() == CanbusState.Worked && sent(POSTS, 992).size() == 1);
        // Android lists the running service
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, CanbusService.class);
        // The shadow ActivityManager now reports CanbusService as running to any code that lists
        // running services.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // Receivers registered now are counted, so a second registration by a repeated start would
        // show up in the count.
        int receivers = shadowOf(app).getRegisteredReceivers().size();

        app.sendBroadcast(new Intent("com.android.MTClauncher.action.INSTALL_WIDGETS"));
        // Runs two seconds of main looper time so that delayed work from the broadcast is done.
        shadowOf(Looper.getMainLooper()).idleFor(2000, TimeUnit.MILLISECONDS);
        // a start of the running service reaches it as another onStartCommand
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (CanbusService.class.getName().equals(intent.getComponent().getClassName())) {
                // Delivered to the existing controller as start id 2, rather than building a new
                // service.
                services.get(0).withIntent(intent).startCommand(0, 2);
            }
        }
        // nor does a second start that reaches the running service all the same
        services.get(0).withIntent(new Intent(app, CanbusService.class)).startCommand(0, 3);
        // The receiver count is unchanged after both starts.
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
        elm.setFrames(Arrays.asList("3E0 65 5D"));
        // A changed 0x3E0 value still gets posted, so the link stayed open.
        await("frames after the broadcast", () -> sent(POSTS, 992).size() == 2);
        assertEquals(CanbusState.Worked, lastState());
    }

    @Test
    public void droppedLinkReconnectsAfterTwoSecondsWithAutoReconnect() throws Exception {
        // Auto-reconnect is on for this test.
        store("0", MAC, true);
        elm = new Elm327Adapter(MAC);
        elm.setFrames(Arrays.asList("3E0 64 5D", "603 12 31 E2 40 00 3A"));
        CanbusService service = start();
        await("monitoring", () -> sent(POSTS, 992).size() == 1);
        elm.close();
        await("dropped link", () -> lastState() == CanbusState.NoConnection);
        // A new adapter at the same address is ready before the reconnect delay ends.
        elm = new Elm327Adapter(MAC);
        elm.setFrames(Arrays.asList("3E0 64 5D", "603 12 31 E2 40 00 3A"));
        // 1900 ms of looper time is short of the two-second delay, so the state is still
        // NoConnection. The 100 ms that follow reach 2000 ms, and the reconnect runs.
        shadowOf(Looper.getMainLooper()).idleFor(1900, TimeUnit.MILLISECONDS);
        assertEquals(CanbusState.NoConnection, lastState());
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        await("reconnected", () -> lastState() == CanbusState.Worked && sent(POSTS, 992).size() == 2);

        // a command after the reconnect goes out on the new link, and the service keeps running
        CommandBus.sendCommand(app, 1765, "4100182004002000");
        shadowOf(Looper.getMainLooper()).idle();
        elm.setFrames(Arrays.asList("3E0 66 5D", "603 12 31 E2 40 00 3A"));
        await("monitoring after the command", () -> sent(POSTS, 992).size() == 3);
        assertTrue(elm.received().contains("4100182004002000"));
        assertEquals(CanbusState.Worked, lastState());
        // The drop and reconnect never pass through Error.
        assertFalse(states().toString(), states().contains(CanbusState.Error));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withoutAUsableDeviceTheServiceStopsWithNotSelectDevice() throws Exception {
        String notSelected = app.getString(R.string.not_select_device);
        // With no device address stored, the service stops at start, and its second state
        // broadcast carries the not-selected message.
        CanbusService noAddress = start();
        assertTrue(shadowOf(noAddress).isStoppedBySelf());
        assertEquals(notSelected, sent(CAN + "canstream_post", -1).get(1).getStringExtra("stream_state_message"));

        // Type "7" matches neither adapter, so the service ends in Error with the same message.
        store("7", MAC, false);
        CanbusService unknownType = start();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(unknownType).isStoppedBySelf());
        assertEquals(CanbusState.Error, lastState());
        List<Intent> states = sent(CAN + "canstream_post", -1);
        assertEquals(notSelected, states.get(states.size() - 1).getStringExtra("stream_state_message"));
    }

    @Test
    public void adapterThatNeverAnswersStopsTheServiceWithAnError() throws Exception {
        store("0", MAC, false);
        // a paired device that is no ELM327: nothing answers the handshake
        CanbusService service = start();
        await("error", () -> lastState() == CanbusState.Error);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(R.drawable.stat_delta_logo_error, shadowOf(service).getLastForegroundNotification().icon);
        List<Intent> states = sent(CAN + "canstream_post", -1);
        // The last state message names ATZ.
        assertTrue(states.get(states.size() - 1).getStringExtra("stream_state_message").contains("ATZ"));
        assertEquals(Arrays.asList(CanbusState.NoConnection, CanbusState.Connection, CanbusState.Initialized,
                CanbusState.Error), states());
    }
}
