/*
 * A SparseArray of sniffer rows keyed by id. It copies its decode flag into each row as the row is
 * added. put is routed through addRow, so every stored value is cast to SnifferRow first.
 */
package tdg.ru.canbus.lancia;

import android.util.SparseArray;

public class SnifferRowArray extends SparseArray
{
	final SnifferActivity activity;
	private boolean decodeEnabled;

	public SnifferRowArray(SnifferActivity activity)
	{
		super();
		this.decodeEnabled = false;
		this.activity = activity;
	}
	
	public void addRow(int id, SnifferRow row)
	{
		row.decodeEnabled = this.isDecodeEnabled();
		super.put(id, row);
	}
	
	public boolean isDecodeEnabled()
	{
		return this.decodeEnabled;
	}
	
	@Override
	public void put(int id, Object row)
	{
		// A value that is not a SnifferRow throws ClassCastException here.
		this.addRow(id, (SnifferRow) row);
	}
}
