/*
 * Toggles a sniffer row's highlight when its title is tapped, then recolours every value column:
 * black when highlighted, white otherwise.
 */
package tdg.ru.canbus.lancia;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

class RowColorToggleListener implements View.OnClickListener
{
	final SnifferRow row;
	final SnifferActivity activity;

	RowColorToggleListener(SnifferRow row, SnifferActivity activity)
	{
		this.row = row;
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		// The same flag makes setColoredText keep the text black on later updates.
		this.row.highlighted = !this.row.highlighted;
		for (TextView column : this.row.valueViews)
		{
			column.setTextColor(this.row.highlighted ? Color.BLACK : Color.WHITE);
		}
	}
}
