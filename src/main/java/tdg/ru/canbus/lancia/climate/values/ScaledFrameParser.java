/*
 * Reads one value from a CAN frame: token 1 as hex, minus 127, stored through setValue so only a
 * real change marks R.integer.CanCommonValue.
 */
package tdg.ru.canbus.lancia.climate.values;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.climate.CanFrameParser;
import tdg.ru.canbus.lancia.common.util.HexConverter;

public class ScaledFrameParser extends CanFrameParser {
    private float value;

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        if(this.value != value) {
            this.value = value;
            markDirty(R.integer.CanCommonValue);
        }
    }

    @Override
    protected void parseFrame(String[] frame) {
        if(frame.length <= 0) return;
        // Token A0 (160) gives 33; 7F gives 0.
        setValue(HexConverter.parseHex(frame[1]) - 127);
    }
}
