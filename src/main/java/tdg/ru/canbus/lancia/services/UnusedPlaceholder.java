/*
 * Declares an empty package-private class with no fields or methods.
 */
package tdg.ru.canbus.lancia.services;

class UnusedPlaceholder {
}
