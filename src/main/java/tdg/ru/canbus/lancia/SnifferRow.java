/*
 * Builds and updates one on-screen row of the sniffer for a single CAN id: a clickable title
 * followed by twenty value columns, added to the activity's container. setData splits a
 * space-separated frame string, tracks the largest field count seen and redraws the columns. A
 * changed value turns red and an unchanged one white, while a highlighted row stays black. When
 * decoding is on, per-id masks are applied to some fields and others are blanked with "--" before
 * display.
 */
package tdg.ru.canbus.lancia;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import tdg.ru.canbus.lancia.common.util.HexConverter;

class SnifferRow
{
	/**
	 * Holds twenty columns. Field 0 of the split input goes to the title, so column i shows field
	 * i+1.
	 */
	TextView[] valueViews;
	private LinearLayout rowLayout;
	private TextView titleView;
	/**
	 * The last raw string given to setData. Passing the identical string again skips all
	 * redrawing.
	 */
	private String lastInput;
	private String[] values;
	boolean highlighted;
	/**
	 * Starts at Integer.MIN_VALUE, so the first split always replaces it.
	 */
	private int maxCount;
	private int canId;
	/**
	 * Set from SnifferRowArray when the row is added, and read on each refresh.
	 */
	boolean decodeEnabled;
	final SnifferActivity activity;

	public SnifferRow(SnifferActivity activity, Context context, int id)
	{
		this.activity = activity;
		this.valueViews = new TextView[20];
		this.maxCount = Integer.MIN_VALUE;
		this.canId = id;
		this.highlighted = false;
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.rowLayout = new LinearLayout(context);
		this.rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		this.rowLayout.setLayoutParams(llParams);
		this.activity.testItemsContainer.addView(rowLayout);
		
		this.titleView = new TextView(context);
		this.titleView.setLayoutParams(ivParams);
		this.titleView.setText(HexConverter.toHex(id));
		this.titleView.setPadding(20, 0, 0, 0);
		this.titleView.setClickable(true);
		// Tapping the title toggles this row's highlight.
		this.titleView.setOnClickListener(new RowColorToggleListener(this,  activity));
		this.rowLayout.addView(this.titleView);
		
		for (int itemCount = 0; itemCount < valueViews.length; itemCount++)
		{
			this.valueViews[itemCount] = new TextView(context);
			this.valueViews[itemCount].setLayoutParams(ivParams);
			this.valueViews[itemCount].setPadding(10, 0, 0, 0);
			this.rowLayout.addView(this.valueViews[itemCount]);
		}
	}

	/**
	 * Passes the field and mask to HexConverter.clearBits. A zero result is shown as "--" and any
	 * other result is shown in hex.
	 */
	private String formatMasked(String value, int defaultValue)
	{
		int intValue = HexConverter.clearBits(value, defaultValue);
		if (intValue == 0)
		{
			return "--";
		}
		else
		{
			return HexConverter.toHex(intValue);
		}
	}
	
	private void refreshValues()
	{
		// Until the first data arrives, every column shows a dot.
		if (this.values == null)
		{
			for (TextView column : this.valueViews)
			{
				column.setText(".");
			}
			return;
		}

		// Decoding works on a copy, so the split fields stored in values stay as received.
		String[] newValues = new String[values.length];
		System.arraycopy(values, 0, newValues, 0, values.length);
		if (this.decodeEnabled)
		{
			decodeValues(newValues);
		}

		this.titleView.setText(newValues[0]);
		// The loop is bounded by both the field count and the twenty columns. For "A B C",
		// values.length is 3 and min(2, 20) is 2, so columns 0 and 1 get B and C. Columns beyond
		// the last field keep their old text.
		for (int index = 0; index < Math.min(values.length - 1, this.valueViews.length); index++)
		{
			setColoredText(this.valueViews[index], newValues[index + 1]);
		}
	}
	
