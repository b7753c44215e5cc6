/*
 * Picks the sample text and the dimensions that updateTextSize passes to fitTextSize.
 */
package tdg.ru.canbus.lancia.common.drawitems;

public enum TextFitMode
{

	Auto, CurrentValue, MaxTextVariant, Vertical
}
