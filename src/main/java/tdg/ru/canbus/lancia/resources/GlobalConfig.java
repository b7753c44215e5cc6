/*
 * Holds one app-wide boolean setting, false by default, in a static field.
 */
package tdg.ru.canbus.lancia.resources;

import tdg.ru.canbus.lancia.resources.settings.BooleanPreference;

public class GlobalConfig {

	public static BooleanPreference exceptionFlag = 
			new BooleanPreference("configuration", "PresentGlobalException", false);

}
