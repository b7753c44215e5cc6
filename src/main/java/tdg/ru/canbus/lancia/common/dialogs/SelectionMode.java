/*
 * In Simple mode a file is confirmed on its first tap; otherwise the tap only highlights it.
 */
package tdg.ru.canbus.lancia.common.dialogs;

public enum SelectionMode {
    Multiple,
    Simple;
}
