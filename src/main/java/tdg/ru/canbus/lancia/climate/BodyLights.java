/*
 * Decodes the frame with id "180" into eight on/off flags, read through HexConverter.hasBit masks
 * on data bytes 1 to 3. parseFrame gets the frame as text elements with the id first and passes
 * each decoded flag to a private setter. A setter stores the flag and calls
 * markDirty(R.integer.CanCommonValue) only when the flag differs from the stored one, so a repeat
 * of the same frame marks nothing. The getters return the last stored flags, all false until a
 * matching frame arrives.
 */
package tdg.ru.canbus.lancia.climate;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.util.HexConverter;

public class BodyLights extends CanFrameParser {

	private boolean frontLight;
	private boolean frontFogLight;
	private boolean leftTurnSignal;
	private boolean highBeam;
	private boolean heatedMirrors;
	private boolean rearFogLight;
	private boolean rightTurnSignal;
	private boolean brakeLight;

	/**
	 * Every setter here follows this pattern of compare, store, then mark CanCommonValue, so a
	 * mark follows a change rather than every frame.
	 */
	private void setFrontLight(boolean frontLight) {
		if (this.frontLight != frontLight) {
			this.frontLight = frontLight;
			markDirty(R.integer.CanCommonValue);
		}
	}

	private void setFrontFogLight(boolean frontFogLight) {
		if (this.frontFogLight != frontFogLight) {
			this.frontFogLight = frontFogLight;
			markDirty(R.integer.CanCommonValue);
		}
	}

	private void setLeftTurnSignal(boolean leftTurnSignal) {
		if (this.leftTurnSignal != leftTurnSignal) {
			this.leftTurnSignal = leftTurnSignal;
			markDirty(R.integer.CanCommonValue);
		}
	}

	private void setHighBeam(boolean highBeam) {
		if (this.highBeam != highBeam) {
			this.highBeam = highBeam;
			markDirty(R.integer.CanCommonValue);
		}
	}

	private void setHeatedMirrors(boolean heatedMirrors) {
		if (this.heatedMirrors != heatedMirrors) {
			this.heatedMirrors = heatedMirrors;
			markDirty(R.integer.CanCommonValue);
		}
	}

	private void setRearFogLight(boolean rearFogLight) {
		if (this.rearFogLight != rearFogLight) {
			this.rearFogLight = rearFogLight;
			markDirty(R.integer.CanCommonValue);
		}
	}

	private void setRightTurnSignal(boolean rightTurnSignal) {
		if (this.rightTurnSignal != rightTurnSignal) {
			this.rightTurnSignal = rightTurnSignal;
			markDirty(R.integer.CanCommonValue);
		}
	}

	private void setBrakeLight(boolean brakeLight) {
		if (this.brakeLight != brakeLight) {
			this.brakeLight = brakeLight;
			markDirty(R.integer.CanCommonValue);
		}
	}

	@Override
	protected void parseFrame(String[] elements) {
		// Frames with any other id leave every flag at its last value.
		if (elements[0].equalsIgnoreCase("180")) {
			// Element 0 holds the id, so data bytes start at element 1; the brake light is bit
			// 0x80 of byte 1.
			setBrakeLight(HexConverter.hasBit(elements[1], 0x80));
			// Mask 0x28 covers two bits; HexConverter.hasBit decides whether one or both must be
			// set for the front light to count as on.
			setFrontLight(HexConverter.hasBit(elements[2], 0x28));
			setHighBeam(HexConverter.hasBit(elements[2], 0x10));
			setFrontFogLight(HexConverter.hasBit(elements[2], 0x04));
			setRearFogLight(HexConverter.hasBit(elements[2], 0x02));
			setHeatedMirrors(HexConverter.hasBit(elements[3], 0x10));
			setRightTurnSignal(HexConverter.hasBit(elements[3], 0x20));
			setLeftTurnSignal(HexConverter.hasBit(elements[3], 0x40));
		}
	}

	public boolean getFrontLight() {
		return frontLight;
	}

	public boolean getFrontFogLight() {
		return frontFogLight;
	}

	public boolean getLeftTurnSignal() {
		return leftTurnSignal;
	}

	public boolean getHighBeam() {
		return highBeam;
	}

	public boolean getHeatedMirrors() {
		return heatedMirrors;
	}

	public boolean getRearFogLight() {
		return rearFogLight;
	}

	public boolean getRightTurnSignal() {
		return rightTurnSignal;
	}

	public boolean getBrakeLight() {
		return brakeLight;
	}

}
