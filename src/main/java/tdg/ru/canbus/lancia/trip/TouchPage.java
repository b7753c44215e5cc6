package tdg.ru.canbus.lancia.trip;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import tdg.ru.canbus.lancia.common.drawitems.DrawItem;

/**
 * Обрабатывает события прикосновение к отображаемым элементам
 * Handles screen touch
 *
 */
public abstract class TouchPage extends BaseCanPage {

    /**
     * DrawItem touched
     */
    DrawItem touchedItem;


    /**
     * Touch point coordinates.
     */
    float touchX;
    /**
     * Set by TouchPageListener on ACTION_DOWN and compared on each move.
     */
    float touchY;

    /**
     * Subclasses build their content in createContentView; this wraps it with the touch listener.
     */
    @Override
    public View createView(LayoutInflater inflater) {
        View result = createContentView(inflater);
        result.setOnTouchListener(new TouchPageListener(this));
        return result;
    }



    /**
     * Поиск DrawItem пересекающегося с точкой события
     * Find the DrawItem that intersects with a motion event
     *
     * @param event событие
     * @return пересекающийся DrawItem, или null.
     */
    protected abstract DrawItem findItemAt(MotionEvent event);

    public abstract View createContentView(LayoutInflater inflater);

    @Override
    public void setHidden(boolean hidden) {
        // true means the page is left, so a touch still held is ended; dispatchTouch gets null
        // here.
        if (hidden && touchedItem != null) {
            touchedItem.dispatchTouch(null);
        }

        super.setHidden(hidden);
    }
}
