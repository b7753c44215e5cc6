/*
 * Decodes frame "2A1" into a turbo value from byte 3 and an LPG level from byte 5, each marking
 * CanCommonValue on change.
 */
package tdg.ru.canbus.lancia.climate;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.util.HexConverter;

public class WheelSpeeds extends CanFrameParser {

	/**
	 * Both values stay 0 until a frame with id "2A1" arrives; only lpgLevel has a public setter.
	 */
	private int lpgLevel;
	private int turbo;

	private void setTurbo(int turbo) {
		if (this.turbo != turbo) {
			this.turbo = turbo;
			markDirty(R.integer.CanCommonValue);
		}
	}

	public int getLpgLevel() {
		return lpgLevel;
	}

	public void setLpgLevel(int lpgLevel) {
		if (this.lpgLevel != lpgLevel) {
			this.lpgLevel = lpgLevel;
			markDirty(R.integer.CanCommonValue);
		}
	}

	@Override
	protected void parseFrame(String[] elements) {
		if (elements[0].equalsIgnoreCase("2A1")) {
			// Both values are single raw bytes from frame 2A1.
			setTurbo(HexConverter.parseHex(elements[3]));
			setLpgLevel(HexConverter.parseHex(elements[5]));
		}
	}

	public int getTurbo() {
		return turbo;
	}

}
