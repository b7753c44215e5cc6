package tdg.ru.canbus.lancia.climate;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.util.HexConverter;

/**
 * The odometer marks CanOdometerValue; trip distance and average speed mark CanCommonValue.
 */
public class Odometer extends CanFrameParser {

	private int odometer;
	private float averageSpeed;
	private float tripDistance;

	public float getAverageSpeed() {
		return averageSpeed;
	}

	public void setAverageSpeed(float averageSpeed) {
		if (this.averageSpeed != averageSpeed) {
			this.averageSpeed = averageSpeed;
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
			float tripOdometer;
			float avgSpeed;
			// Bit 0x80 of byte 5 forces the trip distance to 0. Otherwise byte 1 is read as
			// decimal text with the high nibble of byte 2 as the fraction, so a hex letter in byte
			// 1 throws NumberFormatException, which is not caught here.
			if (HexConverter.hasBit(elements[5], 0x80))
				tripOdometer = 0f;
			else
				tripOdometer = Float.parseFloat(String.format("%s.%s", elements[1],
						HexConverter.toHex(HexConverter.parseHex(elements[2]) & 0xf0)));
			setTripDistance(tripOdometer);

			// The same 0x80 flag is cleared before byte 5 joins byte 6 as one hex number, e.g.
			// 0x81 and "2C" give 0x012C = 300.
			avgSpeed = Integer.parseInt(String.format("%02x%s", HexConverter.clearBits(elements[5], 0x80), elements[6]), 16);
			setAverageSpeed(avgSpeed);

			// the odometer is the low 20 bits of bytes 2-4
			setOdometer(HexConverter.parseHex((elements[2] + elements[3] + elements[4])) & 0xFFFFF);
		}
	}

	public float getTripDistance() {
		return tripDistance;
	}

	public void setTripDistance(float tripDistance) {
		if (this.tripDistance != tripDistance) {
			this.tripDistance = tripDistance;
			markDirty(R.integer.CanCommonValue);
		}
	}

	public int getOdometer() {
		return odometer;
	}

}
