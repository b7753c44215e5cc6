package tdg.ru.canbus.lancia.multimedia.control;

import android.content.Context;

/**
 * Takes the volume keys on the units it supports.
 */
public interface KeyDispatcher {
	boolean isSupported();

	void dispatchKey(Context context, int action, int keyCode);
}
