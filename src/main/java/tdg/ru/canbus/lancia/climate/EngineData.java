package tdg.ru.canbus.lancia.climate;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.util.HexConverter;

/**
 * Decodes frame 281. Engine temperature marks its own CanEngineTemperature key; every other field
 * marks CanCommonValue.
 */
public class EngineData extends CanFrameParser {

	private float engineTemperature;
	private int pedalPosition;
	private float load;

	private boolean engineRunning;
	private boolean clutchPressed;
	private boolean acPressed;

	public float getEngineTemperature() {
		return engineTemperature;
	}

	public void setLoad(float load) {
		if (this.load != load) {
			this.load = load;
			markDirty(R.integer.CanCommonValue);
		}
	}

	public void setPedalPosition(int pedalPosition) {
		if (this.pedalPosition != pedalPosition) {
			this.pedalPosition = pedalPosition;
			markDirty(R.integer.CanCommonValue);
		}
	}

	public void setEngineRunning(boolean engineRunning) {
		if (this.engineRunning != engineRunning) {
			this.engineRunning = engineRunning;
			markDirty(R.integer.CanCommonValue);
		}
	}

	@Override
	protected void parseFrame(String[] elements) {
		if (elements[0].equalsIgnoreCase("281")) {
			// Pedal position is byte 7 times 32, e.g. 0x04 gives 128.
			setPedalPosition(32 * HexConverter.parseHex(elements[7]));
			setAcPressed(HexConverter.hasBit(elements[1], 0x40));
			// Byte 4 carries an offset of 40: 0x5A (90) gives 50, and 0x00 gives -40.
			setEngineTemperature(HexConverter.parseHex(elements[4]) - 40);
			// Load is bytes 5 (high) and 6 (low) as one 16-bit value times 0.0022, e.g. 0x01 0x00
			// gives 256 * 0.0022 = 0.5632.
			setLoad((HexConverter.parseHex(elements[5]) * 256f + HexConverter.parseHex(elements[6])) * 0.0022f);
			setClutchPressed(HexConverter.hasBit(elements[2], 0x02));
			setEngineRunning(HexConverter.hasBit(elements[3], 0x40));
		}
	}

	public float getLoad() {
		return load;
	}

	public void setEngineTemperature(float engineTemperature) {
		if (this.engineTemperature != engineTemperature) {
			this.engineTemperature = engineTemperature;
			markDirty(R.integer.CanEngineTemperature);
		}
	}

	public void setClutchPressed(boolean clutchPressed) {
		if (this.clutchPressed != clutchPressed) {
			this.clutchPressed = clutchPressed;
			markDirty(R.integer.CanCommonValue);
		}
	}

	public int getPedalPosition() {
		return pedalPosition;
	}

	public void setAcPressed(boolean acPressed) {
		if (this.acPressed != acPressed) {
			this.acPressed = acPressed;
			markDirty(R.integer.CanCommonValue);
		}
	}

	public boolean getEngineRunning() {
		return engineRunning;
	}

	public boolean getClutchPressed() {
		return clutchPressed;
	}

	public boolean getAcPressed() {
		return acPressed;
	}

}
