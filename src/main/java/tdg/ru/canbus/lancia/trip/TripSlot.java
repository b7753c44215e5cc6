/*
 * Selects which of the two trip counters a clear action resets.
 */
package tdg.ru.canbus.lancia.trip;

public enum TripSlot {
	TRIP_A,
	TRIP_B;
}
