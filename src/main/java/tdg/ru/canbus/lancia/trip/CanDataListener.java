/*
 * Callback that receives each parsed CAN frame together with its id.
 */
package tdg.ru.canbus.lancia.trip;

import tdg.ru.canbus.lancia.climate.CanFrameParser;

public interface CanDataListener {
	void onCanData(int canId, CanFrameParser parser);
}
