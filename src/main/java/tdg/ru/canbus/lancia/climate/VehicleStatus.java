/*
 * Every frame first calls the inherited reset(). A frame with id "380" then sets the parking brake
 * from byte 1 and the five doors from byte 2, the key and ignition from byte 3, battery voltage
 * from byte 4 and fuel level from byte 6. Each setter stores and marks only on change.
 * isAnyDoorOpen folds the five door flags into one answer.
 */
package tdg.ru.canbus.lancia.climate;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.util.HexConverter;

/**
 * Decodes frame 380. Each door, the parking brake and the fuel level mark their own key. Key,
 * ignition and battery voltage mark CanCommonValue.
 */
public class VehicleStatus extends CanFrameParser {

	private boolean leftFrontDoor;
	private boolean rightFrontDoor;
	private boolean backDoor;

	private float batteryVoltage;
	private int fuelLevel;
	/**
	 * Starts at key off, so getIgnitionState reports key off until a frame with id "380" arrives.
	 */
	private int ignitionState = R.integer.CanStatePositionIgnitionKeyOff;
	private boolean leftBackDoor;
	private boolean parkingBrake;
	private boolean keyInserted;
	private boolean rightBackDoor;

	public float getBatteryVoltage() {
		return batteryVoltage;
	}

	public void setBatteryVoltage(float batteryVoltage) {
		if (this.batteryVoltage != batteryVoltage) {
			this.batteryVoltage = batteryVoltage;
			markDirty(R.integer.CanCommonValue);
		}
	}

	public void setFuelLevel(int fuelLevel) {
		if (this.fuelLevel != fuelLevel) {
			this.fuelLevel = fuelLevel;
			markDirty(R.integer.CanFuelLevel);
		}
	}

	public void setKeyInserted(boolean keyInserted) {
		if (this.keyInserted != keyInserted) {
			this.keyInserted = keyInserted;
			markDirty(R.integer.CanCommonValue);
		}
	}

	@Override
	protected void parseFrame(String[] elements) {
		// Called before the id check, so it runs for frames of every id, not only "380".
		reset();

		if (elements[0].equalsIgnoreCase("380")) {
			setParkingBrake(HexConverter.hasBit(elements[1], 0x20));
			setLeftFrontDoor(HexConverter.hasBit(elements[2], 0x04));
			setRightFrontDoor(HexConverter.hasBit(elements[2], 0x08));
			setLeftBackDoor(HexConverter.hasBit(elements[2], 0x10));
			setRightBackDoor(HexConverter.hasBit(elements[2], 0x20));
			setBackDoor(HexConverter.hasBit(elements[2], 0x40));
			// Inverted: a set 0x08 bit means no key. For example, byte 3 = 0x48 gives keyInserted
			// false; because 0x10 is clear and 0x48 & 0xC0 is 0x40, the ignition becomes
			// CanStatePositionIgnitionKeyMar.
			setKeyInserted(!HexConverter.hasBit(elements[3], 0x08));
			// The first test that passes decides. 0x10 (key off) takes precedence over the other
			// bits; 0x40 alone is key on, 0x80 with or without 0x40 is start. A byte that passes
			// none of the tests yields CanUnknownValue.
			setIgnitionState(
					HexConverter.hasBit(elements[3], 0x10) ? R.integer.CanStatePositionIgnitionKeyOff :
							(HexConverter.parseHex(elements[3]) & 0xC0) == 0x40 ? R.integer.CanStatePositionIgnitionKeyMar :
									HexConverter.hasBit(elements[3], 0xC0) ? R.integer.CanStatePositionIgnitionKeyStart
											: R.integer.CanUnknownValue
			);
			// Battery voltage is byte 4 times 0.16, e.g. 0x64 (100) gives 16.0 and 0xFF gives 40.8.
			setBatteryVoltage(HexConverter.parseHex(elements[4]) * 0.16f);
			// The raw byte 6 is stored without scaling and marks CanFuelLevel.
			setFuelLevel(HexConverter.parseHex(elements[6]));
		}

	}

	public int getFuelLevel() {
		return fuelLevel;
	}

	public void setIgnitionState(int ignitionState) {
		if (this.ignitionState != ignitionState) {
			this.ignitionState = ignitionState;
			markDirty(R.integer.CanCommonValue);
		}
	}

	public void setBackDoor(boolean backDoor) {
		if (this.backDoor != backDoor) {
			this.backDoor = backDoor;
			markDirty(R.integer.CanBackDoor);
		}
	}

	public int getIgnitionState() {
		return ignitionState;
	}

	public void setLeftBackDoor(boolean leftBackDoor) {
		if (this.leftBackDoor != leftBackDoor) {
			this.leftBackDoor = leftBackDoor;
			markDirty(R.integer.CanLeftBackDoor);
		}
	}

	public void setLeftFrontDoor(boolean leftFrontDoor) {
		if (this.leftFrontDoor != leftFrontDoor) {
			this.leftFrontDoor = leftFrontDoor;
			markDirty(R.integer.CanLeftFrontDoor);
		}
	}

	/**
	 * True if any of the five door flags is set; the parking brake is not counted.
	 */
	public boolean isAnyDoorOpen() {
		return getLeftBackDoor() || getLeftFrontDoor() || getRightBackDoor()
				|| getRightFrontDoor() || getBackDoor();
	}

	public void setRightBackDoor(boolean rightBackDoor) {
		if (this.rightBackDoor != rightBackDoor) {
			this.rightBackDoor = rightBackDoor;
			markDirty(R.integer.CanRightBackDoor);
		}
	}

	public boolean getKeyInserted() {
		return keyInserted;
	}

	public void setRightFrontDoor(boolean rightFrontDoor) {
		if (this.rightFrontDoor != rightFrontDoor) {
			this.rightFrontDoor = rightFrontDoor;
			markDirty(R.integer.CanRightFrontDoor);
		}
	}

	public boolean getBackDoor() {
		return backDoor;
	}

	public void setParkingBrake(boolean parkingBrake) {
		if (this.parkingBrake != parkingBrake) {
			this.parkingBrake = parkingBrake;
			markDirty(R.integer.CanParkingBrake);
		}
	}

	public boolean getLeftBackDoor() {
		return leftBackDoor;
	}

	public boolean getLeftFrontDoor() {
		return leftFrontDoor;
	}

	public boolean getRightBackDoor() {
		return rightBackDoor;
	}

	public boolean getRightFrontDoor() {
		return rightFrontDoor;
	}

	public boolean getParkingBrake() {
		return parkingBrake;
	}

}
