/*
 * Replaces the page's context with a wrapper whose sendBroadcast records each intent as "action
 * key_code/key_state", then feeds four touches to the listener: left button down, left button up,
 * center item down, right button down. A missing extra would show as -1. The record must match
 * four broadcasts exactly, in order: previous with states 0 and 1, then next with states 0 and 1.
 * These are the values of KeyEvent.ACTION_DOWN and ACTION_UP.
 */
package tdg.ru.canbus.lancia.trip;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import tdg.ru.canbus.lancia.common.drawitems.ImageDrawItem;
import tdg.ru.canbus.lancia.common.drawitems.TextDrawItem;

import static org.junit.Assert.assertEquals;

/** The trip page's previous/next buttons (behind the edition gate, so the listener is driven directly). */
@RunWith(RobolectricTestRunner.class)
public class MediaKeyTouchListenerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void buttonsSendPressAndReleaseOfTheirMediaKey() {
        // Only the four items the listener touches are set on the page, and no view or activity is
        // built.
        TripPage page = new TripPage();
        page.leftButton = new ImageDrawItem(app);
        page.rightButton = new ImageDrawItem(app);
        page.leftItem = new TextDrawItem(app);
        page.centerItem = new TextDrawItem(app);
        // keeps a copy of each intent as it is sent (the listener reuses one Intent object)
        final List<String> sent = new ArrayList<>();
        page.context = new ContextWrapper(app) {
            @Override
            public void sendBroadcast(Intent intent) {
                // The string is built inside sendBroadcast, so a later change to the reused Intent
                // cannot change entries already recorded.
                sent.add(intent.getAction() + " " + intent.getIntExtra("key_code", -1) + "/" + intent.getIntExtra("key_state", -1));
            }
        };
        MediaKeyTouchListener listener = new MediaKeyTouchListener(page);

        // The obtain arguments are down time, event time, action, x, y and meta state; only the
        // action and the target item matter here.
        listener.onTouch(page.leftButton, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        listener.onTouch(page.leftButton, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        listener.onTouch(page.centerItem, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        listener.onTouch(page.rightButton, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));

        String key = "tdg.ru.lanciacanbus.key.media ";
        int prev = KeyEvent.KEYCODE_MEDIA_PREVIOUS, next = KeyEvent.KEYCODE_MEDIA_NEXT;
        // The center touch is in the middle of the sequence, but no broadcast from it may appear
        // among the four expected entries.
        assertEquals("[" + key + prev + "/0, " + key + prev + "/1, " + key + next + "/0, " + key + next + "/1]", sent.toString());
    }
}
