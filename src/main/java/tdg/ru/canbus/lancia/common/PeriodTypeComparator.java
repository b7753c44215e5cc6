package tdg.ru.canbus.lancia.common;

import java.util.Comparator;

class PeriodTypeComparator implements Comparator {
	final PeriodTypeAdapter adapter;
	
	PeriodTypeComparator(PeriodTypeAdapter adapter) {
		this.adapter = adapter;
	}
	
	public int compareNames(PeriodType serviceType1, PeriodType serviceType2) {
		return serviceType1.getName().compareTo(serviceType2.getName());
	}

	@Override
	public int compare(Object arg0, Object arg1) {
		PeriodType serviceType1 = (PeriodType)arg0;
		PeriodType serviceType2 = (PeriodType)arg1;
		return compareNames(serviceType1, serviceType2);
	}
}
