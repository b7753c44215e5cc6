package tdg.ru.canbus.lancia.climate;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.util.HexConverter;

/**
 * The odometer marks CanOdometerValue; instant consumption and fuel range mark CanCommonValue.
 */
public class Odometer extends CanFrameParser {

	private int odometer;
	private float fuelRange;
	private float instantConsumption;

	public float getFuelRange() {
		return fuelRange;
	}

	public void setFuelRange(float fuelRange) {
		if (this.fuelRange != fuelRange) {
			this.fuelRange = fuelRange;
			markDirty(R.integer.CanCommonValue);
		}
	}

	public void setOdometer(int odometer) {
		if (this.odometer != odometer) {
			this.odometer = odometer;
			markDirty(R.integer.CanOdometerValue);
		}
	}

	@Override
	protected void parseFrame(String[] elements) {
		if (elements[0].equalsIgnoreCase("603")) {
			float consumption;
			float range;
			// Bit 0x80 of byte 5 forces the instant consumption to 0. Otherwise byte 1 is read as
			// decimal text with the high nibble of byte 2 as the fraction, so a hex letter in byte
			// 1 throws NumberFormatException, which is not caught here.
			if (HexConverter.hasBit(elements[5], 0x80))
				consumption = 0f;
			else
				consumption = Float.parseFloat(String.format("%s.%s", elements[1],
						HexConverter.toHex(HexConverter.parseHex(elements[2]) & 0xf0)));
			setInstantConsumption(consumption);

			// The same 0x80 flag is cleared before byte 5 joins byte 6 as one hex number, e.g.
			// 0x81 and "2C" give 0x012C = 300.
			range = Integer.parseInt(String.format("%02x%s", HexConverter.clearBits(elements[5], 0x80), elements[6]), 16);
			setFuelRange(range);

			// the odometer is the low 20 bits of bytes 2-4
			setOdometer(HexConverter.parseHex((elements[2] + elements[3] + elements[4])) & 0xFFFFF);
		}
	}

	public float getInstantConsumption() {
		return instantConsumption;
	}

	public void setInstantConsumption(float instantConsumption) {
		if (this.instantConsumption != instantConsumption) {
			this.instantConsumption = instantConsumption;
			markDirty(R.integer.CanCommonValue);
		}
	}

	public int getOdometer() {
		return odometer;
	}

}
