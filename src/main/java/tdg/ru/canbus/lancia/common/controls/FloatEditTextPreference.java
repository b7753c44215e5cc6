/*
 * Edit-text preference that stores its value as a float rather than as text. Typed text is parsed
 * when saved, and the stored float is turned back into text when the dialog reads it.
 */
package tdg.ru.canbus.lancia.common.controls;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class FloatEditTextPreference extends EditTextPreference {
	public FloatEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FloatEditTextPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected boolean persistString(String value) {
		// Text that isn't a number, such as a cleared field, is not stored.
		try {
			// For example, "2.5" is stored as 2.5 and shown again as "2.5".
			return persistFloat(Float.valueOf(value));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// The default passed in is ignored; with no stored float, -1 is read and the field shows
		// "-1.0".
		return String.valueOf(getPersistedFloat(-1));
	}
}
