/*
 * Called from TextDrawItem.drawContent on every draw of non-empty text.
 */
package tdg.ru.canbus.lancia.common.drawitems;

public interface TextUpdateListener
{

	public abstract void onTextUpdate(TextDrawItem textDrawItem, TextResult textResult);
}
