/*
 * Decodes byte 3 of frame "39A" into a driver belt flag (0x01) and a passenger belt flag (0x04).
 * On change, each flag marks its own key, CanDriverSeatBelt or CanPassengerSeatBelt.
 */
package tdg.ru.canbus.lancia.climate;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.util.HexConverter;

public class SeatBelts extends CanFrameParser {

	private boolean driverBelt;
	private boolean passengerBelt;

	/**
	 * Takes a boxed Boolean that is unboxed for the comparison, so a null argument throws
	 * NullPointerException; parseFrame always passes a non-null value.
	 */
	public void setDriverBelt(Boolean driverBelt) {
		if (this.driverBelt != driverBelt) {
			this.driverBelt = driverBelt;
			markDirty(R.integer.CanDriverSeatBelt);
		}
	}

	@Override
	protected void parseFrame(String[] elements) {
		if (elements[0].equalsIgnoreCase("39A")) {
			setDriverBelt((HexConverter.parseHex(elements[3]) & 0x01) != 0);
			setPassengerBelt((HexConverter.parseHex(elements[3]) & 0x04) != 0);
		}
	}

	public boolean getDriverBelt() {
		return driverBelt;
	}

	public void setPassengerBelt(Boolean passengerBelt) {
		if (this.passengerBelt != passengerBelt) {
			this.passengerBelt = passengerBelt;
			markDirty(R.integer.CanPassengerSeatBelt);
		}
	}

	public boolean getPassengerBelt() {
		return passengerBelt;
	}

	/**
	 * True if either belt flag is set: a set flag is a belt not fastened.
	 */
	public boolean isAnyBeltUnfastened() {
		return getPassengerBelt() || getDriverBelt();
	}

}
