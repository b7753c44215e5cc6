/*
 * Stores and serves the app's color scheme: background, lines, text, hot text and cold text, each
 * with a day key and a night key. Each getter reads the night key only when night mode is
 * requested and the single-scheme flag is off; otherwise it reads the day key. When nothing is
 * stored, the getter falls back to a color resource default. The clear item removes all ten stored
 * colors and loads the resulting values back into the ColorPreference controls so the screen
 * matches storage.
 */
package tdg.ru.canbus.lancia.resources;

import android.content.Context;
import android.preference.Preference;

import com.rarepebble.colorpicker.ColorPreference;

import tdg.ru.canbus.lancia.R;

public class ColorSchemePreferenceFragment extends CommonPreferenceFragment 
	implements Preference.OnPreferenceClickListener
{
	@Override
	public int getPreferencesResource()
	{
		return R.xml.colorscheme_preferences;
	}
	
	/**
	 * Defaults to false, so day and night schemes stay separate unless the user turns this on.
	 */
	public static boolean isUseOneScheme(Context context){
		return getBooleanPref(context, R.string.pref_cs_use_one_scheme_key, false);
	}
	
	/**
	 * Example: with the single-scheme flag on and isNightMode true, the day background key is
	 * read. The default color is looked up on every call, even when a value is stored.
	 */
	public static int getBackgroundColor(Context context, boolean isNightMode){
		if(!isUseOneScheme(context) && isNightMode)
			return getIntPref(context, R.string.pref_cs_nm_background_key, context.getResources().getColor(R.color.windowsBackground_nightmode_default));
		else
			return getIntPref(context, R.string.pref_cs_dm_background_key, context.getResources().getColor(R.color.windowsBackground_daymode_default));
	}
	
	/**
	 * Uses the same day/night choice as getBackgroundColor, with the lines keys and defaults.
	 */
	public static int getLinesColor(Context context, boolean isNightMode){
		if(!isUseOneScheme(context) && isNightMode)
			return getIntPref(context, R.string.pref_cs_nm_lines_color_key, context.getResources().getColor(R.color.frameBackground_nigntmode_default));
		else
			return getIntPref(context, R.string.pref_cs_dm_lines_color_key, context.getResources().getColor(R.color.frameBackground_daymode_default));
	}
	
	/**
	 * Uses the same day/night choice as getBackgroundColor, for plain text.
	 */
	public static int getTextColor(Context context, boolean isNightMode){
		if(!isUseOneScheme(context) && isNightMode)
			return getIntPref(context, R.string.pref_cs_nm_text_color_key, context.getResources().getColor(R.color.textColor_DefaultState_nightmode_default));
		else
			return getIntPref(context, R.string.pref_cs_dm_text_color_key, context.getResources().getColor(R.color.textColor_DefaultState_daymode_default));
	}
	
	/**
	 * Uses the same day/night choice as getBackgroundColor, for hot-state text.
	 */
	public static int getHotTextColor(Context context, boolean isNightMode){
		if(!isUseOneScheme(context) && isNightMode)
			return getIntPref(context, R.string.pref_cs_nm_hot_text_key, context.getResources().getColor(R.color.textColor_HotState_nightmode_default));
		else
			return getIntPref(context, R.string.pref_cs_dm_hot_text_key, context.getResources().getColor(R.color.textColor_HotState_daymode_default));
	}
	
	/**
	 * Uses the same day/night choice as getBackgroundColor, for cold-state text.
	 */
	public static int getColdTextColor(Context context, boolean isNightMode){
		if(!isUseOneScheme(context) && isNightMode)
			return getIntPref(context, R.string.pref_cs_nm_cold_text_key, context.getResources().getColor(R.color.textColor_ColdState_nightmode_default));
		else
			return getIntPref(context, R.string.pref_cs_dm_cold_text_key, context.getResources().getColor(R.color.textColor_ColdState_daymode_default));
	}
	
	@Override
	protected void initPreferences()
	{
		// Only the clear item needs a listener; the color controls store their own values.
		findPreference(getString(R.string.pref_cs_clear_scheme_key)).setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// Each key is removed before its control is refreshed. apply() updates the in-memory
		// preferences at once, so the getter that follows returns the resource default. With the
		// single-scheme flag on, the night getters read day keys, so the night controls receive
		// the day defaults.
		if(getString(R.string.pref_cs_clear_scheme_key).equals(preference.getKey())){
			removePref(getActivity(), R.string.pref_cs_dm_background_key);
			((ColorPreference)findPreference(getString(R.string.pref_cs_dm_background_key))).setColor(getBackgroundColor(getActivity(), false));
			removePref(getActivity(), R.string.pref_cs_nm_background_key);
			((ColorPreference)findPreference(getString(R.string.pref_cs_nm_background_key))).setColor(getBackgroundColor(getActivity(), true));
			removePref(getActivity(), R.string.pref_cs_dm_lines_color_key);
			((ColorPreference)findPreference(getString(R.string.pref_cs_dm_lines_color_key))).setColor(getLinesColor(getActivity(), false));
			removePref(getActivity(), R.string.pref_cs_nm_lines_color_key);
			((ColorPreference)findPreference(getString(R.string.pref_cs_nm_lines_color_key))).setColor(getLinesColor(getActivity(), true));
			removePref(getActivity(), R.string.pref_cs_dm_text_color_key);
			((ColorPreference)findPreference(getString(R.string.pref_cs_dm_text_color_key))).setColor(getTextColor(getActivity(), false));
			removePref(getActivity(), R.string.pref_cs_nm_text_color_key);
			((ColorPreference)findPreference(getString(R.string.pref_cs_nm_text_color_key))).setColor(getTextColor(getActivity(), true));
			removePref(getActivity(), R.string.pref_cs_dm_hot_text_key);
			((ColorPreference)findPreference(getString(R.string.pref_cs_dm_hot_text_key))).setColor(getHotTextColor(getActivity(), false));
			removePref(getActivity(), R.string.pref_cs_nm_hot_text_key);
			((ColorPreference)findPreference(getString(R.string.pref_cs_nm_hot_text_key))).setColor(getHotTextColor(getActivity(), true));
			removePref(getActivity(), R.string.pref_cs_dm_cold_text_key);
			((ColorPreference)findPreference(getString(R.string.pref_cs_dm_cold_text_key))).setColor(getColdTextColor(getActivity(), false));
			removePref(getActivity(), R.string.pref_cs_nm_cold_text_key);
			((ColorPreference)findPreference(getString(R.string.pref_cs_nm_cold_text_key))).setColor(getColdTextColor(getActivity(), true));
		}
		return true;
	}
}
