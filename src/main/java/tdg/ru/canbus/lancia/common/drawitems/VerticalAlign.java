/*
 * Chooses where computeOrigin puts the text baseline within the item.
 */
package tdg.ru.canbus.lancia.common.drawitems;

public enum VerticalAlign
{

	TOP,
	CENTER,
	BOTTOM
}
