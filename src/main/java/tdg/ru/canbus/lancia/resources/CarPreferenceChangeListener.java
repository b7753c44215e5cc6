/*
 * Refreshes the fragment's list summary with the new string value and raises its prefsChanged
 * flag. Returns true so Android keeps the value.
 */
package tdg.ru.canbus.lancia.resources;

import android.preference.ListPreference;
import android.preference.Preference;

class CarPreferenceChangeListener implements Preference.OnPreferenceChangeListener {

	final CarPreferenceFragment fragment;
	
	CarPreferenceChangeListener(CarPreferenceFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The cast assumes the listener is attached only to ListPreference items.
		fragment.updateSummary((ListPreference)preference, (String) newValue);
		fragment.prefsChanged = true;
        return true;        	
	}

}
