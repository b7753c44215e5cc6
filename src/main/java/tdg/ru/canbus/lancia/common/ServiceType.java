/*
 * Pairs a numeric service type id with its display name, used by ServiceTypeAdapter and
 * findServiceType.
 */
package tdg.ru.canbus.lancia.common;

public class ServiceType {	
	private String name;
	private int id;

	public ServiceType(int id, String name) {
		setId(id);
		setName(name);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
