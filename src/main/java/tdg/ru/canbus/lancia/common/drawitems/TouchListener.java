/*
 * Called by DrawItem's handleTouch and dispatchTouch, both of which ignore the returned value.
 */
package tdg.ru.canbus.lancia.common.drawitems;

import android.view.MotionEvent;

public interface TouchListener
{

	public abstract boolean onTouch(Renderable renderable, MotionEvent motionEvent);
}
