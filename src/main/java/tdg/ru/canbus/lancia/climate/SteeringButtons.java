/*
 * Picks the steering button a frame holds by testing each ButtonCode's masks against data bytes 1
 * and 2.
 */
package tdg.ru.canbus.lancia.climate;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.util.HexConverter;

public class SteeringButtons extends CanFrameParser {

	private ButtonCode button;

	public ButtonCode getButton() {
		return button;
	}

	@Override
	protected void parseFrame(String[] elements) {
		// the first button whose bit is set in byte 1 or byte 2 wins
		button = ButtonCode.UNKNOWN;
		// values() runs in declaration order, so when several bits are set the earlier code wins:
		// byte 1 = 0x18 gives BUTTON_DOWN, not BUTTON_UP.
		for (ButtonCode buttonCode : ButtonCode.values()) {

			if (HexConverter.hasBit(elements[1], buttonCode.pattern1)) {
				button = buttonCode;
				break;
			}

			if (HexConverter.hasBit(elements[2], buttonCode.pattern2)) {
				button = buttonCode;
				break;
			}
		}

		// Marks on every frame, even when the button is unchanged, and no frame id is checked.
		markDirty(R.integer.CanCommonValue);
	}

}
