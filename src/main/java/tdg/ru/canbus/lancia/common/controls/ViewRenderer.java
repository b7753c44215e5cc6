/*
 * Draws one frame onto the canvas with the given paint; ViewDraw.onDraw calls it after filling the
 * background.
 */
package tdg.ru.canbus.lancia.common.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

public interface ViewRenderer {
	void draw(Context context, Canvas canvas, Paint paint);
}
