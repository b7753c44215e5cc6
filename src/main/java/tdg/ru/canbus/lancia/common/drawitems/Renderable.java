/*
 * Marker type with no methods; DrawItem implements it and TouchListener receives it.
 */
package tdg.ru.canbus.lancia.common.drawitems;

public interface Renderable
{
}
