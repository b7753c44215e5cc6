/*
 * Holds a row's text view in its tag so recycled rows skip findViewById.
 */
package tdg.ru.canbus.lancia.common;

import android.widget.TextView;

class ServiceTypeViewHolder {
	public TextView label;
	
	final ServiceTypeAdapter adapter;
	
	ServiceTypeViewHolder(ServiceTypeAdapter adapter) {
		this.adapter = adapter;
	}
}
