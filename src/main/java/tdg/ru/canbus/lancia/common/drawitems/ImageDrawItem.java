/*
 * Draws one resource bitmap scaled to fit the item bounds, and swaps to an alternate bitmap while
 * the item is pressed. Bitmaps load lazily from their resource ids through getDrawable and are
 * reloaded when missing or recycled. setResId clears the cached bitmap so the next draw loads the
 * new one. The alternate is loaded eagerly by setAltResId, and drawContent checks that field
 * before using it.
 */
package tdg.ru.canbus.lancia.common.drawitems;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

public class ImageDrawItem extends DrawItem
{
	private final Object lock;
	private int resId;
	private int altResId;
	private boolean usePrimary;
	private Bitmap bitmap;
	private Bitmap altBitmap;

	public ImageDrawItem(final Context c)
	{
		super(c);
		lock = new Object();
		usePrimary = true;
	}

	private Bitmap getBitmap()
	{
		if ((bitmap == null || bitmap.isRecycled()) && resId != 0)
		{
			bitmap = ((BitmapDrawable) getDrawable(resId)).getBitmap();
		}
		return bitmap;
	}

	public int getBitmapHeight()
	{
		if (getBitmap() == null)
		{
			return 0;
		} else
		{
			return getBitmap().getHeight();
		}
	}

	private Bitmap getAltBitmap()
	{
		if ((altBitmap == null || altBitmap.isRecycled()) && altResId != 0)
		{
			altBitmap = ((BitmapDrawable) getDrawable(altResId)).getBitmap();
		}
		return altBitmap;
	}

	@Override
	public void drawContent(Canvas c, Paint p)
	{
		if (isPressed() && altBitmap != null && altBitmap.getHeight() != 0)
		{
			drawScaled(getAltBitmap(), c);

		} else
		{
			drawScaled(getBitmap(), c);

		}
	}

	private void drawScaled(Bitmap bmp, Canvas c)
	{
		if (getHeight() != 0 && bmp != null && bmp.getHeight() != 0)
		{
			// Keeps the aspect ratio: an item 100 by 50 and a 200 by 80 bitmap give min(0.625,
			// 0.5) = 0.5, drawn 100 by 40.
			float scale = Math.min(getHeight() / bmp.getHeight(), getWidth() / bmp.getWidth());
			// A zero width gives a scale of 0, which falls back to the natural size.
			if (scale <= 0)
			{
				scale = 1;

			}
			// A new scaled copy is made on every draw, without filtering, and placed at the item's
			// top-left in parent coordinates.
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * scale), (int) (bmp.getHeight() * scale), false);
			c.drawBitmap(scaledBitmap, getLeft(), getTop(), null);
		}
	}

	public boolean setResId(int resId)
	{
		synchronized (lock)
		{
			if (this.resId != resId)
			{
				this.resId = resId;
				bitmap = null;
				invalidate();
			}
			return true;
		}
	}

	public boolean setAltResId(int altRes)
	{
		synchronized (lock)
		{
			altBitmap = ((BitmapDrawable) getDrawable(altRes)).getBitmap();

			if (altResId != altRes)
				invalidate();
			altResId = altRes;
			return true;
		}

	}

	/**
	 * When not primary and a bitmap is available, the bitmap's own size replaces the item bounds;
	 * getWidth mirrors this.
	 */
	@Override
	public float getHeight()
	{
		if (!isPrimary() && getBitmap() != null)
		{
			return getBitmap().getHeight();
		} else
		{
			return super.getHeight();
		}
	}

	@Override
	public float getWidth()
	{
		if (!isPrimary() && getBitmap() != null)
		{
			return getBitmap().getWidth();
		} else
		{
			return super.getWidth();
		}
	}

	public boolean isPrimary()
	{
		return usePrimary;
	}

	@Override
	public void destroy()
	{

		synchronized (lock)
		{
			altBitmap = null;
			altResId = 0;
			bitmap = null;
			resId = 0;
		}
		super.destroy();

	}
}
