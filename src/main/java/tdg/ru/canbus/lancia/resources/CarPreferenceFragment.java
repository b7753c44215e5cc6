/*
 * Shows the car settings screen, filling each checkbox, list and the speed picker from the CAN
 * text stored under the 6E3 key, which ClimateSettings parses. Checkboxes and the picker report
 * edits to onPreferenceChange, which only raises prefsChanged, so nothing goes to the car while
 * the screen is open. The lists report to a CarPreferenceChangeListener built with this fragment.
 * When the fragment detaches with the flag set, every control value is copied over the stored
 * settings into a ClimateSettingsSender and sent in one batch. The date and time item is the
 * exception: it sends the phone's clock at once through CommandBus.
 */
package tdg.ru.canbus.lancia.resources;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.climate.ClimateSettings;
import tdg.ru.canbus.lancia.climate.ClimateSettingsSender;
import tdg.ru.canbus.lancia.common.controls.NumberPickerPreference;
import tdg.ru.canbus.lancia.monitor.CommandBus;

public class CarPreferenceFragment extends CommonPreferenceFragment
		implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
	/**
	 * Set by onPreferenceChange and read by onDetach. Nothing clears it, so once set it stays true
	 * for this fragment's lifetime.
	 */
	boolean prefsChanged = false;

	/**
	 * If nothing is stored (the default is null) or the text is empty, the result is a fresh
	 * ClimateSettings with its own defaults and no parse is done.
	 */
	public static ClimateSettings loadSettings(Context context)
	{
		String can6E3s = getStringPref(context, R.string.pref_can_6E3_key, null);
		ClimateSettings cs = new ClimateSettings();
		if(!TextUtils.isEmpty(can6E3s))
			cs.parseText(can6E3s);
		return cs;
	}
	
	/**
	 * Stores the raw text as given. setStringPref does nothing when context is null.
	 */
	public static void saveCan286(Context context, String can286s)
	{
		setStringPref(context, R.string.pref_can_286_key, can286s);
	}
	
	/**
	 * Later loadSettings calls parse the text stored here.
	 */
	public static void saveCan6E3(Context context, String can6E3s)
	{
		setStringPref(context, R.string.pref_can_6E3_key, can6E3s);
	}
	
	@Override
	public int getPreferencesResource()
	{
		return R.xml.car_preferences;
	}
	
	/**
	 * ListPreference entry values are text, so each Integer becomes its decimal string. Names and
	 * values pair by position and must have the same length. For example, values {1,2,3} with
	 * current 2 selects "2", and the summary shows the second name. A current value not in the
	 * list is still set, but updateSummary then shows the first name.
	 */
	protected ListPreference setupListPreference(String prefKey, CharSequence[] names, Integer[] values, Integer current)
	{
		CharSequence[] csvalues = new CharSequence[values.length];
		for(int i=0;i<values.length;++i)
			csvalues[i] = String.valueOf(values[i]);
		ListPreference lp = (ListPreference)findPreference(prefKey);
		lp.setEntries(names);
		lp.setEntryValues(csvalues);
		lp.setValue(String.valueOf(current));
		updateSummary(lp, String.valueOf(current));
		lp.setOnPreferenceChangeListener(new CarPreferenceChangeListener(this));
		return lp;
	}
	
	@Override
	protected void initPreferences()
	{
		// The settings are read once, so the controls show the last stored text, not anything
		// received while the screen is open.
		ClimateSettings cs = loadSettings(getActivity());

		findPreference(getString(R.string.pref_sync_date_time_key)).setOnPreferenceClickListener(this);

		CheckBoxPreference drlu = (CheckBoxPreference)findPreference(getString(R.string.pref_drl_usage_key));
		drlu.setChecked(cs.isDrlUsage());
		drlu.setOnPreferenceChangeListener(this);
		CheckBoxPreference dal = (CheckBoxPreference)findPreference(getString(R.string.pref_door_auto_lock_key));
		dal.setChecked(cs.isDoorAutoLock());
		dal.setOnPreferenceChangeListener(this);
		CheckBoxPreference shon = (CheckBoxPreference)findPreference(getString(R.string.pref_show_navigation_on_dashboard_key));
		shon.setChecked(cs.isShowNavigation());
		shon.setOnPreferenceChangeListener(this);
		CheckBoxPreference shor = (CheckBoxPreference)findPreference(getString(R.string.pref_show_radio_on_dashboard_key));
		shor.setChecked(cs.isShowRadio());
		shor.setOnPreferenceChangeListener(this);
		CheckBoxPreference shotb = (CheckBoxPreference)findPreference(getString(R.string.pref_show_trip_b_on_dashboard_key));
		shotb.setChecked(cs.isShowTripB());
		shotb.setOnPreferenceChangeListener(this);
		CheckBoxPreference tfcb = (CheckBoxPreference)findPreference(getString(R.string.pref_time_24_key));
		tfcb.setChecked(cs.isTime24());
		tfcb.setOnPreferenceChangeListener(this);
		CheckBoxPreference uas = (CheckBoxPreference)findPreference(getString(R.string.pref_use_alert_speed_key));
		uas.setChecked(cs.isUseAlertSpeed());
		uas.setOnPreferenceChangeListener(this);
		
		// Name i is shown when the stored consumption unit equals value i. The order of the two
		// arrays must match.
		setupListPreference(
				getString(R.string.pref_distance_unit_key), 
				new CharSequence[]{getString(R.string.lp100km), getString(R.string.mi),getString(R.string.kmp1)}, 
				new Integer[]{R.integer.CanUnitValLP100Km, R.integer.CanUnitValMile, R.integer.CanUnitValKmPL}, 
				cs.getConsumptionUnit());
		
		setupListPreference(
				getString(R.string.pref_temperature_unit_key), 
				new CharSequence[]{getString(R.string.deg_c), getString(R.string.deg_f)}, 
				new Integer[]{R.integer.CanUnitValCelsius, R.integer.CanUnitValFahrenheit}, 
				cs.getTempUnit());
		
		setupListPreference(
				getString(R.string.pref_language_key), 
				new CharSequence[]{getString(R.string.language_italian)
												, getString(R.string.language_german)
												, getString(R.string.language_english)
												, getString(R.string.language_spain)
												, getString(R.string.language_french)
												, getString(R.string.language_portuguese)
												, getString(R.string.language_polish)
												, getString(R.string.language_dutch)
				}, 
				new Integer[]{R.integer.CanLanguageItalian
												, R.integer.CanLanguageGerman
												, R.integer.CanLanguageEnglish
												, R.integer.CanLanguageSpanish
												, R.integer.CanLanguageFrench
												, R.integer.CanLanguagePortuguese
												, R.integer.CanLanguagePolish
												, R.integer.CanLanguageDutch}, 
				cs.getLanguage());
		
		// Volumes run 0 to 7, eight steps, and each label is the number itself.
		setupListPreference(
				getString(R.string.pref_warning_volume_key), 
				new CharSequence[]{"0","1","2","3","4","5","6","7"}, 
				new Integer[]{0,1,2,3,4,5,6,7}, 
				cs.getWarningVolume());
		
		setupListPreference(
				getString(R.string.pref_key_volume_key), 
				new CharSequence[]{"0","1","2","3","4","5","6","7"}, 
				new Integer[]{0,1,2,3,4,5,6,7}, 
				cs.getKeyVolume());
		
		// Sensitivity runs 1 to 3. A stored value outside this range, such as 0, still becomes the
		// value, but the summary falls back to "1".
		setupListPreference(
				getString(R.string.pref_head_light_sens_sensor_key), 
				new CharSequence[]{"1","2","3"}, 
				new Integer[]{1,2,3}, 
				cs.getHeadLightSens());
		
		// The picker runs from 30 to 200 in steps of 5, which gives 35 positions (30, 35, …, 200).
		NumberPickerPreference npp = (NumberPickerPreference)findPreference(getString(R.string.pref_speed_warning_key));
		npp.setMaxValue(200);
		npp.setMinValue(30);
		npp.setStep(5);
		npp.setValue(cs.getSpeedLimit());
		npp.setOnPreferenceChangeListener(this);
	}
    
	/**
	 * Only delegates to the base class.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * The batch is built before super.onDetach() while the controls are still reachable through
	 * findPreference.
	 */
	@Override
	public void onDetach(){
		// when anything was edited, send the complete set of values to the car
		if(prefsChanged){
			// Starts from the stored settings so that fields with no control on this screen keep
			// their stored values.
			ClimateSettings cs = loadSettings(getActivity());
			ClimateSettingsSender csd = ClimateSettingsSender.copyFrom(cs);
			// Every field is marked as changed, so the full set is sent rather than just the
			// edited ones.
			csd.markAllChanged();
			
			csd.setDoorAutoLock(((CheckBoxPreference)findPreference(getString(R.string.pref_door_auto_lock_key))).isChecked());
			csd.setShowNavigation(((CheckBoxPreference)findPreference(getString(R.string.pref_show_navigation_on_dashboard_key))).isChecked());
			csd.setShowRadio(((CheckBoxPreference)findPreference(getString(R.string.pref_show_radio_on_dashboard_key))).isChecked());
			csd.setShowTripB(((CheckBoxPreference)findPreference(getString(R.string.pref_show_trip_b_on_dashboard_key))).isChecked());
			// List values are decimal strings written by setupListPreference, so parseInt turns
			// them back into the integers given there.
			csd.setConsumptionUnit(Integer.parseInt(((ListPreference)findPreference(getString(R.string.pref_distance_unit_key))).getValue()));
			csd.setDrlUsage(((CheckBoxPreference)findPreference(getString(R.string.pref_drl_usage_key))).isChecked());
			csd.setHeadLightSens(Integer.parseInt(((ListPreference)findPreference(getString(R.string.pref_head_light_sens_sensor_key))).getValue()));
			csd.setKeyVolume(Integer.parseInt(((ListPreference)findPreference(getString(R.string.pref_key_volume_key))).getValue()));
			csd.setLanguage(Integer.parseInt(((ListPreference)findPreference(getString(R.string.pref_language_key))).getValue()));
			csd.setUseAlertSpeed(((CheckBoxPreference)findPreference(getString(R.string.pref_use_alert_speed_key))).isChecked());
			csd.setSpeedLimit(((NumberPickerPreference)findPreference(getString(R.string.pref_speed_warning_key))).getValue());
			csd.setTempUnit(Integer.parseInt(((ListPreference)findPreference(getString(R.string.pref_temperature_unit_key))).getValue()));
			csd.setTime24(((CheckBoxPreference)findPreference(getString(R.string.pref_time_24_key))).isChecked());
			csd.setWarningVolume(Integer.parseInt(((ListPreference)findPreference(getString(R.string.pref_warning_volume_key))).getValue()));
			// One send carries all fields; an edit is sent only if the screen detaches with
			// prefsChanged set.
			csd.sendStatus(getActivity());
		}
		super.onDetach();
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
        prefsChanged = true;
		return true;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// Only the sync item is handled. Any other click is still reported as handled by returning
		// true.
		if(preference.getKey().equals(getString(R.string.pref_sync_date_time_key))){
			// send the current local date and time to the car
			Calendar calendar = Calendar.getInstance();
			// The pattern gives 12 digits: hour, minute, day, month and four-digit year. Locale.US
			// keeps the digits ASCII whatever the device language.
			DateFormat cdf = new SimpleDateFormat("HHmmddMMyyyy", Locale.US);
			CommandBus.sendCommand(preference.getContext(), 1733, cdf.format(calendar.getTime()));
		}
		return true;
	}
}
