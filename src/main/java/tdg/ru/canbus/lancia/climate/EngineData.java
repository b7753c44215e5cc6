/*
 * Decodes frame "281" into RPM, engine temperature, fuel flow and three flags: LPG mode, cruise
 * control and A/C. Each setter marks a key only when its value changes. Engine temperature marks
 * CanEngineTemperature, and the other values share CanCommonValue.
 */
package tdg.ru.canbus.lancia.climate;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.util.HexConverter;

public class EngineData extends CanFrameParser {

	/**
	 * The decoded values are zero or false until the first matching frame arrives.
	 */
	private float engineTemperature;
	private int rpm;
	private float fuelFlow;

	private boolean acOn;
	private boolean cruiseControl;
	private boolean lpgMode;

	public float getEngineTemperature() {
		return engineTemperature;
	}

	public void setFuelFlow(float fuelFlow) {
		if (this.fuelFlow != fuelFlow) {
			this.fuelFlow = fuelFlow;
			markDirty(R.integer.CanCommonValue);
		}
	}

	public void setRpm(int rpm) {
		if (this.rpm != rpm) {
			this.rpm = rpm;
			markDirty(R.integer.CanCommonValue);
		}
	}

	public void setAcOn(boolean acOn) {
		if (this.acOn != acOn) {
			this.acOn = acOn;
			markDirty(R.integer.CanCommonValue);
		}
	}

	@Override
	protected void parseFrame(String[] elements) {
		if (elements[0].equalsIgnoreCase("281")) {
			// RPM is byte 7 times 32, e.g. 0x04 gives 128.
			setRpm(32 * HexConverter.parseHex(elements[7]));
			setLpgMode(HexConverter.hasBit(elements[1], 0x40));
			// Raw byte 4 minus 40, so 0x5A (90) gives 50 and 0x00 gives -40.
			setEngineTemperature(HexConverter.parseHex(elements[4]) - 40);
			// Fuel flow is bytes 5 (high) and 6 (low) as one 16-bit value times 0.0022, e.g. 0x01 0x00
			// gives 256 * 0.0022 = 0.5632.
			setFuelFlow((HexConverter.parseHex(elements[5]) * 256f + HexConverter.parseHex(elements[6])) * 0.0022f);
			setCruiseControl(HexConverter.hasBit(elements[2], 0x02));
			setAcOn(HexConverter.hasBit(elements[3], 0x40));
		}
	}

	public float getFuelFlow() {
		return fuelFlow;
	}

	/**
	 * This is the only setter here that marks CanEngineTemperature instead of CanCommonValue.
	 */
	public void setEngineTemperature(float engineTemperature) {
		if (this.engineTemperature != engineTemperature) {
			this.engineTemperature = engineTemperature;
			markDirty(R.integer.CanEngineTemperature);
		}
	}

	public void setCruiseControl(boolean cruiseControl) {
		if (this.cruiseControl != cruiseControl) {
			this.cruiseControl = cruiseControl;
			markDirty(R.integer.CanCommonValue);
		}
	}

	public int getRpm() {
		return rpm;
	}

	public void setLpgMode(boolean lpgMode) {
		if (this.lpgMode != lpgMode) {
			this.lpgMode = lpgMode;
			markDirty(R.integer.CanCommonValue);
		}
	}

	public boolean getAcOn() {
		return acOn;
	}

	public boolean getCruiseControl() {
		return cruiseControl;
	}

	public boolean getLpgMode() {
		return lpgMode;
	}

}
