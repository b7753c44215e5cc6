/*
 * Chooses between listing every entry or only directories.
 */
package tdg.ru.canbus.lancia.common.dialogs;

public enum FileFilterMode {
    all, directory
}
