package tdg.ru.canbus.lancia.multimedia.control;

import android.content.Context;

import tdg.ru.canbus.lancia.common.Destroyable;

/**
 * A media player that takes the media keys while it is the active one.
 */
public interface KeyHandler extends Destroyable {
	boolean isActive(Context context);

	boolean handleKey(Context context, int action, int keyCode);
}
