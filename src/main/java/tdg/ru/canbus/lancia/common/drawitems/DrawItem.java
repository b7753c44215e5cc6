/*
 * Base for rectangular items drawn onto a shared canvas, holding bounds, visibility, a pressed
 * state and a touch listener. Each bound setter does nothing when the value is equal. Otherwise it
 * stores the value, calls invalidate and then the onBoundsChanged hook that subclasses use to
 * re-lay out. draw skips destroyed or empty items and clears the dirty flag. It then either calls
 * drawContent directly or, when useOffscreenBuffer is true, renders into a cached bitmap placed at
 * left and top. Touch input reaches the listener through handleTouch, which does a hit test, or
 * through dispatchTouch, which does not.
 */
package tdg.ru.canbus.lancia.common.drawitems;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;

import tdg.ru.canbus.lancia.common.Destroyable;

public abstract class DrawItem implements Renderable, Destroyable
{

	private final Context context;
	private float bottom;
	private float top;
	private boolean visible;
	private boolean dirty;
	/**
	 * Dropped by invalidate, so the next buffered draw allocates a fresh bitmap.
	 */
	private Bitmap cache;
	private Canvas cacheCanvas;
	private boolean pressed;
	private TouchListener listener;
	private int backgroundColor;
	private boolean destroyed;

	public DrawItem(final Context c)
	{
		visible = true;
		context = c;
	}

	public Drawable getDrawable(int id)
	{
		return ContextCompat.getDrawable(getContext(), id);
	}

	@SuppressWarnings("deprecation")
	public int getColor(int id)
	{
		return getContext().getResources().getColor(id);
	}

	/**
	 * Receives a canvas in item-relative coordinates when buffered and in parent coordinates
	 * otherwise.
	 */
	public abstract void drawContent(Canvas canvas, Paint paint);

	protected boolean useOffscreenBuffer()
	{
		return false;
	}

	/**
	 * Sets dirty and drops the cached bitmap; it does not draw anything itself.
	 */
	public void invalidate()
	{
		dirty = true;
		cache = null;
	}

	public void onBoundsChanged()
	{

	}

	public boolean isDirty()
	{
		return dirty;
	}

	public void draw(Canvas c, Paint p)
	{

		if (destroyed)
			return;
		if (getWidth() <= 0)
			return;
		if (getHeight() <= 0)
			return;

		dirty = false;
		if (visible)
		{
			if (!useOffscreenBuffer())
			{
				drawContent(c, p);
				return;
			} else
			{
				// content is rendered into a cached bitmap that is redrawn only when dirty
				if (cache == null || cache.isRecycled())
				{
					// Adding 0.5 before rounding rounds fractional sizes up, e.g. a width of 100.2
					// becomes round(100.7) = 101. RGB_565 has no alpha, so the buffer covers
					// whatever lies beneath.
					cache = Bitmap.createBitmap((int) Math.round(getWidth() + 0.5), (int) Math.round(getHeight() + 0.5), Bitmap.Config.RGB_565);
					cacheCanvas = new Canvas(cache);
					dirty = true;
				}
				if (dirty)
				{
					cache.setHasAlpha(false);
					cacheCanvas.drawColor(backgroundColor != 0 ? backgroundColor : 0);
					drawContent(cacheCanvas, p);
				}
				c.drawBitmap(cache, getLeft(), getTop(), null);
				return;
			}
		}
	}

	public float getBottom()
	{
		return bottom;
	}

	public float getTop()
	{
		return top;
	}

	public float getHeight()
	{
		// abs keeps the height positive even if bottom is set above top; getWidth does the same
		// with left and right.
		return Math.abs(bottom - top);
	}

	/**
	 * Returns true for any touch inside the inclusive bounds of a visible item with a listener,
	 * whatever the listener returns.
	 */
	public boolean handleTouch(MotionEvent ev)
	{
		boolean touchable = visible && listener != null;
		boolean handled = false;
		if (touchable)
		{
			float x = ev.getX();
			float y = ev.getY();
			if (x >= getLeft() && x <= getRight() && y >= getTop() && y <= getBottom())
			{
				listener.onTouch(this, ev);
				// Any action other than ACTION_DOWN and ACTION_MOVE clears the pressed
				// state.
				if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE)
					setPressed(true);
				else
					setPressed(false);
				handled = true;
			}
		}
		return handled;

	}

	public void setPressed(boolean pressed)
	{
		this.pressed = pressed;
		invalidate();
	}

	public boolean isPressed()
	{
		return pressed;
	}

	public float getLeft()
	{
		return left;
	}

	public float getWidth()
	{
		return Math.abs(right - left);
	}

	public float getRight()
	{
		return right;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		if (this.visible != visible)
		{
			dirty = true;
			this.visible = visible;
			invalidate();
		}
	}

	public void setRight(float right)
	{
		if (this.right != right)
		{
			this.right = right;
			invalidate();
			onBoundsChanged();
		}
	}

	/**
	 * Moves right relative to the current left: left 10 and width 50 give right 60. setHeight does
	 * the same from top.
	 */
	public void setWidth(float width)
	{
		if (right - left != width)
		{
			right = left + width;
			invalidate();
			onBoundsChanged();
		}
	}

	public void setHeight(float height)
	{
		if (bottom - top != height)
		{
			bottom = top + height;
			invalidate();
			onBoundsChanged();
		}
	}

	public void setLeft(float left)
	{
		if (this.left != left)
		{
			this.left = left;
			invalidate();
			onBoundsChanged();
		}
	}

	public void setTop(float top)
	{
		if (this.top != top)
		{
			this.top = top;
			invalidate();
			onBoundsChanged();
		}
	}

	public void setBottom(float bottom)
	{
		if (this.bottom != bottom)
		{
			this.bottom = bottom;
			invalidate();
			onBoundsChanged();
		}
	}

	public void setBackgroundColor(int bg)
	{
		backgroundColor = bg;
	}

	public void dispatchTouch(MotionEvent ev)
	{

		if (listener != null)
		{
			// A null event becomes a synthetic ACTION_CANCEL at (0,0), recycled once the listener
			// has seen it. The item always ends unpressed.
			boolean obtained = ev == null;
			if (obtained)
				ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
			listener.onTouch(this, ev);
			if (obtained)
				ev.recycle();
			setPressed(false);
		}
	}

	public Context getContext()
	{
		return context;
	}

	/**
	 * Only the first call clears the listener and cache; draw then returns immediately.
	 */
	@Override
	public void destroy()
	{
		if (!destroyed)
		{
			destroyed = true;
			listener = null;
			cacheCanvas = null;
			cache = null;

		}
	}

	public void setListener(TouchListener listener)
	{
		this.listener = listener;

	}

	private float left;
	private float right;
}
