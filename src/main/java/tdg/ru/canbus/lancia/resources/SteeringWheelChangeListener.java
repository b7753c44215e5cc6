/*
 * Refreshes the steering-wheel fragment's summary with the new string value and returns true so
 * the choice is stored.
 */
package tdg.ru.canbus.lancia.resources;

import android.preference.Preference;

class SteeringWheelChangeListener implements Preference.OnPreferenceChangeListener {

	final SteeringWheelPreferenceFragment fragment;
	
	SteeringWheelChangeListener(SteeringWheelPreferenceFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		fragment.updateSummary(preference, (String) newValue);
        return true;        	
	}

}
