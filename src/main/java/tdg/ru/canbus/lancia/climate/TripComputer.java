/*
 * Decodes a trip frame into average consumption, average speed, time text and distance, and
 * exposes them through ValueSource. No frame id is checked. Any exception while decoding makes
 * parseFrame call update(), which puts all four values back to 0 and "00:00", and then logs the
 * frame joined with spaces.
 */
package tdg.ru.canbus.lancia.climate;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.FileLogger;
import tdg.ru.canbus.lancia.common.util.HexConverter;
import tdg.ru.canbus.lancia.common.util.JoinUtils;

/**
 * A trip's average speed, distance, average consumption and time, as the trip pages show
 * them.
 */
public class TripComputer extends CanFrameParser implements ValueSource {

	private int averageSpeed;
	private float distance;
	private float averageConsumption;

	private CharSequence timeText;

	@Override
	public void update() {
		setAverageConsumption(0);
		setAverageSpeed(0);
		setTimeText("00:00");
		setDistance(0);
	}

	public void setDistance(float distance) {
		if (this.distance != distance) {
			this.distance = distance;
			markDirty(R.integer.CanCommonValue);
		}
	}

	public void setAverageSpeed(int averageSpeed) {
		if (this.averageSpeed != averageSpeed) {
			this.averageSpeed = averageSpeed;
			markDirty(R.integer.CanCommonValue);
		}
	}

	public void setTimeText(CharSequence timeText) {
		// The null check makes the first call always store and mark, even when the value is
		// "00:00".
		if (this.timeText == null || !this.timeText.equals(timeText)) {
			this.timeText = timeText;
			markDirty(R.integer.CanCommonValue);
		}
	}

	@Override
	protected void parseFrame(String[] elements) {
		try {
			// Byte 1 is read as decimal text, with the first character of byte 2 as the fraction,
			// so "05" and "3A" give 5.3; a hex letter in byte 1 throws and sends control to the
			// catch block.
			float consumption = Float.parseFloat(String.format("%s.%s", elements[1], elements[2].substring(0, 1)));
			setAverageConsumption(consumption);
			int speed = HexConverter.parseHex(elements[3]);
			setAverageSpeed(speed);
			// Bytes 4 and 5 are kept as raw text, so "01" and "25" give "01:25".
			String timeText = String.format("%s:%s", elements[4], elements[5]);
			setTimeText(timeText);
			String distanceBits = String.format("%s%s%s", elements[6], elements[7], elements[8]);
			// Takes the first five hex digits of bytes 6 to 8 and divides by 10, so "00" "12" "30"
			// give 0x123 (291) and then 29.1; fewer than five characters throw.
			float distance = HexConverter.parseHex(distanceBits.substring(0, 5)) / 10f;
			setDistance(distance);
		}
		catch (Exception e) {
			update();
			FileLogger.logDebugException(getClass(), JoinUtils.join(elements, " "), e);
		}

	}

	@Override
	public int getAverageSpeed() {
		return averageSpeed;
	}

	public void setAverageConsumption(float averageConsumption) {
		if (this.averageConsumption != averageConsumption) {
			this.averageConsumption = averageConsumption;
			markDirty(R.integer.CanCommonValue);
		}
	}

	@Override
	public float getDistance() {
		return distance;
	}

	@Override
	public float getAverageConsumption() {
		return averageConsumption;
	}

	@Override
	public CharSequence getTimeText() {
		return timeText;
	}

}
