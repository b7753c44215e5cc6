/*
 * Opens MainPreferenceActivity straight on one settings fragment at a time and works its
 * preferences as a user would: tapping rows, picking list entries and pressing OK in dialogs. It
 * checks summaries, the static getters that read the stored values, and the side effects, which
 * are CAN commands broadcast on COMMAND, toasts and what MainActivity shows. Each helper idles the
 * main looper after acting, so dialogs, fragment commits and receivers have run before the
 * asserts. The car screens read the state BrStateSaver stored from a reported 0x6E3 frame and send
 * their block when the screen is left.
 */
package tdg.ru.canbus.lancia.resources;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.rarepebble.colorpicker.ColorPreference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tdg.ru.canbus.lancia.KeepCrashHandler;
import tdg.ru.canbus.lancia.MainActivity;
import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.broadcasts.BrStateSaver;
import tdg.ru.canbus.lancia.common.controls.TdgNumberPicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	/**
	 * Action of the broadcasts that carry commands for the CAN bus; commands() reads them back by
	 * can_id.
	 */
	private static final String COMMAND = "tdg.ru.canbus.lancia.post.command_to_can";
	private final Application app = RuntimeEnvironment.getApplication();
	@Rule
	public final KeepCrashHandler crashHandler = new KeepCrashHandler();
	/**
	 * Controller of the settings activity last opened by open(), kept so that leave() can tear it
	 * down.
	 */
	private ActivityController<MainPreferenceActivity> settings;

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends PreferenceFragment> T open(Class<T> type) {
		// EXTRA_SHOW_FRAGMENT makes the activity open on that fragment instead of the header list.
		Intent intent = new Intent(app, MainPreferenceActivity.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, type.getName());
		settings = Robolectric.buildActivity(MainPreferenceActivity.class, intent).setup();
		// The fragment is attached only after the looper runs, so it is looked up afterwards; a
		// missing one fails the test.
		idle();
		for (Fragment fragment : settings.get().getFragmentManager().getFragments())
			if (type.isInstance(fragment)) return type.cast(fragment);
		throw new AssertionError("no " + type.getName());
	}

	@SuppressWarnings("unchecked")
	private static <P extends Preference> P pref(PreferenceFragment fragment, int key) {
		// Maps a key string resource to its preference; the cast is unchecked, so a wrong target
		// type fails only where the result is used.
		return (P) fragment.findPreference(fragment.getString(key));
	}

	/** A tap on the preference's row. */
	private static void tap(PreferenceFragment fragment, Preference preference) {
		// Runs the preference's own click handling: a checkbox toggles, and a dialog preference
		// opens its dialog.
		preference.performClick(fragment.getPreferenceScreen());
		idle();
	}

	/** Picks an entry in the list preference's dialog. */
	private static void choose(PreferenceFragment fragment, ListPreference preference, String value) {
		tap(fragment, preference);
		// The value must be one of the list's values; the clicked position is its index in the
		// dialog list.
		int index = preference.findIndexOfValue(value);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
		idle();
	}

	private static void pressOk() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static <V extends View> V find(View root, Class<V> type) {
		// Searches depth-first, so the first match in tree order is returned; null when there is
		// none.
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				V found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}

	private void leave() {
		// Leaving the screen runs its pause, stop and destroy steps, which is when the car screen
		// sends its block.
		settings.pause().stop().destroy();
		idle();
	}

	private List<String> commands(int canId) {
		// Values come back in broadcast order, one for each matching broadcast.
		List<String> values = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (COMMAND.equals(intent.getAction()) && intent.getIntExtra("can_id", -1) == canId)
				values.add(intent.getStringExtra("message_value"));
		return values;
	}

	@Test
	public void applicationDeviceTypeAndBluetoothDevice() {
		// A bonded device named OBDII gives the Bluetooth device list one entry.
		BluetoothDevice obd = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(obd).setName("OBDII");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(obd));
		ApplicationPreferenceFragment screen = open(ApplicationPreferenceFragment.class);
		ListPreference type = pref(screen, R.string.pref_odb_device_type_key);
		ListPreference device = pref(screen, R.string.pref_change_odb_device_key);
		// Type 1, Usb MAD, is the default.
		assertEquals("Usb MAD", type.getSummary());
		assertEquals(1, ApplicationPreferenceFragment.getOdbDeviceType(app));

		choose(screen, type, "0");
		assertEquals("BT Elm327", type.getSummary());
		assertEquals(0, ApplicationPreferenceFragment.getOdbDeviceType(app));
		assertEquals("OBDII", device.getEntries()[0]);

		// Choosing the address stores both it and the device name, and the summary shows the name.
		choose(screen, device, "00:11:22:33:44:55");
		assertEquals("OBDII", device.getSummary());
		assertEquals("00:11:22:33:44:55", ApplicationPreferenceFragment.getOdbDeviceAddress(app));
		assertEquals("OBDII", ApplicationPreferenceFragment.getOdbDeviceName(app));

		// Switching the type back clears the stored device: the address becomes empty and the name
		// becomes none.
		choose(screen, type, "1");
		assertEquals("", ApplicationPreferenceFragment.getOdbDeviceAddress(app));
		assertEquals("none", ApplicationPreferenceFragment.getOdbDeviceName(app));
	}

	@Test
	public void firstUsbDeviceChosenShowsItsName() {
		// Builds a UsbDevice through reflection with vendor 1027 and product 24577.
		UsbDevice usb = ReflectionHelpers.callConstructor(UsbDevice.class);
		ReflectionHelpers.setField(usb, "mName", "/dev/bus/usb/001/002");
		ReflectionHelpers.setField(usb, "mVendorId", 1027);
		ReflectionHelpers.setField(usb, "mProductId", 24577);
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE))
				.addOrUpdateUsbDevice(usb, true);
		ApplicationPreferenceFragment screen = open(ApplicationPreferenceFragment.class);
		ListPreference device = pref(screen, R.string.pref_change_odb_device_key);
		// The entry shows vendor 1027 as hex 0403 and product 24577 in decimal; the stored value
		// is product:vendor, 24577:1027.
		assertEquals("0403:24577", device.getEntries()[0]);

		choose(screen, device, "24577:1027");
		assertEquals("0403:24577", device.getSummary());
		assertEquals("24577:1027", ApplicationPreferenceFragment.getOdbDeviceAddress(app));
	}

	@Test
	public void applicationVoiceTurnLightAndDebugMode() {
		ApplicationPreferenceFragment screen = open(ApplicationPreferenceFragment.class);
		Preference other = pref(screen, R.string.pref_tts_other_key);
		Preference name = pref(screen, R.string.pref_tts_you_name_key);
		// The voice options stay disabled until voice use is turned on.
		assertFalse(other.isEnabled() || name.isEnabled());
		tap(screen, pref(screen, R.string.pref_tts_use_key));
		assertTrue(ApplicationPreferenceFragment.isTtsUse(app));
		assertTrue(other.isEnabled() && name.isEnabled());
		tap(screen, name);
		((EditTextPreference) name).getEditText().setText("Marco");
		// The typed name is stored only when OK is pressed.
		pressOk();
		assertEquals("Marco", name.getSummary());

		ListPreference turnLight = pref(screen, R.string.pref_tts_turnlight_type_key);
		choose(screen, turnLight, "1");
		assertEquals("Always remind", turnLight.getSummary());
		assertEquals(1, ApplicationPreferenceFragment.getTurnLightType(app));

		Preference debug = pref(screen, R.string.pref_debug_mode_key);
		// Ten taps leave debug mode off. The eleventh turns it on, shows the toast and changes the
		// title, and MainActivity then shows the sniffer menu.
		for (int i = 0; i < 10; i++) tap(screen, debug);
		assertFalse(ApplicationPreferenceFragment.isDebugMode(app));
		tap(screen, debug);
		assertTrue(ApplicationPreferenceFragment.isDebugMode(app));
		assertEquals("Change Debug mode is ON need restart", ShadowToast.getTextOfLatestToast());
		assertEquals("--- +++ ---", debug.getTitle());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_mnu_can_sniffer).getVisibility());
	}

	/**
	 * Feeds the frame straight into BrStateSaver.onReceive, so the car screen reads it as the last
	 * reported state.
	 */
	private void carReportsSettings() {
		// 0x6E3: F and l/100km, cruise on, volumes 3, 130 km/h, sport+eco, radar+defrost, fan 3, English
		new BrStateSaver().onReceive(app, new Intent("tdg.ru.canbus.lancia.can.monitoring_post_6e3")
				.putExtra("can_id", 0x6E3).putExtra("can_value", "6E3 41 6C 1A 50 09 00 48"));
	}

	@Test
	public void carShowsLastFrameAndSendsTheBlockOnLeaving() {
		carReportsSettings();
		CarPreferenceFragment screen = open(CarPreferenceFragment.class);
		assertTrue(((CheckBoxPreference) pref(screen, R.string.pref_door_auto_lock_key)).isChecked());
		CheckBoxPreference radio = pref(screen, R.string.pref_show_radio_on_dashboard_key);
		assertFalse(radio.isChecked());
		assertEquals(app.getString(R.string.deg_f), pref(screen, R.string.pref_temperature_unit_key).getSummary());
		assertEquals(app.getString(R.string.language_english), pref(screen, R.string.pref_language_key).getSummary());
		assertEquals("130", pref(screen, R.string.pref_speed_warning_key).getSummary());

		tap(screen, radio);
		leave();
		// One 6E5 block is sent, on leaving. Against the reported bytes 41 6C 1A 50 09 00 48, only
		// the fourth byte differs, and a 00 completes the eight bytes.
		assertEquals(Collections.singletonList("416C1AF009004800"), commands(0x6E5));
	}

	@Test
	public void carSyncDateTimeSends6C5() {
		CarPreferenceFragment screen = open(CarPreferenceFragment.class);
		SimpleDateFormat format = new SimpleDateFormat("HHmmddMMyyyy", Locale.US);
		// Formatting before and after the tap allows for a minute boundary passing in between; the
		// 6C5 payload must equal one of the two.
		String before = format.format(new Date());
		tap(screen, pref(screen, R.string.pref_sync_date_time_key));
		String after = format.format(new Date());
		List<String> sent = commands(0x6C5);
		assertEquals(1, sent.size());
		assertTrue(sent.get(0), sent.get(0).equals(before) || sent.get(0).equals(after));
	}

	@Test
	public void speedWarningEditAloneIsSentButNoEditSendsNothing() {
		carReportsSettings();
		open(CarPreferenceFragment.class);
		leave();
		// With the frame stored but nothing edited, leaving sends no 6E5 block.
		assertTrue(commands(0x6E5).isEmpty());

		CarPreferenceFragment screen = open(CarPreferenceFragment.class);
		tap(screen, pref(screen, R.string.pref_speed_warning_key));
		TdgNumberPicker picker = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TdgNumberPicker.class);
		// The picker's third child raises the value one step, from 130 to 135.
		picker.getChildAt(2).performClick();
		pressOk();
		assertEquals("135", pref(screen, R.string.pref_speed_warning_key).getSummary());
		leave();
		// Here the third and fourth bytes differ from the report, 1A 50 becoming 1B 70, and the
		// rest is kept.
		assertEquals(Collections.singletonList("416C1B7009004800"), commands(0x6E5));
	}

	@Test
	public void colourSchemeOneSchemeAndClear() {
		ColorSchemePreferenceFragment screen = open(ColorSchemePreferenceFragment.class);
		int dayDefault = app.getResources().getColor(R.color.windowsBackground_daymode_default);
		int nightDefault = app.getResources().getColor(R.color.windowsBackground_nightmode_default);
		((ColorPreference) pref(screen, R.string.pref_cs_dm_background_key)).setColor(0xFF123456);
		// Setting the colour changes only the day background; the night lookup keeps its default
		// until one scheme is turned on.
		assertEquals(0xFF123456, ColorSchemePreferenceFragment.getBackgroundColor(app, false));
		assertEquals(nightDefault, ColorSchemePreferenceFragment.getBackgroundColor(app, true));
		tap(screen, pref(screen, R.string.pref_cs_use_one_scheme_key));
		assertEquals(0xFF123456, ColorSchemePreferenceFragment.getBackgroundColor(app, true));

		// A new MainActivity paints its right panel with the custom colour.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		assertEquals(0xFF123456, ((ColorDrawable) main.findViewById(R.id.right_panel).getBackground()).getColor());

		// Clearing drops the custom colour, so the lookup returns the day default.
		tap(screen, pref(screen, R.string.pref_cs_clear_scheme_key));
		assertEquals(dayDefault, ColorSchemePreferenceFragment.getBackgroundColor(app, true));
	}

	@Test
	public void sensorsStoreWhatTheGettersRead() {
		SensorPreferenceFragment screen = open(SensorPreferenceFragment.class);
		EditTextPreference tank = pref(screen, R.string.pref_max_tank_volume_key);
		assertEquals("60", tank.getSummary());
		assertEquals("4000", pref(screen, R.string.pref_critical_rpm_value_key).getSummary());
		// The three fields get 45, 46 and 47 in this order, and each is read back by its getter.
		int[] keys = {R.string.pref_max_tank_volume_key, R.string.pref_critical_rpm_value_key, R.string.pref_max_gpl_volume_key};
		for (int i = 0; i < keys.length; i++) {
			EditTextPreference edit = pref(screen, keys[i]);
			tap(screen, edit);
			edit.getEditText().setText(String.valueOf(45 + i));
			pressOk();
		}
		assertEquals("45", tank.getSummary());
		assertEquals(45, SensorPreferenceFragment.getMaxTankVolume(app));
		assertEquals(46, SensorPreferenceFragment.getCriticalRpm(app));
		assertEquals(47, SensorPreferenceFragment.getMaxGplVolume(app));
		// a cleared field stores nothing
		tap(screen, tank);
		tank.getEditText().setText("");
		pressOk();
		assertEquals(45, SensorPreferenceFragment.getMaxTankVolume(app));

		int[] shows = {R.string.pref_show_gpl_key, R.string.pref_show_turbo_key, R.string.pref_show_gear_box_position_key, R.string.pref_show_external_temperature_key};
		// Each tap flips its checkbox; external temperature is the one that ends off.
		for (int key : shows) tap(screen, pref(screen, key));
		assertTrue(SensorPreferenceFragment.isGplShown(app) && SensorPreferenceFragment.isTurboShown(app)
				&& SensorPreferenceFragment.isGearBoxPositionShown(app));
		assertFalse(SensorPreferenceFragment.isExternalTemperatureShown(app));
	}

	@Test
	public void steeringWheelButtonsMapToFunctionsAndApps() {
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = "com.example.player";
		player.activityInfo.name = "com.example.player.Main";
		player.nonLocalizedLabel = "Player";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), player);
		// The stored win button names a package that is not installed, so it shows as no function.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.pref_sw_win_key), "com.example.removed").commit();

		SteeringWheelPreferenceFragment screen = open(SteeringWheelPreferenceFragment.class);
		ListPreference up = pref(screen, R.string.pref_sw_up_key);
		ListPreference mute = pref(screen, R.string.pref_sw_mute_key);
		assertEquals(app.getString(R.string.no_function), up.getSummary());
		assertEquals(app.getString(R.string.no_function), pref(screen, R.string.pref_sw_win_key).getSummary());

		// Launcher apps are offered by package name and shown by their label, here Player.
		choose(screen, up, "com.example.player");
		assertEquals("Player", up.getSummary());
		assertEquals("com.example.player", SteeringWheelPreferenceFragment.getUpFunction(app));
		// Built-in functions use an id such as volumeMuteFunctionId and show their own string.
		choose(screen, mute, SteeringWheelPreferenceFragment.volumeMuteFunctionId);
		assertEquals(app.getString(R.string.mc_volume_mute_function), mute.getSummary());
		assertEquals(SteeringWheelPreferenceFragment.volumeMuteFunctionId, SteeringWheelPreferenceFragment.getMuteFunction(app));
	}

	/**
	 * Builds a fresh settings activity on each call, so the header list follows the current Build
	 * model.
	 */
	private List<String> headerTitles() {
		List<String> titles = new ArrayList<>();
		MainPreferenceActivity activity = Robolectric.buildActivity(MainPreferenceActivity.class).setup().get();
		for (int i = 0; i < activity.getListAdapter().getCount(); i++)
			titles.add(String.valueOf(((PreferenceActivity.Header) activity.getListAdapter().getItem(i)).title));
		return titles;
	}

	@Test
	public void rk30HeaderOnlyOnRk30AndItsOptions() {
		// Six headers normally; the rk30sdk model adds RK30 configuration as a seventh.
		List<String> titles = headerTitles();
		assertEquals(6, titles.size());
		assertFalse(titles.contains("RK30 configuration"));
		// Robolectric resets ShadowBuild's model between tests, so no restore is needed.
		ShadowBuild.setModel("rk30sdk");
		titles = headerTitles();
		assertEquals(7, titles.size());
		assertTrue(titles.contains("RK30 configuration"));

		RK30PreferenceFragment screen = open(RK30PreferenceFragment.class);
		ListPreference back = pref(screen, R.string.pref_rk30_back_source_key);
		Preference autoClose = pref(screen, R.string.pref_rk30_autoclose_parking_monitor_key);
		assertEquals("Camera input", pref(screen, R.string.pref_rk30_front_source_key).getSummary());
		assertEquals("Line input", back.getSummary());
		assertTrue(autoClose.isEnabled());
		// Setting the back source to −1 disables the two parking monitor options and makes
		// isParkingMonitorOff true.
		choose(screen, back, "-1");
		assertEquals("Not used", back.getSummary());
		assertFalse(autoClose.isEnabled() || pref(screen, R.string.pref_rk30_use_cam_in_parking_monitor_key).isEnabled());
		assertEquals(-1, RK30PreferenceFragment.getBackSource(app));
		assertTrue(RK30PreferenceFragment.isParkingMonitorOff(app));
		// with the front source alone, switching stays on it
		assertEquals(0, RK30PreferenceFragment.resolveSourceChange(app, 0));

		tap(screen, pref(screen, R.string.pref_rk30_radio_search_key));
		tap(screen, pref(screen, R.string.pref_rk30_use_poweramp_autoswitch_key));
		assertTrue(RK30PreferenceFragment.isRadioSearchEnabled(app) && RK30PreferenceFragment.isPowerampAutoSwitch(app));
	}

	private static String drawnText(MainActivity main) {
		final StringBuilder drawn = new StringBuilder();
		// A canvas that records each drawText string followed by |, so the header panel's text can
		// be searched; the bitmap only gives it somewhere to draw.
		Canvas canvas = new Canvas(Bitmap.createBitmap(1000, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.append(text).append('|');
			}

			@Override
			public void drawText(String text, int start, int end, float x, float y, Paint paint) {
				drawn.append(text, start, end).append('|');
			}
		};
		main.findViewById(R.id.header_panel).draw(canvas);
		return drawn.toString();
	}

	@Test
	public void leavingSettingsBroadcastsAndMainActivityRefreshes() throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		// With debug mode at its default, the sniffer menu is hidden and the header does not draw
		// Out yet.
		assertEquals(View.GONE, main.findViewById(R.id.main_mnu_can_sniffer).getVisibility());
		assertFalse(drawnText(main).contains("Out"));
		main.findViewById(R.id.main_mnu_preferences).performClick();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MainPreferenceActivity.class.getName(), opened.getComponent().getClassName());

		// Finishing the settings activity sends preferences.updated; the loop polls the broadcast
		// history for up to 2 s (200 × 10 ms) until that action appears.
		Robolectric.buildActivity(MainPreferenceActivity.class, opened).setup().get().finish();
		boolean sent = false;
		for (int i = 0; i < 200 && !sent; i++) {
			Thread.sleep(10);
			for (Intent intent : shadowOf(app).getBroadcastIntents())
				sent |= "tdg.ru.canbus.lancia.preferences.updated".equals(intent.getAction());
		}
		assertTrue(sent);
		// Idling lets MainActivity handle the update and redraw its header, which now includes
		// Out.
		idle();
		assertTrue(drawnText(main), drawnText(main).contains("Out"));
	}
}
