// Stand-in for the com.rarepebble colorpicker library's ColorPreference (no registry serves it).
package com.rarepebble.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * Persists an int colour, edited in the dialog as #RRGGBB (or #AARRGGBB) hex text.
 */
public class ColorPreference extends DialogPreference {

	private int defaultColor = Color.BLACK;
	private EditText editText;

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Persists the colour; null removes the stored value, so readers fall back to their default.
	 */
	public void setColor(Integer color) {
		if (color == null)
			getSharedPreferences().edit().remove(getKey()).apply();
		else
			persistInt(color);
		notifyChanged();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getColor(index, defaultColor);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (defaultValue != null) defaultColor = (Integer) defaultValue;
		if (!restorePersistedValue && defaultValue != null) persistInt(defaultColor);
	}

	@Override
	protected View onCreateDialogView() {
		int color = getPersistedInt(defaultColor);
		editText = new EditText(getContext());
		editText.setSingleLine();
		editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		editText.setText(Color.alpha(color) == 0xFF
				? String.format("#%06X", color & 0xFFFFFF) : String.format("#%08X", color));
		return editText;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (!positiveResult) return;
		int color;
		try {
			color = Color.parseColor(editText.getText().toString().trim());
		} catch (IllegalArgumentException e) {
			return;
		}
		if (callChangeListener(color)) setColor(color);
	}
}
