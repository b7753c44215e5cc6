/*
 * Edit-text preference whose click never opens the text dialog and only calls the listener given
 * to setOnPreferenceClickListener.
 */
package tdg.ru.canbus.lancia.common.controls;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class ActivityResultPreference extends EditTextPreference {
	private OnPreferenceClickListener clickListener;

	public ActivityResultPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActivityResultPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onClick() {
		// The base onClick is not called, so no dialog appears, and a null listener makes the
		// click do nothing.
		if (clickListener != null) {
			clickListener.onPreferenceClick(this);
		}
	}

	@Override
	public void setOnPreferenceClickListener(OnPreferenceClickListener onClick) {
		// The listener is kept here and not handed to the base class, so onClick is the only place
		// it is called from.
		clickListener = onClick;
	}

}
