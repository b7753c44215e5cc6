/*
 * Keeps one flag, bit 0x80 of byte 3 in frame "286", and marks CanCommonValue when it changes;
 * frames with other ids leave the flag as it was.
 */
package tdg.ru.canbus.lancia.climate;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.util.HexConverter;

public class WarningLamp extends CanFrameParser {

	private boolean warningLamp;

	private void setWarningLamp(boolean warningLamp) {
		if (this.warningLamp != warningLamp) {
			this.warningLamp = warningLamp;
			markDirty(R.integer.CanCommonValue);
		}
	}

	@Override
	protected void parseFrame(String[] elements) {
		if (elements[0].equalsIgnoreCase("286")) {
			setWarningLamp(HexConverter.hasBit(elements[3], 0x80));
		}
	}

	public boolean getWarningLamp() {
		return warningLamp;
	}

}
