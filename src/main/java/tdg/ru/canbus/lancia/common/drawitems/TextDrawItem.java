/*
 * Draws one line of text, secondaryText, in the chosen colour, typeface and alignment. The text is
 * either set directly or produced by formatting formatArgs with formatString. Unless setTextSize
 * gave a nonzero size, the size is refitted through Geometry.fitTextSize whenever the bounds or
 * either text change. primaryText serves only as a sizing sample, chosen according to the
 * TextFitMode. The drawing origin is cached, reset to -1 by bounds or alignment changes, and
 * recomputed on the next draw. shrinkToFit turns on the base offscreen buffer, which makes the
 * origin item-relative.
 */
package tdg.ru.canbus.lancia.common.drawitems;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;

import tdg.ru.canbus.lancia.common.Geometry;

public class TextDrawItem extends DrawItem
{

	private String primaryText;

	private String secondaryText;

	private int textSize;
	private Typeface typeface;
	private Object[] formatArgs;
	private String formatString;
	private Paint.Align align;
	private VerticalAlign verticalAlign;
	private float originX;
	private float originY;
	private Rect textBounds;
	private TextFitMode sizeMode;
	private String fontPath;
	private boolean shrinkToFit;
	private TextUpdateListener updateListener;
	private int color;
	private int lineOffset;
	private boolean needsLayout;
	private boolean hasTextSize;

	public TextDrawItem(final Context c)
	{
		super(c);
		textBounds = new Rect();
		sizeMode = TextFitMode.Auto;
		shrinkToFit = false;
		lineOffset = 0;
		needsLayout = true;
		formatString = "%s";
		textSize = 20;
		typeface = Typeface.SERIF;
		verticalAlign = VerticalAlign.BOTTOM;
		originX = -1;
		originY = -1;
		align = Paint.Align.RIGHT;
		color = Color.WHITE;
	}

	@Override
	protected boolean useOffscreenBuffer()
	{
		return shrinkToFit;
	}

	/**
	 * With the offscreen buffer, coordinates start at 0 instead of the item edges. TOP and CENTER
	 * subtract textBounds.top, which is negative above the baseline, to push the baseline down.
	 * Example for CENTER: top 100, height 40, text bounds top -15 and height 20 give 100 + 15 +
	 * (20 - 10) = 125.
	 */
	private void computeOrigin()
	{
		originX = align == Paint.Align.LEFT ? useOffscreenBuffer() ? 0 : getLeft() : align == Paint.Align.RIGHT ? getRight() : useOffscreenBuffer() ? getWidth() / 2 : getLeft() + getWidth() / 2;
		originY = verticalAlign == VerticalAlign.BOTTOM ? useOffscreenBuffer() ? getHeight() : getBottom() : (verticalAlign == VerticalAlign.CENTER ? (useOffscreenBuffer() ? 0 : getTop()) - textBounds.top + (getHeight() / 2 - textBounds.height() / 2.0F) : (useOffscreenBuffer() ? 0 : getTop()) - textBounds.top);
	}

	public void setColor(int color)
	{
		if (this.color != color)
		{
			this.color = color;
			invalidate();
		}
	}

    @Override
    public void destroy() {
        super.destroy();
        textBounds = null;
        align = null;
        sizeMode = null;

        updateListener = null;
    }

    @Override
    public void drawContent(Canvas c, Paint p)
	{
        String text = secondaryText;
		if (!TextUtils.isEmpty(text))
		{

			p.setTypeface(getTypeface());
			p.setStrokeWidth(1);

			p.setStyle(Paint.Style.FILL_AND_STROKE);
			p.setColor(color);

			p.setTextAlign(align);
			String result = text;
			if (updateListener != null)
			{
				// The listener may replace the string that is drawn, but sizing and clipping below
				// still measure the original text.
				TextResult textResult = new TextResult(this);
				updateListener.onTextUpdate(this, textResult);
				if (textResult.isValid())
				{
					result = textResult.getResult();
				}
			}
			p.setTextSize(textSize);
			p.getTextBounds(text, 0, text.length(), textBounds);
			// Shifts x left by half the text size for each lineOffset step.
			float padding = -lineOffset * p.getTextSize() / 2;
			if (needsLayout || originX == -1 || originY == -1)
			{
				computeOrigin();
			}

			if (!isShrinkToFit() && textBounds.width() > getWidth())
			{
				// cut the text to roughly the part that fits into the width, and to nothing when
				// not even one character fits
				int ratio = (int) (result.length() * getWidth() / textBounds.width()) - 1;
				c.drawText(result, 0, Math.max(0, Math.min(ratio, result.length())), originX + padding, originY, p);
				return;
			} else
			{
				c.drawText(result, originX + padding, originY, p);
				return;
			}
		}
	}

	public int getTextSize()
	{
		return textSize;
	}

	/**
	 * A size of 0 returns the item to automatic fitting, which takes effect at the next bounds or
	 * text change.
	 */
	public void setTextSize(int textSize)
	{
		this.textSize = textSize;
		hasTextSize = textSize != 0;
	}

