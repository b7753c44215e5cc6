/*
 * Keeps one flag, bit 0x01 of data byte 6, and marks CanCommonValue when it changes.
 */
package tdg.ru.canbus.lancia.climate;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.util.HexConverter;

public class HandBrake extends CanFrameParser {

	private boolean engaged;

	public void setEngaged(boolean engaged) {
		if (this.engaged != engaged) {
			this.engaged = engaged;
			markDirty(R.integer.CanCommonValue);
		}
	}

	@Override
	protected void parseFrame(String[] elements) {
		// No id is checked, so every frame passed in is read; a frame with fewer than seven
		// elements throws ArrayIndexOutOfBoundsException.
		setEngaged(HexConverter.hasBit(elements[6], 0x01));
	}

	public boolean getEngaged() {
		return engaged;
	}
}
