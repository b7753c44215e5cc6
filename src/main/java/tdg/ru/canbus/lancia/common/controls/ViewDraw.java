/*
 * View that hands its drawing to a RenderSource's ViewRenderer and redraws on a timer.
 * setInvalidateListener and setVisibility start or stop an InvalidateTask on the view's handler.
 * The task invalidates the view while the source is active. onDraw fills the stored background
 * color and then calls the renderer. Size changes are passed on to the source.
 */
package tdg.ru.canbus.lancia.common.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import tdg.ru.canbus.lancia.resources.ColorSchemePreferenceFragment;

public class ViewDraw extends View {
	private int backgroundColor;
	private final Paint paint = new Paint();
	/**
	 * The four timer fields are never read.
	 */
	private Long timer = 0l;
	private Long timer2 = 0l;
	private Long timer3 = 0l;
	private Long timer4 = 0l;
	/**
	 * Read directly by InvalidateTask to decide whether to invalidate and how long to wait.
	 */
	RenderSource renderSource;
	private ViewRenderer renderer;
	/**
	 * Bound to the looper of the thread that builds the view, and used by InvalidateTask to post
	 * itself again.
	 */
	Handler handler = new Handler();
	private Runnable redrawTask = new InvalidateTask(this);

	public ViewDraw(Context context) {
		super(context);
	}

	public ViewDraw(Context context, AttributeSet attributes) {
		super(context, attributes);
	}

	public ViewDraw(Context context, AttributeSet attributes, int style) {
		super(context, attributes, style);
	}

	private void updateRedraw() {
		// The timer runs only when there is a source and the view is VISIBLE; otherwise it is
		// stopped.
		if (renderSource != null && getVisibility() == View.VISIBLE) {
			startRedraw();
		} else {
			stopRedraw();
		}
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void startRedraw() {
		// Removing the task before posting it leaves only one chain running, however often this is
		// called.
		handler.removeCallbacks(redrawTask);
		handler.post(redrawTask);
	}

	public void stopRedraw() {
		handler.removeCallbacks(redrawTask);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Стираем предыдущее
		Paint paint = this.paint;
		paint.reset();
		// Поехали рисовать
		paint.setAntiAlias(true);
		// The renderer is taken from the source on the first draw that has one, and later draws
		// reuse it.
		if (renderSource != null && renderer == null)
			renderer = renderSource.getRenderer();
		if (renderer != null) {
			try {
				// заполнить задним фоном
				canvas.drawColor(getBackgroundColor());
				renderer.draw(getContext(), canvas, paint);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onSizeChanged(int width, int height, int previousWidth,
			int previousHeight) {
		super.onSizeChanged(width, height, previousWidth, previousHeight);
		if (renderSource != null) {
			renderSource.onLayoutSized(width, height, previousWidth, previousHeight);
		}
	}

	@Override
	public void setBackgroundColor(int color) {
		// Only stores the color that onDraw paints; the View's own background is left unchanged.
		backgroundColor = color;
	}

	public void setInvalidateListener(RenderSource source) {
		this.renderSource = source;
		updateRedraw();
	}

	public void setNightMode(boolean isNight) {
		// The new color shows at the next draw.
		backgroundColor = ColorSchemePreferenceFragment.getBackgroundColor(getContext(), isNight);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		updateRedraw();
	}
}
