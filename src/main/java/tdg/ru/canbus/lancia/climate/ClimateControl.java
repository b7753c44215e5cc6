/*
 * Decodes frame "3D8", where byte 1 is the mode and byte 5 is a sensor value that parseFrame
 * copies into one of three zone settings picked by the mode. A mode of 0 or 0xC0 puts all three
 * zones back to 15. The zone getters cap their reads at 15.
 */
package tdg.ru.canbus.lancia.climate;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.util.HexConverter;

public class ClimateControl extends CanFrameParser {

	private int sensorValue;
	private int zone3Setting = 15;
	private int zone2Setting = 15;
	/**
	 * Starts at 0xC0, the value isModeEnabled treats as off, so the mode counts as disabled until
	 * a frame arrives.
	 */
	private int mode = 0xC0;
	private int zone1Setting = 15;

	/**
	 * Capped at 15, so a stored 0x20 reads as 15.
	 */
	public int getZone3Setting() {
		return Math.min(15, zone3Setting);
	}

	public void setSensorValue(int sensorValue) {
		if (this.sensorValue != sensorValue) {
			this.sensorValue = sensorValue;
			markDirty(R.integer.CanCommonValue);
		}
	}

	@Override
	protected void parseFrame(String[] elements) {
		if (elements[0].equalsIgnoreCase("3D8")) {
			setMode(HexConverter.parseHex(elements[1]));
			setSensorValue(HexConverter.parseHex(elements[5]));

			// the mode byte selects which zone the sensor value belongs to
			if (getMode() != 0 && isModeEnabled()) {
				// Only modes 1 to 3 write a zone, so mode 2 with byte 5 = 0x0A sets zone2Setting
				// to 10; any other enabled mode leaves all three zones as they were.
				if (getMode() == 1)
					zone1Setting = getSensorValue();
				else if (getMode() == 2)
					zone2Setting = getSensorValue();
				else if (getMode() == 3)
					zone3Setting = getSensorValue();
			} else {
				zone2Setting = 15;
				zone3Setting = 15;
				zone1Setting = 15;
			}

		}
	}

	public int getSensorValue() {
		return sensorValue;
	}

	public void setMode(int mode) {
		if (this.mode != mode) {
			this.mode = mode;
			markDirty(R.integer.CanCommonValue);
		}
	}

	public int getZone2Setting() {
		return Math.min(15, zone2Setting);
	}

	public int getMode() {
		return mode;
	}

	public int getZone1Setting() {
		return Math.min(15, zone1Setting);
	}

	public boolean isModeEnabled() {
		return getMode() != 0xC0;
	}
}
