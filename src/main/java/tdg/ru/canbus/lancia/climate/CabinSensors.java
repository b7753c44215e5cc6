/*
 * Decodes frame "3E0" into outside temperature and pressure, marking CanCommonValue when either
 * changes.
 */
package tdg.ru.canbus.lancia.climate;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.util.HexConverter;

public class CabinSensors extends CanFrameParser {

	private float outsideTemp;
	private float pressure;

	public float getOutsideTemp() {
		return outsideTemp;
	}

	public void setOutsideTemp(float outsideTemp) {
		if (this.outsideTemp != outsideTemp) {
			this.outsideTemp = outsideTemp;
			markDirty(R.integer.CanCommonValue);
		}
	}

	@Override
	protected void parseFrame(String[] elements) {
		if (elements[0].equalsIgnoreCase("3E0")) {
			// The raw byte minus 80 is halved in float, so 0x78 (120) gives 20.0 and 0x00 gives
			// -40.0.
			setOutsideTemp((HexConverter.parseHex(elements[1]) - 80) / 2f);
			// The raw byte is divided by 6.25, so 0x64 (100) gives 16.0.
			setPressure(HexConverter.parseHex(elements[2]) / 6.25f);
		}
	}

	public void setPressure(float pressure) {
		if (this.pressure != pressure) {
			this.pressure = pressure;
			markDirty(R.integer.CanCommonValue);
		}
	}

}
