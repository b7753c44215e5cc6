/*
 * Sorts ServiceType items by String.compareTo on their names, which is case-sensitive, so list
 * order follows the character order of the resource strings.
 */
package tdg.ru.canbus.lancia.common;

import java.util.Comparator;

class ServiceTypeComparator implements Comparator {
	final ServiceTypeAdapter adapter;
	
	ServiceTypeComparator(ServiceTypeAdapter adapter) {
		this.adapter = adapter;
	}
	
	public int compareNames(ServiceType first, ServiceType second) {
		return first.getName().compareTo(second.getName());
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		ServiceType first = (ServiceType)lhs;
		ServiceType second = (ServiceType)rhs;
		return compareNames(first, second);
	}
}
