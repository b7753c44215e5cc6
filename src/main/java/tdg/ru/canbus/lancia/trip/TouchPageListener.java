/*
 * Tracks a touch on a TouchPage. The down point is saved on the page, and the touch ends on a move
 * of 100 pixels or more on either axis, on an up, or on a cancel. The item under the point becomes
 * the page's touched item. When a touch ends while an item is held, that item receives a cancel
 * event.
 */
package tdg.ru.canbus.lancia.trip;

import android.view.MotionEvent;
import android.view.View;

import tdg.ru.canbus.lancia.common.drawitems.DrawItem;

class TouchPageListener implements View.OnTouchListener {
    final TouchPage page;

    TouchPageListener(TouchPage owner) {
        page = owner;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean doCancel = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                page.touchX = event.getX();
                page.touchY = event.getY();
            // DOWN falls through to MOVE with zero distance from the point just saved, so a down
            // never cancels.
            case MotionEvent.ACTION_MOVE:
                // refuse touch when moved
                float xDiff = Math.abs(page.touchX - event.getX());
                float yDiff = Math.abs(page.touchY - event.getY());

                if (xDiff >= 100
                        || yDiff >= 100) {
                    doCancel = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                doCancel = true;
        }

        // The lookup runs on every event, and its result decides both the held item and whether
        // the event is consumed.
        DrawItem item = page.findItemAt(event);

        if ((event.getAction() == MotionEvent.ACTION_CANCEL || doCancel)
                && page.touchedItem != null) {
            // The incoming event is rewritten as a cancel before it is dispatched; for example, an
            // up over a held item reaches that item as a cancel.
            event.setAction(MotionEvent.ACTION_CANCEL);
            page.touchedItem.dispatchTouch(event);
            page.touchedItem = null;
        }

        // On MOVE the held item is kept; any other event replaces it with the item under the
        // point, or null, even right after a cancel.
        if (event.getAction() != MotionEvent.ACTION_MOVE) {
            page.touchedItem = item;
        }

        return item != null;
    }
}
