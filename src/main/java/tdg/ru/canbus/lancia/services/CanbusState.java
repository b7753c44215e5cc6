/*
 * Connection states. updateState broadcasts each state's ordinal, so reordering changes the values
 * receivers see.
 */
package tdg.ru.canbus.lancia.services;

/**
 * Класс CanbusState.
 */
public enum CanbusState {
	Error, NoConnection, Initialized, Connection, Paused, Worked
}
