/*
 * Handed to a TextUpdateListener during drawing; its text replaces the drawn string only when
 * valid is true.
 */
package tdg.ru.canbus.lancia.common.drawitems;

public class TextResult
{
	private String text;
	private boolean valid;

	public TextResult(final TextDrawItem owner)
	{
		this.owner = owner;
	}

	public String getResult()
	{
		return text;
	}

	public boolean isValid()
	{
		return valid;
	}

	final TextDrawItem owner;
}
