/*
 * Declares an empty package-private class that holds no members, state or behavior.
 */
package tdg.ru.canbus.lancia.multimedia.rk30sdk;

class Rk30Stub
{
}
