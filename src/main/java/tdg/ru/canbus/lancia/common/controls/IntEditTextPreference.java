/*
 * Edit-text preference that stores its value as an int rather than as text. Typed text is parsed
 * when saved, and the stored int is turned back into text for the dialog.
 */
package tdg.ru.canbus.lancia.common.controls;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class IntEditTextPreference extends EditTextPreference {
	public IntEditTextPreference(Context context) {
		super(context);
	}

	public IntEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IntEditTextPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected boolean persistString(String value) {
		// Text that isn't an integer, such as a cleared field, is not stored.
		try {
			// Integer.valueOf accepts only whole numbers, so "12" is stored as 12 while "12.5"
			// throws and nothing is saved.
			return persistInt(Integer.valueOf(value));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// The default passed in is ignored; with no stored int, -1 is read and the field shows
		// "-1".
		return String.valueOf(getPersistedInt(-1));
	}
}
