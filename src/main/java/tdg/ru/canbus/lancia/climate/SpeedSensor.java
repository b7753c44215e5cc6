/*
 * Decodes bytes 1 (high) and 2 (low) of frame "2A0" into a speed and marks CanCommonValue on
 * change.
 */
package tdg.ru.canbus.lancia.climate;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.util.HexConverter;

public class SpeedSensor extends CanFrameParser {

	private int speed;

	private void setSpeed(int speed) {
		if (this.speed != speed) {
			this.speed = speed;
			markDirty(R.integer.CanCommonValue);
		}
	}

	public int getSpeed() {
		return speed;
	}

	@Override
	protected void parseFrame(String[] elements) {
		if (elements[0].equalsIgnoreCase("2A0")) {
			// The 16-bit value is divided by 15 and truncated by the int cast, so 0x05 0xDC (1500)
			// gives 100 and 0x00 0x0E (14) gives 0.
			setSpeed((int) ((HexConverter.parseHex(elements[1]) * 256 + HexConverter
					.parseHex(elements[2])) / 15f));
		}
	}

}
