package tdg.ru.canbus.lancia.common;

import java.util.Comparator;

class ServiceTypeComparator implements Comparator {
	final ServiceTypeAdapter adapter;
	
	ServiceTypeComparator(ServiceTypeAdapter adapter) {
		this.adapter = adapter;
	}
	
	public int compareNames(ServiceType serviceType1, ServiceType serviceType2) {
		return serviceType1.getName().compareTo(serviceType2.getName());
	}

	@Override
	public int compare(Object arg0, Object arg1) {
		ServiceType serviceType1 = (ServiceType)arg0;
		ServiceType serviceType2 = (ServiceType)arg1;
		return compareNames(serviceType1, serviceType2);
	}
}
