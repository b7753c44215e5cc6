/*
 * Decodes byte 2 of frame "563" into a light level and marks CanCommonValue when it changes;
 * frames with other ids leave it untouched.
 */
package tdg.ru.canbus.lancia.climate;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.util.HexConverter;

public class LightSensor extends CanFrameParser {

	private int lightLevel;

	public void setLightLevel(int lightLevel) {
		if (this.lightLevel != lightLevel) {
			this.lightLevel = lightLevel;
			markDirty(R.integer.CanCommonValue);
		}
	}

	@Override
	protected void parseFrame(String[] elements) {
		if (elements[0].equalsIgnoreCase("563")) {
			setLightLevel(HexConverter.parseHex(elements[2]));
		}
	}

}
