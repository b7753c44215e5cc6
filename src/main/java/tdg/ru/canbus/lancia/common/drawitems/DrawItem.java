package tdg.ru.canbus.lancia.common.drawitems;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;

import tdg.ru.canbus.lancia.common.Destroyable;

/**
 * Base for canvas-drawn items. It holds a float box, visibility, pressed state, a touch listener
 * and an optional RGB_565 bitmap cache.
 */
public abstract class DrawItem implements Renderable, Destroyable
{

	private final Context context;
	/**
	 * getBottom returns hgt and getTop returns wdtd.
	 */
	private float hgt;
	private float wdtd;
	private boolean visible;
	private boolean dirty;
	private Bitmap cache;
	private Canvas cacheCanvas;
	private boolean prssd;
	private TouchListener listener;
	private int alpha;
	private boolean dstryd;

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

	public abstract void drawContent(Canvas paramCanvas, Paint paramPaint);

	protected boolean useOffscreenBuffer()
	{
		return false;
	}

	public void invalidate()
	{
		dirty = true;
		// Dropping the cache makes the next buffered draw allocate a bitmap at the current size.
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

		// Nothing is drawn once destroyed or while the box has zero width or height.
		if (dstryd)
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
					// Rounds up by a pixel. A width of 100.2 gives round(100.7) = 101, and 100.0
					// gives round(100.5) = 101.
					cache = Bitmap.createBitmap((int) Math.round(getWidth() + 0.5), (int) Math.round(getHeight() + 0.5), Bitmap.Config.RGB_565);
					cacheCanvas = new Canvas(cache);
					dirty = true;
				}
				if (dirty)
				{
					cache.setHasAlpha(false);
					// RGB_565 has no alpha, so the cache is cleared to the background colour
					// before each redraw.
					cacheCanvas.drawColor(alpha != 0 ? alpha : 0);
					drawContent(cacheCanvas, p);
				}
				c.drawBitmap(cache, getLeft(), getTop(), null);
				return;
			}
		}
	}

	public float getBottom()
	{
		return hgt;
	}

	public float getTop()
	{
		return wdtd;
	}

	public float getHeight()
	{
		// Absolute difference, so swapped edges still give a positive height.
		return Math.abs(hgt - wdtd);
	}

	public boolean handleTouch(MotionEvent ev)
	{
		boolean flag = visible && listener != null;
		boolean flag1 = false;
		if (flag)
		{
			float f = ev.getX();
			float f1 = ev.getY();
			// The edge checks are inclusive, and the listener's return value is ignored: any touch
			// inside counts as handled.
			if (f >= getLeft() && f <= getRight() && f1 >= getTop() && f1 <= getBottom())
			{
				listener.onTouch(this, ev);
				// 0 is ACTION_DOWN and 2 is ACTION_MOVE. Any other action clears the pressed
				// state.
				if (ev.getAction() == 0 || ev.getAction() == 2)
					setPressed(true);
				else
					setPressed(false);
				flag1 = true;
			}
		}
		return flag1;

	}

	public void setPressed(boolean flag)
	{
		prssd = flag;
		invalidate();
	}

	public boolean isPressed()
	{
		return prssd;
	}

	public float getLeft()
	{
		return width;
	}

	public float getWidth()
	{
		return Math.abs(length - width);
	}

	public float getRight()
	{
		return length;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean flag)
	{
		if (visible != flag)
		{
			dirty = true;
			visible = flag;
			invalidate();
		}
	}

	public void setRight(float right)
	{
		if (length != right)
		{
			length = right;
			invalidate();
			onBoundsChanged();
		}
	}

	public void setWidth(float width2)
	{
		// setWidth keeps the left edge and moves the right edge. setHeight does the same with top
		// and bottom.
		if (length - width != width2)
		{
			length = width + width2;
			invalidate();
			onBoundsChanged();
		}
	}

	public void setHeight(float height)
	{
		if (hgt - wdtd != height)
		{
			hgt = wdtd + height;
			invalidate();
			onBoundsChanged();
		}
	}

	public void setLeft(float f)
	{
		if (width != f)
		{
			width = f;
			invalidate();
			onBoundsChanged();
		}
	}

	public void setTop(float f)
	{
		if (wdtd != f)
		{
			wdtd = f;
			invalidate();
			onBoundsChanged();
		}
	}

	public void setBottom(float f)
	{
		if (hgt != f)
		{
			hgt = f;
			invalidate();
			onBoundsChanged();
		}
	}

	public void setBackgroundColor(int bg)
	{
		alpha = bg;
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

	@Override
	public void destroy()
	{
		// Repeated calls do nothing.
		if (!dstryd)
		{
			dstryd = true;
			listener = null;
			cacheCanvas = null;
			cache = null;

		}
	}

	public void setListener(TouchListener li)
	{
		listener = li;

	}

	/**
	 * getLeft returns width and getRight returns length.
	 */
	private float width;
	private float length;
}