	private void updateTextSize()
	{
		// Vertical fits only the height, with an unlimited width. MaxTextVariant prefers
		// primaryText and CurrentValue prefers secondaryText, each falling back to the other and
		// then to a fixed sample. Auto picks the longer non-empty text, and primary on a tie:
		// primary "88.8" against secondary "5" measures "88.8".
		if (!hasTextSize && getWidth() != 0 && getHeight() != 0)
		{
			if (sizeMode == TextFitMode.Vertical)
				textSize = Geometry.fitTextSize(TextUtils.isEmpty(primaryText) ? TextUtils.isEmpty(secondaryText) ? "123456p" : secondaryText : primaryText, getTypeface(), Integer.MAX_VALUE, getHeight());
			else if (sizeMode == TextFitMode.MaxTextVariant)
				textSize = Geometry.fitTextSize(TextUtils.isEmpty(primaryText) ? TextUtils.isEmpty(secondaryText) ? "123456p" : secondaryText : primaryText, getTypeface(), getWidth(), getHeight());
			else if (sizeMode == TextFitMode.CurrentValue)
				textSize = Geometry.fitTextSize(TextUtils.isEmpty(secondaryText) ? TextUtils.isEmpty(primaryText) ? "123456p" : primaryText : secondaryText, getTypeface(), getWidth(), getHeight());
			else
				textSize = Geometry.fitTextSize(!TextUtils.isEmpty(secondaryText) || !TextUtils.isEmpty(primaryText) ? !TextUtils.isEmpty(primaryText) && (TextUtils.isEmpty(secondaryText) || primaryText.length() >= secondaryText.length()) ? primaryText : secondaryText : "123456p", getTypeface(), getWidth(), getHeight());
		}
	}

	public void setAlign(Paint.Align align)
	{
		this.align = align;
		originX = -1;
	}

	/**
	 * Changing the sample only refits the size; it does not invalidate.
	 */
	public void setPrimaryText(String text)
	{
		if (!text.equals(primaryText))
		{
			primaryText = text;
			updateTextSize();
		}
	}

	/**
	 * An empty or null path restores SERIF; otherwise the font loads from the asset named by path
	 * plus ".ttf".
	 */
	public void setFontPath(String path)
	{
		if (!TextUtils.equals(fontPath, path))
		{
			fontPath = path;
			if (TextUtils.isEmpty(path))
				typeface = Typeface.SERIF;
			else
				typeface = Typeface.createFromAsset(getContext().getAssets(), path + ".ttf");
			invalidate();
		}
	}

	public void setSizeMode(TextFitMode mode)
	{
		sizeMode = mode;
	}

	public Typeface getTypeface()
	{
		return typeface;
	}

	@Override
	public void onBoundsChanged()
	{
		super.onBoundsChanged();
		updateTextSize();
		originX = -1;
		originY = -1;
	}

	public boolean isShrinkToFit()
	{
		return shrinkToFit;
	}

	/**
	 * An empty format clears the text and returns true. Otherwise the text is formatted only when
	 * arguments exist, and false is returned when there are none or the text did not change.
	 */
	public boolean setFormatString(String format)
	{
		boolean formatted = true;
		formatString = format;
		if (TextUtils.isEmpty(format))
			secondaryText = "";
		else
			formatted = formatArgs != null && applyFormat();
		return formatted;
	}

	public void setVerticalAlign(VerticalAlign alignment)
	{
		verticalAlign = alignment;
		originY = -1;
	}

	/**
	 * Any exception from String.format, such as an argument that does not match its conversion,
	 * leaves the text unchanged and returns false.
	 */
	public boolean applyFormat()
	{
		boolean result = false;
		try
		{
			result = setSecondaryText(String.format(formatString, formatArgs));
		} catch (Exception exception)
		{

		}
		return result;
	}

	public Object getFormatArg(int index, Object defaultValue)
	{
		if (formatArgs != null && formatArgs.length > index)
			return formatArgs[index];
		else
			return defaultValue;
	}

	/**
	 * Grows the argument array to index + 1, keeping the old values: one argument and index 2 give
	 * an array of three with two nulls, which setFormatArgs formats once. The comparison below is
	 * by reference, so an equal but distinct value still triggers a format.
	 */
	public boolean setFormatArg(int index, Object value)
	{
		boolean formatted = false;
		if (formatArgs == null || formatArgs.length < index + 1)
		{
			Object tmp[] = new Object[index + 1];
			if (formatArgs != null)
				System.arraycopy(formatArgs, 0, tmp, 0, formatArgs.length);
			setFormatArgs(tmp);
		}
		if (formatArgs[index] != value)
		{
			formatArgs[index] = value;
			formatted = applyFormat();
		}
		return formatted;
	}

	public boolean setFormatArgs(Object... args)
	{
		formatArgs = args;
		return applyFormat();
	}

	/**
	 * Returns true only when the text really changed; a change also resets lineOffset, invalidates
	 * and refits the size.
	 */
	public boolean setSecondaryText(String text)
	{
		boolean changed = false;
		if (!TextUtils.equals(text, secondaryText))
		{
			lineOffset = 0;
			secondaryText = text;
			invalidate();
			updateTextSize();
			changed = true;
		}
		return changed;
	}
}
