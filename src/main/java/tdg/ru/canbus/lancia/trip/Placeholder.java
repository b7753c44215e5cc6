/*
 * Empty class with no members or behaviour of its own.
 */
package tdg.ru.canbus.lancia.trip;

class Placeholder {
}
