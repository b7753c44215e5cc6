/*
 * Caches a row's text view in the row tag so getView skips findViewById on reuse.
 */
package tdg.ru.canbus.lancia.common;

import android.widget.TextView;

class PeriodTypeViewHolder {
	public TextView label;
	
	final PeriodTypeAdapter adapter;
	
	PeriodTypeViewHolder(PeriodTypeAdapter adapter) {
		this.adapter = adapter;
	}
}
