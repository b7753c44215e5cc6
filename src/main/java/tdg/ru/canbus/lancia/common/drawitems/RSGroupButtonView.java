/*
 * An ImageView that paints a filled red triangle near its left edge whenever the alert count is
 * above zero. setAlertCount only stores the count and does not request a redraw, so the marker
 * appears or disappears at the next draw.
 */
package tdg.ru.canbus.lancia.common.drawitems;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RSGroupButtonView extends ImageView
{
	
	private int alertCount;
	private final Path path = new Path();
	private final Paint paint = new Paint();
	public RSGroupButtonView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public RSGroupButtonView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public RSGroupButtonView(Context context)
	{
		super(context);
	}

	public boolean hasAlerts()
	{
		return alertCount > 0;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int h = getHeight() / 2;
		super.onDraw(canvas);
		if (hasAlerts()) {
			// red triangle marker on the left side
			paint.setColor(0xFFFF0000);
			paint.setStyle(Paint.Style.FILL);
			path.reset();
			// The triangle is h wide and h tall, centred vertically and 10 pixels from the left: a
			// height of 80 gives h = 40 and corners (30, 20), (10, 60) and (50, 60).
			path.moveTo(h / 2 + 10, getHeight()/2 - h/2);
			path.lineTo(10, getHeight() / 2 + h/2);
			path.lineTo(h + 10, getHeight() / 2 + h/2);
			path.close();
			canvas.drawPath(path, paint);
		}
	}
	public void setAlertCount(int count) {
		alertCount = count;
	}

}
