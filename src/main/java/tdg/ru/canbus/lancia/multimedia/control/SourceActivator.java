package tdg.ru.canbus.lancia.multimedia.control;

import android.content.Context;

/**
 * Takes the system (source switch) keys on the units it supports.
 */
public interface SourceActivator {
	boolean activate(Context context);

	boolean handleSystemKey(Context context, int keyCode);
}
