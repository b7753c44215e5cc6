/*
 * Receives either one confirmed entry's path string or the current directory path, together with a
 * result the receiver can mark as an error.
 */
package tdg.ru.canbus.lancia.common.dialogs;

public interface SelectionCallback {
    void onPathConfirmed(String filePath, SelectionResult result);
    void onNameConfirmed(String fileName, SelectionResult result);
}
