/*
 * Decodes frame "28B" into a signed gear number, with negative meaning reverse and 0 meaning
 * neutral, plus sport-mode and neutral-switch flags taken from byte 2. getGearPosition turns the
 * sign of the gear into a position key. Each setter marks CanCommonValue only when its value
 * changes.
 */
package tdg.ru.canbus.lancia.climate;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.util.HexConverter;

public class GearSelector extends CanFrameParser {

	private boolean neutralSwitch;
	private int gear;
	private boolean sportMode;

	/**
	 * Only the sign of gear matters here, so every forward gear maps to the same forward key.
	 */
	public int getGearPosition() {
		if (getGear() < 0)
			return R.integer.CanStateGearBoxPositionReverse;
		if (getGear() > 0)
			return R.integer.CanStateGearBoxPositionForward;
		return R.integer.CanStateGearBoxPositionNeutral;
	}

	public void setGear(int gear) {
		if (this.gear != gear) {
			this.gear = gear;
			markDirty(R.integer.CanCommonValue);
		}
	}

	public void setNeutralSwitch(boolean neutralSwitch) {
		if (this.neutralSwitch != neutralSwitch) {
			this.neutralSwitch = neutralSwitch;
			markDirty(R.integer.CanCommonValue);
		}
	}

	@Override
	protected void parseFrame(String[] elements) {
		// For a forward gear, | 0xF1 followed by ^ 0xF1 clears every bit except bits 1 to 3, and
		// /2 shifts them down. So 0x06 gives 3, while 0x10 gives 0, which getGearPosition reports
		// as neutral.
		if (elements[0].equalsIgnoreCase("28B")) {
			// 0x1E pattern means neutral, 0x1C reverse, otherwise bits 1-3 hold the forward gear
			int gearBits = HexConverter.parseHex(elements[3]);
			// The neutral test must come first, because any byte with all 0x1E bits set also has
			// all 0x1C bits set; swapping the two tests would report neutral as reverse.
			if ((gearBits & 0x1E) == 0x1E)
				setGear(0);
			else if ((gearBits & 0x1C) == 0x1C)
				setGear(-1);
			else
				setGear(((gearBits | 0xF1) ^ 0xF1) / 2);

			setSportMode((HexConverter.parseHex(elements[2]) & 0x10) != 0);
			setNeutralSwitch((HexConverter.parseHex(elements[2]) & 0x80) != 0);
		}
	}

	public int getGear() {
		return gear;
	}

	public void setSportMode(boolean sportMode) {
		if (this.sportMode != sportMode) {
			this.sportMode = sportMode;
			markDirty(R.integer.CanCommonValue);
		}
	}

	public boolean getNeutralSwitch() {
		return neutralSwitch;
	}

	public boolean getSportMode() {
		return sportMode;
	}

}
