package tdg.ru.canbus.lancia.can.listener;

import java.io.IOException;

/**
 * Byte port of the adapter that the monitor protocols write commands to and read replies from.
 */
public interface CanValueListener {

    void writeByte(byte value) throws IOException;

    void write(byte[] data) throws IOException;

    int available() throws IOException;

    /**
     * Copies buffered bytes into buffer, waiting briefly when none are there; 0 when none came.
     */
    int read(byte[] buffer) throws IOException;
}
