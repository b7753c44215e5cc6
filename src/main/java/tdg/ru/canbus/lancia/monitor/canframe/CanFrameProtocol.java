/*
 * CAN monitor for a device that sends text frames. connect reports initialization at once, onFrame
 * writes the ID and data as one CR-terminated ASCII line, and parseNext turns incoming bytes into
 * checked frames for the inherited parseBuffer. Text accumulates in the caller's StringBuffer
 * across calls, so a frame split between reads is completed on a later call. Frames are delimited
 * by 'P' and carry an XOR checksum and a length after '#', both verified before parsing.
 */
package tdg.ru.canbus.lancia.monitor.canframe;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.regex.Pattern;

import tdg.ru.canbus.lancia.common.FileLogger;
import tdg.ru.canbus.lancia.common.util.HexConverter;
import tdg.ru.canbus.lancia.monitor.CanMonitor;

public class CanFrameProtocol extends CanMonitor {

    private ByteBuffer inputBuffer;

    public CanFrameProtocol(Context context) {
        super(context);
        // read() fills this buffer's backing array directly, and release() drops it.
        inputBuffer = ByteBuffer.allocate(16384);
    }


    @Override
    protected void connect() {
        notifyInitialized();
    }


    @Override
    protected void onFrame(int canId, String data) throws IOException {
        String full = String.format("%s %s", HexConverter.toHexPadded(canId, 4), data);
        getValueListener().write(full.concat("\r").getBytes("US-ASCII"));
    }

    @Override
    protected boolean canStart() {

        return true;
    }

    @Override
    protected void release() {
        inputBuffer = null;
    }

    @Override
    protected void onMonitoringEnd() {

    }

    @Override
    public boolean parseNext(StringBuffer textBuffer) {
        int count;
        byte[] buffer;
        try {
            buffer = inputBuffer.array();
            count = getValueListener().read(buffer);
            // When nothing is read, or the read fails, the text buffer is left untouched and true
            // is still returned.
            if (count <= 0) return true;
        } catch (Exception e) {
            return true;
        }
        buffer = new byte[count];
        // get reads from position 0, which the clear() below restores, so it copies the count bytes
        // read() placed at the array start.
        inputBuffer.get(buffer,0,count);
        String result = null;
        try {
            result = new String(buffer,"US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String unbroken = Pattern.compile("[\r\n]+", Pattern.CASE_INSENSITIVE).matcher(result).replaceAll("");
        String text = Pattern.compile(" {2,}", Pattern.CASE_INSENSITIVE).matcher(unbroken).replaceAll(" ");
        textBuffer.append(text);

        // split drops a trailing empty piece, so the last element is kept as the unfinished
        // remainder even when it ends in P. After "F1P" the buffer stays "F1P" and nothing is
        // parsed; after a further "F2P" it holds "F1PF2P", F1 is parsed and "F2P" is kept.
        String[] lines = textBuffer.toString().split("P");

        if (textBuffer.length() != 0) {
            boolean last_ok = textBuffer.substring(textBuffer.length() - 1).equals("P");
            textBuffer.setLength(0);
            textBuffer.append(lines[lines.length - 1]).append(last_ok ? "P" : "");

            for (int index = 0; index < lines.length - 1; index++) {
                String line = lines[index];
                // A frame is "data#checksumLlength"; a piece without exactly one '#' is ignored.
                String[] values = line.split("#");
                if (values.length == 2) {
                    String value = values[0].trim();
                    boolean cont = true;
                    values = values[1].split("L");
                    int len = 0;
                    char cs = 0;
                    // XOR and count of the non-space bytes of the data, e.g. "1 2" gives length 2
                    // and checksum 0x31^0x32 = 0x03.
                    for (int i = 0; i < value.length(); i++) {
                        byte b = value.getBytes()[i];
                        if (b != 32) {
                            len++;
                            cs ^= b;
                        }
                    }
                    // frames with a wrong checksum or length are skipped
                    if (values.length >= 2) {
                        if (HexConverter.parseHex(values[0]) != cs || len != HexConverter.parseHex(values[1])) cont = false;
                    }
                    if (cont) {
                        // The appended " 000 " supplies the following ID that getFramePattern's
                        // lookahead needs; parseBuffer returning false stops the rest of this
                        // batch.
                        if (!parseBuffer(new StringBuffer(value + " 000 "))) break;
                    }
                }
            }
        } else {
            FileLogger.logDebug(getClass(), "buffer TEST Exception "+ text.length());
            ((Buffer) inputBuffer).clear();
            return true;
        }
        ((Buffer) inputBuffer).clear();
        return true;
    }

    @Override
    protected String getFramePattern() {
        // Captures an ID of three or four hex digits followed by space-separated hex bytes, only
        // when another ID follows; e.g. "1A2 01 02 000 " captures "1A2 01 02 ".
        return "([0-9A-F]{3,4} (?:[0-9A-F]{2} )+)(?=[0-9A-F]{3,4}).*";
    }
}
