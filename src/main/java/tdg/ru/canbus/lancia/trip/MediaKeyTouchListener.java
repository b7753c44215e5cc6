/*
 * Turns a touch-down on the trip page's left or right button into a pair of previous or next media
 * key broadcasts, sent with key_state 0 and then 1. Other items and other touch actions send
 * nothing, and every touch is reported as consumed.
 */
package tdg.ru.canbus.lancia.trip;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import tdg.ru.canbus.lancia.common.drawitems.Renderable;
import tdg.ru.canbus.lancia.common.drawitems.TouchListener;

class MediaKeyTouchListener implements TouchListener {
    final TripPage owner;

    MediaKeyTouchListener(TripPage owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(Renderable renderable, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:

                Intent intent = new Intent("tdg.ru.lanciacanbus.key.media");

                // The left and center items consume the touch without sending a key.
                if (renderable == owner.leftItem || renderable == owner.centerItem) {
                    return true;
                }
                if (renderable == owner.leftButton) {
                    intent.putExtra("key_state", 0);
                    intent.putExtra("key_code", KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                } else if (renderable == owner.rightButton) {
                    intent.putExtra("key_state", 0);
                    intent.putExtra("key_code", KeyEvent.KEYCODE_MEDIA_NEXT);
                } else {
                    return true;
                }

                // key press followed by key release
                owner.context.sendBroadcast(intent);
                // The same Intent is sent twice: key_state goes from 0 to 1 after the first send,
                // and key_code stays unchanged.
                intent.putExtra("key_state", 1);
                owner.context.sendBroadcast(intent);
                break;
        }
        return true;
    }
}
