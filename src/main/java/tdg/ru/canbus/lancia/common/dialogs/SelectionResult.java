/*
 * Carries the receiver's verdict back to the caller. It reports no error and a null message until
 * setResult is called.
 */
package tdg.ru.canbus.lancia.common.dialogs;

@SuppressWarnings("UnusedDeclaration")
public class SelectionResult {
    private boolean error;
    private CharSequence message;

    final FileDialogBuilder builder;

    public SelectionResult(FileDialogBuilder builder) {
        this.builder = builder;
    }

    public CharSequence getMessage() {
        return message;
    }

    /**
     * The item listener reads both values after the callback returns.
     */
    public void setResult(boolean error, CharSequence message) {
        this.error = error;
        this.message = message;
    }

    public boolean isError() {
        return error;
    }
}
