package tdg.ru.canbus.lancia.climate;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.FileLogger;
import tdg.ru.canbus.lancia.common.util.HexConverter;
import tdg.ru.canbus.lancia.common.util.JoinUtils;

/**
 * As a ValueSource, getIntValue is average consumption, getMinValue is fuel consumption,
 * getMaxValue is distance, and getLabel is the time text.
 */
public class TripComputer extends CanFrameParser implements ValueSource {

	private int averageConsumption;
	private float fuelConsumption;
	private float distanceKm;

	private CharSequence timeText;

	/**
	 * Zeroes all values and sets the time to "00:00". parseFrame falls back to this on any parse
	 * error.
	 */
	@Override
	public void update() {
		setDistanceKm(0);
		setAverageConsumption(0);
		setTimeText("00:00");
		setFuelConsumption(0);
	}

	public void setFuelConsumption(float fuelConsumption) {
		if (this.fuelConsumption != fuelConsumption) {
			this.fuelConsumption = fuelConsumption;
			markDirty(R.integer.CanCommonValue);
		}
	}

	public void setAverageConsumption(int averageConsumption) {
		if (this.averageConsumption != averageConsumption) {
			this.averageConsumption = averageConsumption;
			markDirty(R.integer.CanCommonValue);
		}
	}

	public void setTimeText(CharSequence timeText) {
		// A null current value counts as a change, so the first call always stores the text and
		// marks dirty.
		if (this.timeText == null || !this.timeText.equals(timeText)) {
			this.timeText = timeText;
			markDirty(R.integer.CanCommonValue);
		}
	}

	@Override
	protected void parseFrame(String[] elements) {
		try {
			// Byte 1 is the decimal whole part and the first character of byte 2 is one decimal
			// place, e.g. "12" and "50" give 12.5.
			float distanceKm = Float.parseFloat(String.format("%s.%s", elements[1], elements[2].substring(0, 1)));
			setDistanceKm(distanceKm);
			int consumption = HexConverter.parseHex(elements[3]);
			setAverageConsumption(consumption);
			// Bytes 4 and 5 are joined as text, e.g. "08" and "30" give "08:30".
			String timeText = String.format("%s:%s", elements[4], elements[5]);
			setTimeText(timeText);
			String fuelConsumptionBits = String.format("%s%s%s", elements[6], elements[7], elements[8]);
			// The first five hex digits of bytes 6-8 count tenths; the last digit is dropped. E.g.
			// "01","2C","0F" keep "012C0" = 4800, which gives 480.0.
			float fuelConsumption = HexConverter.parseHex(fuelConsumptionBits.substring(0, 5)) / 10f;
			setFuelConsumption(fuelConsumption);
		}
		catch (Exception e) {
			// Any failure, including a short array or non-numeric text, resets every value before
			// the raw frame is logged.
			update();
			FileLogger.logDebugException(getClass(), JoinUtils.join(elements, " "), e);
		}

	}

	@Override
	public int getIntValue() {
		return averageConsumption;
	}

	public void setDistanceKm(float distanceKm) {
		if (this.distanceKm != distanceKm) {
			this.distanceKm = distanceKm;
			markDirty(R.integer.CanCommonValue);
		}
	}

	@Override
	public float getMinValue() {
		return fuelConsumption;
	}

	@Override
	public float getMaxValue() {
		return distanceKm;
	}

	@Override
	public CharSequence getLabel() {
		return timeText;
	}

}
