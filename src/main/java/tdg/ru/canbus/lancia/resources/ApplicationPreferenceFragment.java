/*
 * Builds the application settings screen and holds static accessors that read and write
 * preferences by resource key through the CommonPreferenceFragment helpers. initPreferences wires
 * the odb type list, the device list, the TTS controls and the debug entry. The device list comes
 * from bonded Bluetooth devices or attached USB devices. Changing the type clears the stored
 * device and rebuilds the list. Choosing a device stores its address or id, and stores its display
 * name under the key plus "_name". The debug entry flips the stored debug mode after more than ten
 * clicks.
 */
package tdg.ru.canbus.lancia.resources;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Set;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.util.ArrayUtils;
import tdg.ru.canbus.lancia.connection.usb.util.UsbIdFormatter;

public class ApplicationPreferenceFragment extends CommonPreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
	public static boolean active;

	public static boolean debugEnabled;

	private ListPreference odbDeviceTypePref;

	private ListPreference changeOdbDevicePref;

	private CheckBoxPreference ttsUsePref;

	private CheckBoxPreference ttsOtherPref;
	private EditTextPreference ttsYouNamePref;
	private ListPreference turnLightTypePref;

	/**
	 * Counts clicks on the debug entry since the last toggle. It lives in this instance only, so a
	 * new fragment starts again at 0.
	 */
	private int clickCount = 0;

	@Override
	public int getPreferencesResource()
	{
		return R.xml.application_preferences;
	}

	@Override
	protected void initPreferences()
	{
		odbDeviceTypePref = (ListPreference) findPreference(getString(R.string.pref_odb_device_type_key));
		// Value "1" is the first entry and "0" the second, matching the types updateOdbDeviceList
		// reads: 1 for USB and 0 for Bluetooth.
		odbDeviceTypePref.setEntryValues(new CharSequence[]{String.valueOf(1), String.valueOf(0)});
		odbDeviceTypePref.setEntries(new CharSequence[]{"Usb MAD", "BT Elm327"});

		// An empty or unparseable stored type falls back to index 0, value "1", so the
		// Integer.valueOf below always gets a number.
		if (TextUtils.isEmpty(odbDeviceTypePref.getValue()) || getOdbDeviceType(getActivity()) == -1)
		{
			odbDeviceTypePref.setValueIndex(0);
		}

		odbDeviceTypePref.setOnPreferenceChangeListener(this);
		odbDeviceTypePref.setSummary(odbDeviceTypePref.getEntry());

		changeOdbDevicePref = (ListPreference) findPreference(getString(R.string.pref_change_odb_device_key));
		changeOdbDevicePref.setOnPreferenceChangeListener(this);
		changeOdbDevicePref.setSummary(getOdbDeviceName(getActivity()));

		updateOdbDeviceList(Integer.valueOf(odbDeviceTypePref.getValue()));

		ttsOtherPref = (CheckBoxPreference) findPreference(getString(R.string.pref_tts_other_key));
		ttsYouNamePref = (EditTextPreference) findPreference(getString(R.string.pref_tts_you_name_key));
		ttsYouNamePref.setOnPreferenceChangeListener(this);
		ttsYouNamePref.setSummary(ApplicationPreferenceFragment.getTtsYouName(getActivity()));
		turnLightTypePref = (ListPreference) findPreference(getString(R.string.pref_tts_turnlight_type_key));
		turnLightTypePref.setOnPreferenceChangeListener(this);
		// The stored turn-light type indexes the title array directly, with a default of 0.
		turnLightTypePref.setSummary(getActivity().getResources().getStringArray(R.array.turn_light_type_titles)[getTurnLightType(getActivity())]);
		ttsUsePref = (CheckBoxPreference) findPreference(getString(R.string.pref_tts_use_key));

		ttsUsePref.setOnPreferenceChangeListener(new ApplicationPreferenceChangeListener(this));

		Preference debugPref = findPreference(getString(R.string.pref_debug_mode_key));

		if (ApplicationPreferenceFragment.isDebugMode(getActivity()))
			debugPref.setTitle("--- +++ ---");

		debugPref.setOnPreferenceClickListener(this);

		// Applies the stored TTS-use state so the dependent boxes start enabled or disabled to
		// match it.
		setTtsControlsEnabled(ApplicationPreferenceFragment.isTtsUse(getActivity()));

	}

	void setTtsControlsEnabled(boolean enabled)
	{
		// Returns early before initPreferences has found the TTS-use box. The two dependent
		// controls are null-checked separately.
		if (ttsUsePref == null) return;

		if (ttsOtherPref != null) ttsOtherPref.setEnabled(enabled);
		if (ttsYouNamePref != null) ttsYouNamePref.setEnabled(enabled);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		if (preference == turnLightTypePref)
		{
			turnLightTypePref.setSummary(getActivity().getResources().getStringArray(R.array.turn_light_type_titles)[Integer.parseInt((String) newValue)]);
			return true;
		}
		if (preference == ttsYouNamePref)
		{
			ttsYouNamePref.setSummary((String) newValue);
			return true;
		}
		// A device pick is stored only when the list already holds a non-null value that differs
		// from the new one. A null current value or an unchanged pick writes nothing here.
		if (changeOdbDevicePref != null && changeOdbDevicePref.getValue() != null
				&& preference == changeOdbDevicePref && !changeOdbDevicePref.getValue().equals(newValue))
		{
			int index = ArrayUtils.indexOf(changeOdbDevicePref.getEntryValues(), newValue);
			String name = null;
			// A value not found among the entry values clears both the stored device and the
			// summary.
			if (index >= 0 && index < changeOdbDevicePref.getEntryValues().length)
			{
				name = changeOdbDevicePref.getEntries()[index].toString();
				String device = changeOdbDevicePref.getEntryValues()[index].toString();
				setOdbDevice(getActivity(), device, name);
			} else
			{
				name = "";
				setOdbDevice(getActivity(), "", "");
			}
			changeOdbDevicePref.setSummary(name);
		} else if (preference == odbDeviceTypePref)
		{
			int index = ArrayUtils.indexOf(odbDeviceTypePref.getEntryValues(), newValue);
			if (index >= 0 && index < odbDeviceTypePref.getEntryValues().length)
			{
				odbDeviceTypePref.setSummary(odbDeviceTypePref.getEntries()[index]);

				// The selection and the stored device are emptied before the list is rebuilt for
				// the new type, so an address from one type isn't left selected under the other.
				changeOdbDevicePref.setValue("");
				changeOdbDevicePref.setSummary("");
				setOdbDevice(getActivity(), "", "");
				updateOdbDeviceList(Integer.valueOf(odbDeviceTypePref.getEntryValues()[index].toString()));
			} else
			{
				odbDeviceTypePref.setSummary("");
			}
		}

		// Returns true for every preference, so the list or field keeps the new value.
		return true;
	}

	public static int getLastOpenedPage(Context context)
	{
		return getIntPref(context, R.string.pref_last_opened_page_key, 0);
	}

	public static void setLastOpenedPage(Context context, int page)
	{
		setIntPref(context, R.string.pref_last_opened_page_key, page);
	}

	public static String getSnifferDirectory(Context context)
	{
		return getStringPref(context, R.string.pref_sniffer_directory_key, "");
	}

	public static void setSnifferDirectory(Context context, String path)
	{
		setStringPref(context, R.string.pref_sniffer_directory_key, path);
	}

	// type 0 lists bonded Bluetooth devices, type 1 attached USB devices
	private void updateOdbDeviceList(int type)
	{
		CharSequence[] entryValues = new CharSequence[0];
		CharSequence[] entries = new CharSequence[0];

		if (type == 0)
		{
			// Any exception, such as getDefaultAdapter returning null on a unit without Bluetooth,
			// is swallowed and leaves the list empty.
			try
			{
				Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter()
					.getBondedDevices();

				// A null bonded set shows the no-adapter message and an empty one the no-devices
				// message. Both leave the list empty.
				if (devices == null)
				{
					Toast.makeText(getActivity(), getString(R.string.no_bt_adapter), Toast.LENGTH_LONG).show();
				} else if (devices.size() == 0)
				{
					Toast.makeText(getActivity(), getString(R.string.no_devices), Toast.LENGTH_LONG).show();
				} else
				{

					entryValues = new CharSequence[devices.size()];
					entries = new CharSequence[devices.size()];
					int i = 0;
					for (BluetoothDevice device : devices)
					{
						entryValues[i] = device.getAddress();
						// An empty device name falls back to the address.
						entries[i] = TextUtils.isEmpty(device.getName()) ? device.getAddress() : device.getName();
						i++;
					}
				}
			} catch (Exception ex)
			{
			}
		} else if (1 == type)
		{
			// Below API 12, and for any type other than 0 or 1, the list stays empty.
			if (Build.VERSION.SDK_INT >= 12)
			{
				HashMap deviceList = getUsbDevices();
				if (deviceList.size() > 0)
				{
					entryValues = new CharSequence[deviceList.size()];
					entries = new CharSequence[deviceList.size()];
					int i = 0;
					for (Object o : deviceList.keySet())
					{
						String key = (String) o;
						// The label shows the formatted vendor id and then the product id, but the
						// stored value is product id then vendor id. Any reader of the stored
						// device has to split it in that order.
						entries[i] = UsbIdFormatter.format(((UsbDevice) deviceList.get(key)).getVendorId()) + ":" + ((UsbDevice) deviceList.get(key)).getProductId();
						entryValues[i] = ((UsbDevice) deviceList.get(key)).getProductId() + ":" + ((UsbDevice) deviceList.get(key)).getVendorId();
						i++;
					}
				}
			}
		}

		// Entries are always replaced, so a lookup that finds nothing clears the previous list.
		changeOdbDevicePref.setEntryValues(entryValues);
		changeOdbDevicePref.setEntries(entries);
	}

	private HashMap getUsbDevices()
	{
		UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
		return usbManager.getDeviceList();
	}

	public static String getOdbDeviceAddress(Context context)
	{
		return getStringPref(context, R.string.pref_change_odb_device_key, "");
	}

	public static String getOdbDeviceName(Context context)
	{
		// Reads the name saved by setOdbDevice, falling back to the none string when nothing was
		// saved.
		return readString(context, context.getString(R.string.pref_change_odb_device_key) + "_name", context.getString(R.string.none));
	}

	public static int getOdbDeviceType(Context context)
	{
		// Returns -1 when nothing is stored or the text is not an integer, which initPreferences
		// treats as unset.
		int def = -1;
		try
		{
			return Integer.parseInt(getStringPref(context, R.string.pref_odb_device_type_key, ""));
		} catch (Exception ignored)
		{
		}

		return def;
	}

	public static void setOdbDevice(Context context, String device, String name)
	{
		// Clearing stores an empty device with the none string as its name. A non-empty device
		// with an empty name uses the device itself as the name.
		if (TextUtils.isEmpty(device))
		{
			setStringPref(context, R.string.pref_change_odb_device_key, "");
			putStringPref(context, context.getString(R.string.pref_change_odb_device_key) + "_name", context.getString(R.string.none));
		} else
		{
			setStringPref(context, R.string.pref_change_odb_device_key, device);
			putStringPref(context, context.getString(R.string.pref_change_odb_device_key) + "_name", TextUtils.isEmpty(name) ? device : name);
		}
	}

	public static boolean isAutoReconnect(Context context)
	{
		return getBooleanPref(context, R.string.pref_auto_reconnect_key, false);
	}

	public static boolean isLicenseAccepted(Context context)
	{
		return getBooleanPref(context, R.string.pref_accept_lic, false);
	}

	public static void setLicenseAccepted(Context context, boolean accept)
	{
		setBooleanPref(context, R.string.pref_accept_lic, accept);
	}

	/**
	 * The seat belt display and the parking activity default to on. The other boolean switches
	 * here default to off.
	 */
	public static boolean isShowSeatBelt(Context context)
	{
		return getBooleanPref(context, R.string.pref_show_seat_belt_key, true);
	}

	public static boolean isDebugMode(Context context)
	{
		return getBooleanPref(context, R.string.pref_debug_mode_state_key, false);
	}

	private static void setDebugMode(Context context, boolean state)
	{
		setBooleanPref(context, R.string.pref_debug_mode_state_key, state);
	}

	public static boolean isShowParkingActivity(Context context)
	{
		return getBooleanPref(context, R.string.pref_show_parking_activity_key, true);
	}

	@Override
	public boolean onPreferenceClick(final Preference preference)
	{
		if (TextUtils.equals(preference.getKey(), getString(R.string.pref_debug_mode_key)))
		{
			// Clicks 1 to 10 do nothing. The 11th toggles the mode and resets the count.
			clickCount++;
			if (clickCount > 10)
			{
				// The toast negates the state before the toggle, so it names the state being
				// switched to.
				Toast.makeText(getActivity(), "Change Debug mode is " + (!ApplicationPreferenceFragment.isDebugMode(getActivity()) ? "ON" : "OFF") + " need restart", Toast.LENGTH_LONG).show();
				ApplicationPreferenceFragment.setDebugMode(getActivity(), !ApplicationPreferenceFragment.isDebugMode(getActivity()));
				if (ApplicationPreferenceFragment.isDebugMode(getActivity()))
				{
					preference.setTitle("--- +++ ---");
				} else
				{
					preference.setTitle("--- --- ---");
				}
				clickCount = 0;
			}
		}

		return true;
	}

	public static boolean isTtsUse(Context context)
	{
		return getBooleanPref(context, R.string.pref_tts_use_key, false);
	}

	public static boolean isTtsOther(Context context)
	{
		return getBooleanPref(context, R.string.pref_tts_other_key, false);
	}

	public static String getTtsYouName(Context context)
	{
		return getStringPref(context, R.string.pref_tts_you_name_key, "");
	}

	public static int getTurnLightType(Context context)
	{
		// Defaults to "0". A stored value that isn't an integer throws NumberFormatException here,
		// and so also in initPreferences.
		return Integer.parseInt(getStringPref(context, R.string.pref_tts_turnlight_type_key, "0"));
	}

	public static boolean isAutoStartService(Context context)
	{
		return getBooleanPref(context, R.string.pref_auto_start_service_key, false);
	}

	public static void setLastLockSeatbeltAlert(Context context)
	{
		// Stores the wall-clock time in milliseconds. getLastLockSeatbeltAlert returns -1 until
		// this has run.
		setLongPref(context, R.string.pref_last_lock_seatbelt_alert_key, System.currentTimeMillis());
	}

	public static long getLastLockSeatbeltAlert(Context context)
	{
		return getLongPref(context, R.string.pref_last_lock_seatbelt_alert_key, -1L);
	}
}
