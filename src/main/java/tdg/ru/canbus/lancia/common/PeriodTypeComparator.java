/*
 * Orders PeriodType items by String.compareTo of their names, which is case-sensitive and throws
 * on a null name.
 */
package tdg.ru.canbus.lancia.common;

import java.util.Comparator;

class PeriodTypeComparator implements Comparator {
	final PeriodTypeAdapter adapter;
	
	PeriodTypeComparator(PeriodTypeAdapter adapter) {
		this.adapter = adapter;
	}
	
	public int compareNames(PeriodType first, PeriodType second) {
		return first.getName().compareTo(second.getName());
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		PeriodType first = (PeriodType)lhs;
		PeriodType second = (PeriodType)rhs;
		return compareNames(first, second);
	}
}
