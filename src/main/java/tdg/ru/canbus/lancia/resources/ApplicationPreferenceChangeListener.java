/*
 * Casts each new value to Boolean and passes it to the fragment's setTtsControlsEnabled, then
 * returns true so Android stores the change.
 */
package tdg.ru.canbus.lancia.resources;

import android.preference.Preference;

class ApplicationPreferenceChangeListener implements Preference.OnPreferenceChangeListener {

	final ApplicationPreferenceFragment fragment;

	ApplicationPreferenceChangeListener(ApplicationPreferenceFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		fragment.setTtsControlsEnabled((Boolean) newValue);
        return true;        	
	}

}
