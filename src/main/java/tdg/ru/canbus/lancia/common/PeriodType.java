/*
 * Pairs a numeric period id with its display name for PeriodTypeAdapter lists.
 */
package tdg.ru.canbus.lancia.common;

public class PeriodType {	
	private String name;
	private int id;

	public PeriodType(int id, String name) {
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
