/*
 * Callback that receives the picker counter after an arrow button changes it.
 */
package tdg.ru.canbus.lancia.common.controls;

public interface CounterListener {
	void onCounterChanged(int counter);
}
