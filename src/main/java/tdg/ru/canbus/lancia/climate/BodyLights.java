package tdg.ru.canbus.lancia.climate;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.util.HexConverter;

/**
 * Decodes frame 180 into eight light flags. Each setter marks CanCommonValue dirty only when its
 * flag changes, so repeated identical frames add no updates.
 */
public class BodyLights extends CanFrameParser {

	private boolean frontLight;
	private boolean rearLight;
	private boolean fogLight;
	private boolean highBeam;
	private boolean interiorLight;
	private boolean parkingLight;
	private boolean mirrorLight;
	private boolean doorLight;

	/**
	 * Every setter below follows this pattern: write the field and mark dirty only on a real
	 * change.
	 */
	private void setFrontLight(boolean frontLight) {
		if (this.frontLight != frontLight) {
			this.frontLight = frontLight;
			markDirty(R.integer.CanCommonValue);
		}
	}

	private void setRearLight(boolean rearLight) {
		if (this.rearLight != rearLight) {
			this.rearLight = rearLight;
			markDirty(R.integer.CanCommonValue);
		}
	}

	private void setFogLight(boolean fogLight) {
		if (this.fogLight != fogLight) {
			this.fogLight = fogLight;
			markDirty(R.integer.CanCommonValue);
		}
	}

	private void setHighBeam(boolean highBeam) {
		if (this.highBeam != highBeam) {
			this.highBeam = highBeam;
			markDirty(R.integer.CanCommonValue);
		}
	}

	private void setInteriorLight(boolean interiorLight) {
		if (this.interiorLight != interiorLight) {
			this.interiorLight = interiorLight;
			markDirty(R.integer.CanCommonValue);
		}
	}

	private void setParkingLight(boolean parkingLight) {
		if (this.parkingLight != parkingLight) {
			this.parkingLight = parkingLight;
			markDirty(R.integer.CanCommonValue);
		}
	}

	private void setMirrorLight(boolean mirrorLight) {
		if (this.mirrorLight != mirrorLight) {
			this.mirrorLight = mirrorLight;
			markDirty(R.integer.CanCommonValue);
		}
	}

	private void setDoorLight(boolean doorLight) {
		if (this.doorLight != doorLight) {
			this.doorLight = doorLight;
			markDirty(R.integer.CanCommonValue);
		}
	}

	@Override
	protected void parseFrame(String[] elements) {
		// Frames with any other id leave every flag as it was.
		if (elements[0].equalsIgnoreCase("180")) {
			setDoorLight(HexConverter.hasBit(elements[1], 0x80));
			// Front light is tested against 0x28, a mask of two bits in byte 2, where the other
			// lights use a single bit.
			setFrontLight(HexConverter.hasBit(elements[2], 0x28));
			setHighBeam(HexConverter.hasBit(elements[2], 0x10));
			setRearLight(HexConverter.hasBit(elements[2], 0x04));
			setParkingLight(HexConverter.hasBit(elements[2], 0x02));
			setInteriorLight(HexConverter.hasBit(elements[3], 0x10));
			setMirrorLight(HexConverter.hasBit(elements[3], 0x20));
			setFogLight(HexConverter.hasBit(elements[3], 0x40));
		}
	}

	public boolean getFrontLight() {
		return frontLight;
	}

	public boolean getRearLight() {
		return rearLight;
	}

	public boolean getFogLight() {
		return fogLight;
	}

	public boolean getHighBeam() {
		return highBeam;
	}

	public boolean getInteriorLight() {
		return interiorLight;
	}

	public boolean getParkingLight() {
		return parkingLight;
	}

	public boolean getMirrorLight() {
		return mirrorLight;
	}

	public boolean getDoorLight() {
		return doorLight;
	}

}
