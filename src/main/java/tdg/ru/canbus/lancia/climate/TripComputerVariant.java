/*
 * Adds nothing of its own and decodes and reports trips exactly as TripComputer does.
 */
package tdg.ru.canbus.lancia.climate;

public class TripComputerVariant extends TripComputer {
}
