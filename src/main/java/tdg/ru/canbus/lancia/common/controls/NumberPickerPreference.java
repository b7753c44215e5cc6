/*
 * Dialog preference that picks an int with a TdgNumberPicker. onCreateDialogView builds a fresh
 * picker inside a FrameLayout each time the dialog opens. onBindDialogView copies the stored min,
 * max, step and value into it. On OK, the picker counter goes through setValue, which asks the
 * change listener, sets the summary and persists the value. The fields hold these settings between
 * openings, so setters called while the dialog is closed take effect at the next opening.
 */
package tdg.ru.canbus.lancia.common.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class NumberPickerPreference extends DialogPreference {
	/**
	 * Only set once onCreateDialogView has run, and replaced each time the dialog opens.
	 */
	private TdgNumberPicker picker;
	private int maxValue = 100;
	private int value;
	private int minValue = 0;
	private int step = 1;

	public NumberPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NumberPickerPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public int getValue() {
		return value;
	}

	/**
	 * The value isn't clamped to min and max here. The change listener is asked first; once it
	 * accepts, the value is shown as the summary and persisted.
	 */
	public void setValue(int value) {
		if (!callChangeListener(value))
			return;
		this.value = value;
		setSummary(String.valueOf(value));
		persistInt(this.value);
	}

	public void setMaxValue(int value) {
		maxValue = value;
	}

	public void setMinValue(int value) {
		minValue = value;
	}

	public void setStep(int value) {
		step = value;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// Min is set before max, and the counter is set last so it is clamped into the final
		// range. For example, min 150 and max 200: setMinValue(150) lifts the picker's default max
		// of 100 up to 150, and setMaxValue(200) then widens the range.
		picker.setMinValue(minValue);
		picker.setMaxValue(maxValue);
		picker.setStep(step);
		// A stored value outside the range is shown clamped: 250 with max 200 appears as 200,
		// which is what OK would save.
		picker.setCounter(value);
	}

	@Override
	protected View onCreateDialogView() {
		FrameLayout.LayoutParams pickerParams;
		pickerParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		pickerParams.gravity = Gravity.CENTER;
		picker = new TdgNumberPicker(getContext());
		picker.setLayoutParams(pickerParams);
		FrameLayout dialogView = new FrameLayout(getContext());
		dialogView.addView(picker);

		return dialogView;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// Cancel leaves the stored value untouched.
			setValue(picker.getCounter());
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// A missing default attribute falls back to minValue.
		return a.getInt(index, minValue);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// Restoring reads the persisted int, or minValue if none is stored; otherwise the declared
		// default is used. Either way it goes through setValue, so a change listener can refuse
		// it.
		int value = restoreValue ? getPersistedInt(minValue) : (Integer) defaultValue;
		setValue(value);
	}
}
