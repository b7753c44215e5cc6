/*
 * Serves as the base for the app's preference screens and as a set of static helpers over the
 * default SharedPreferences. onCreate inflates the XML given by getPreferencesResource and then
 * calls initPreferences, so subclasses find their controls already present. Most helpers take a
 * string resource ID as the key, while readString and the put variants take the key text itself.
 * Readers return the default when the key is missing or on any exception, such as a value stored
 * under another type. Writers use apply() and swallow exceptions.
 */
package tdg.ru.canbus.lancia.resources;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import tdg.ru.canbus.lancia.common.util.ArrayUtils;

public abstract class CommonPreferenceFragment extends PreferenceFragment
{
	public abstract int getPreferencesResource();
	protected abstract void initPreferences();
	
	/**
	 * A value stored under another type throws inside the try, so the caller gets defValue.
	 */
	protected static float getFloatPref(Context context, int prefKey, float defValue){
		try{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			return sp.getFloat(context.getString(prefKey), defValue);
		} catch (Exception ignored){}
		return defValue;
	}
	
	/**
	 * Returns defValue both when the key is missing and when any exception is thrown.
	 */
	protected static int getIntPref(Context context, int prefKey, int defValue){
		try{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			return sp.getInt(context.getString(prefKey), defValue);
		} catch (Exception ignored){}
		return defValue;
	}
	
	/**
	 * Same as the other readers, except that a failure prints its stack trace.
	 */
	protected static long getLongPref(Context context, int prefKey, long defValue){
		try{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			return sp.getLong(context.getString(prefKey), defValue);
		} catch (Exception e){
			e.printStackTrace();
		}
		return defValue;
	}
    
	/**
	 * The key is resolved outside any try, so context must not be null here, unlike setStringPref.
	 */
	protected static String getStringPref(Context context, int prefKey, String defValue){
		return readString(context, context.getString(prefKey), defValue);
	}
	
	protected static void setBooleanPref(Context context, int prefKey, boolean value){
		putBooleanPref(context, context.getString(prefKey), value);
	}
	
	/**
	 * apply() writes in the background; readers in this process see the new value at once.
	 */
	protected static void putBooleanPref(Context context, String prefKey, boolean value){
		try{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(prefKey, value);
	        editor.apply();
		} catch (Exception ignored){}
	}
	
	/**
	 * defValue is unboxed, so passing null throws instead of returning a default.
	 */
	protected static boolean getBooleanPref(Context context, int prefKey, Boolean defValue){
		try{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			return sp.getBoolean(context.getString(prefKey), defValue);
		} catch (Exception e){
			e.printStackTrace();
		}
		return defValue;
	}
    
	/**
	 * Takes the key text itself; getStringPref resolves a resource ID and then calls this.
	 */
	protected static String readString(Context context, String prefKey, String defValue){
		try{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			return sp.getString(prefKey, defValue);
		} catch (Exception ignored){}
		return defValue;
	}
	
	/**
	 * After removal, every reader returns its caller's default for this key.
	 */
	protected static void removePref(Context context, int prefKey){
		try{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.remove(context.getString(prefKey));
	        editor.apply();
		} catch (Exception ignored){}
	}
	
	protected static void setFloatPref(Context context, int prefKey, float value){
		try{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putFloat(context.getString(prefKey), value);
			editor.apply();
		} catch (Exception ignored){}
	}
	
	protected static void setIntPref(Context context, int prefKey, int value){
		try{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt(context.getString(prefKey), value);
			editor.apply();
		} catch (Exception ignored){}
	}
	
	protected static void setLongPref(Context context, int prefKey, long value){
		try{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putLong(context.getString(prefKey), value);
			editor.apply();
		} catch (Exception ignored){}
	}
    
	/**
	 * Skips the write entirely when context is null.
	 */
	protected static void setStringPref(Context context, int prefKey, String value){
		if(context != null)
			putStringPref(context, context.getString(prefKey), value);
	}
	
	protected static void putStringPref(Context context, String prefKey, String value){
		try{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(prefKey, value);
	        editor.apply();
		} catch (Exception ignored){}
	}
	
	/**
	 * Shows the entry name, not the raw value. Example: with entry values {"0","1","2"} and
	 * prefVal "5", indexOf gives -1, the index becomes 0, and the first name is shown. If either
	 * array has not been set, the summary is left unchanged.
	 */
	protected void updateSummary(ListPreference listPreference, String prefVal)
	{
		if(listPreference.getEntryValues() == null || listPreference.getEntries() == null)
			return;
		int index = ArrayUtils.indexOf(listPreference.getEntryValues(), prefVal);
		if (index < 0) index = 0;
		listPreference.setSummary(listPreference.getEntries()[index]);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The XML must be inflated before initPreferences, since subclasses look their controls up
		// with findPreference.
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(getPreferencesResource());
		initPreferences();
	}
}