	private void setColoredText(TextView view, String newValue)
	{
		final CharSequence oldValue = view.getText();

		int colour;
		if (highlighted)
		{
			colour = Color.BLACK;
		}
		else if (oldValue == null || oldValue.equals(newValue))
		{
			colour = Color.WHITE;
		}
		else
		{
			colour = Color.RED;
		}
		view.setTextColor(colour);
		view.setText(newValue);
	}

	/**
	 * Indexes refer to fields of the split frame. Each case needs at least as many fields as its
	 * highest index; for example, 0x643 writes index 8, so its frame needs nine fields. Ids
	 * without a case are left unchanged.
	 */
	private void decodeValues(String[] values)
	{
		switch (this.canId)
		{
			case 0x180:
			{
				values[1] = formatMasked(values[1], 0x80);
				values[2] = formatMasked(values[2], 0x3e);
				values[3] = formatMasked(values[3], 0x70);
			}
			break;
			case 0x6E3:
			{
				values[1] = formatMasked(values[1], 0xc3);
				values[2] = formatMasked(values[2], 0xfe);
				values[3] = "--";
				values[4] = formatMasked(values[4], 0xd1);
				values[5] = formatMasked(values[5], 0x0f);
				values[6] = formatMasked(values[6], 0x20);
				values[7] = formatMasked(values[7], 0xf0);
			}
			break;
			case 0x603:
			{
				values[1] = "--";
				values[2] = "--";
				values[3] = "--";
				values[4] = "--";
				values[5] = "--";
				values[6] = "--";
			}
			break;
			case 0x643:
			{
				values[1] = "--";
				values[2] = formatMasked(values[2], 0xf0);
				values[3] = "--";
				values[4] = "--";
				values[6] = "--";
				values[7] = "--";
				values[8] = formatMasked(values[8], 0xf0);
			}
			break;
			case 0x380:
			{
				values[1] = formatMasked(values[1], 0x20);
				values[2] = formatMasked(values[2], 0x7c);
				values[3] = formatMasked(values[3], 0xd8);
				values[6] = "--";
			}
			break;
			case 0x281:
			{
				values[3] = formatMasked(values[3], 0x40);
				values[4] = "--";
				values[7] = "--";
			}
			break;
			case 0x286:
			{
				values[3] = formatMasked(values[3], 0x80);
			}
			break;
			case 0x28B:
			{
				values[2] = formatMasked(values[2], 0x90);
				values[3] = formatMasked(values[3], 0x1e);
			}
			break;
			case 0x2A0:
			{
				values[1] = "--";
				values[2] = "--";
			}
			break;
			case 0x39A:
			{
				values[3] = formatMasked(values[3], 0x05);
			}
			break;
			case 0x3A0:
			{
				values[1] = formatMasked(values[1], 0xfc);
				values[2] = formatMasked(values[2], 0xc0);
			}
			break;
			case 0x3C3:
			{
				values[2] = formatMasked(values[2], 0x70);
			}
			break;
			case 0x3d8:
			{
				values[1] = formatMasked(values[1], 0xc3);
				values[5] = "--";
			}
			break;
			case 0x3E0:
			{
				values[1] = "--";
			}
			break;
			case 0x563:
			{
				values[2] = "--";
			}
			break;
			case 0x683:
			{
				values[1] = "--";
				values[2] = "--";
				values[3] = "--";
				values[4] = "--";
				values[6] = "--";
				values[7] = "--";
			}
			break;
		}
	}

	public void setData(String value)
	{
		// A repeat of the same frame returns without touching the views.
		if (this.lastInput == null || !value.equals(this.lastInput))
		{
			this.lastInput = value;
			// Fields are separated by single spaces. For example, "123 01 02" gives three fields.
			this.values = value.split(" ");
			// maxCount only grows, so the bracketed count is the most fields ever seen, minus one
			// for field 0. For three fields the title shows the hex id followed by [2].
			if (this.maxCount < this.values.length)
			{
				this.maxCount = this.values.length;
			}
			this.titleView.setText(String.format("%s[%s]", HexConverter.toHex(this.canId), this.maxCount - 1));
			this.refreshValues();
		}
	}
}
