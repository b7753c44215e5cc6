/*
 * Click handler for the picker's left button: it lowers the counter by step, setCounter clamps the
 * result at the minimum, and the clamped value is then reported to the listener if one is set.
 */
package tdg.ru.canbus.lancia.common.controls;

import android.view.View;

class DecrementClickListener implements View.OnClickListener {
	final TdgNumberPicker picker;

	DecrementClickListener(TdgNumberPicker picker) {
		this.picker = picker;
	}

	@Override
	public void onClick(View view) {
		picker.setCounter(picker.getCounter() - picker.step);
		if (picker.listener != null) {
			picker.listener.onCounterChanged(picker.getCounter());
		}
	}
}
