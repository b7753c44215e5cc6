package tdg.ru.canbus.lancia.climate;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.util.HexConverter;

public class WheelSpeeds extends CanFrameParser {

	private int rearSpeed;
	private int frontSpeed;

	private void setFrontSpeed(int frontSpeed) {
		if (this.frontSpeed != frontSpeed) {
			this.frontSpeed = frontSpeed;
			markDirty(R.integer.CanCommonValue);
		}
	}

	public int getRearSpeed() {
		return rearSpeed;
	}

	public void setRearSpeed(int rearSpeed) {
		if (this.rearSpeed != rearSpeed) {
			this.rearSpeed = rearSpeed;
			markDirty(R.integer.CanCommonValue);
		}
	}

	@Override
	protected void parseFrame(String[] elements) {
		if (elements[0].equalsIgnoreCase("2A1")) {
			// Both speeds are single raw bytes from frame 2A1.
			setFrontSpeed(HexConverter.parseHex(elements[3]));
			setRearSpeed(HexConverter.parseHex(elements[5]));
		}
	}

	public int getFrontSpeed() {
		return frontSpeed;
	}

}
