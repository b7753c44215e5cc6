/*
 * CAN monitor for an ELM327 adapter driven by AT commands over the value listener's byte stream.
 * connect resets the adapter and sends the configuration list, retrying the whole sequence, before
 * notifying initialization; canStart then sets a pass-all filter and enters ATMA monitoring.
 * During monitoring parseNext appends cleaned, uppercased chunks to the shared buffer and hands
 * them to parseBuffer, while onFrame interrupts monitoring to transmit a frame and then restarts
 * it. Reads poll available() with 3000 ms limits, and I/O failures are rethrown unchecked through
 * sneakyThrow, with lastCommand naming the command in timeout messages.
 */
package tdg.ru.canbus.lancia.monitor.elm327;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Pattern;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.FileLogger;
import tdg.ru.canbus.lancia.common.util.HexConverter;
import tdg.ru.canbus.lancia.common.util.JoinUtils;
import tdg.ru.canbus.lancia.monitor.CanMonitor;

public class Elm327Protocol extends CanMonitor {

    public Elm327Protocol(Context context) {
        super(context);
    }

    @Override
    protected void connect() throws InterruptedException {
        final int attempts = 3;
        // Sent in order after each reset; every command must answer with "OK>", or the attempt is
        // abandoned.
        final String[] commands = new String[]{
                "ATE1",
                "ATL0",
                "ATH1",
                "ATS1",
                "ATSPC",
                "ATCAF0",
                "ATCFC0",
                "ATCRA7CF",
                "ATSH7B0",
                "ATAT1",
                "ATAL"
        };

        // инициализация устройства
        for (int attempt = 0; attempt <= attempts; attempt++) {
            // attempt runs from 0 to 3, so there are up to four passes; status is posted only for
            // retries, reading "1 of 3" to "3 of 3".
            if (attempt > 0)
                postStatus(String.format("Initialize ELM327 %s of %s", attempt, attempts));
            // A zero byte followed by draining discards any pending output before the reset.
            writeCommand(null);
            readAll();
            // The reset counts as answered when either ">" or the "AT+BRSF=24" text arrives.
            sendAndWait("ATZ", false, ">", "AT+BRSF=24");
            boolean error = false;
            for (String command : commands) {
                // Destruction ends initialization without notifying or posting an error.
                if (isDestroyed()) return;
                try {
                    sendAndWait(command, false, "OK>");
                } catch (Exception e) {
                    FileLogger.logException(getClass(), "initializeELM327", e);
                    error = true;
                    // last attempt failed
                    if (attempt >= attempts) {
                        try {
                            writeCommand("ATZ");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        FileLogger.logError(getClass(), "initializeELM327Protocol", String.format("Wrong initialize message %s", command));
                        postError(getContext().getString(R.string.error_in_initialization_monitor));
                        return;
                    }
                    break;
                }
            }
            // A failed command breaks out of the list, and the next attempt resets and resends the
            // whole list.
            if (!error) break;
        }

        notifyInitialized();
    }

    @Override
    protected boolean canStart() {
        boolean resend = false;
        // Up to three tries; a failure is retried only while monitoring has not started, and true
        // is returned even if every try failed, false only on destruction.
        for (int attempt = 0; attempt < 3; attempt++) {
            if (isDestroyed()) return false;
            resend = false;
            try {
                sendStartMonitoring();
            } catch (Exception e) {
                FileLogger.logDebugException(getClass(), "restart monitoring, try " + (attempt + 1) + " of 3", e);
                if (!isMonitoring()) resend = true;
            }
            if (!resend) break;
        }
        return true;
    }

    @Override
    protected void release() {

    }

    private StringBuffer readUntil(String... values) {
        try {
            if (isDestroyed())
                throw new Exception(getContext().getString(R.string.ex_socket_not_created));

            StringBuffer result = new StringBuffer();
            long startTime = System.currentTimeMillis();
            do {
                result.append(readChunk());
                for (String v : values) {
                    if (result.indexOf(v) >= 0) {
                        return result;
                    }
                }
            } while ((System.currentTimeMillis() - startTime) <= 3000);
            throw new Exception(String.format("Reading until %s %s %s : BUT IN BUFFER : %s",
                    TextUtils.isEmpty(lastCommand) ? "" : lastCommand,
                    getContext().getString(R.string.timeout),
                    JoinUtils.join(values, ","), result.toString()
            ));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private void sendCommand(String command, boolean sendEmpty) {
        writeCommand(command);
        if (sendEmpty && !TextUtils.isEmpty(command)) writeCommand(null);
    }

    private void sendAndWait(String command, boolean sendEmpty, String... waitingVals) throws InterruptedException {
        sendCommand(command, sendEmpty);
        StringBuffer result = readUntil(waitingVals);

        // A reply containing "STOPPED>" makes the same command be sent again, repeating until a
        // reply lacks it.
        if (command != null && result.indexOf("STOPPED>") >= 0) {
            FileLogger.logDebug(getClass(), "writeWaitingResult : RESEND COMMAND : " + command + " Because result value:" + result.toString());
            sendAndWait(command, sendEmpty, waitingVals);
        }
        // Late output is drained after a short pause so it does not leak into the next command's
        // reply.
        Thread.sleep(100);
        readAll();
    }


    private String lastCommand;

    private void writeCommand(String command) {
        try {
            // Remembered for error messages; an empty command is recorded as "EMPTY".
            lastCommand = TextUtils.isEmpty(command) ? "EMPTY" : command;
            FileLogger.logDebug(getClass(), "write message: " + lastCommand);
            if (isDestroyed())
                throw new Exception(getContext().getString(R.string.ex_socket_not_created));
            // An empty command is sent as a single zero byte, others as ASCII text ending in CR.
            if (TextUtils.isEmpty(command)) {
                getValueListener().writeByte((byte) 0);
            } else {
                getValueListener().write(command.concat("\r").getBytes("US-ASCII"));
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private StringBuffer readAll() {
        try {
            if (isDestroyed()) {
                throw new Exception(getContext().getString(R.string.ex_socket_not_created));
            }
            FileLogger.logDebug(getClass(), "Read All");
            StringBuffer result = new StringBuffer();
            long startTime = System.currentTimeMillis();
            // Drains only what is already available, stopping after 3000 ms; returns an empty
            // buffer when nothing is waiting.
            while (getValueListener() != null && getValueListener().available() > 0) {
                result.append(readChunk());
                if ((System.currentTimeMillis() - startTime) > 3000)
                    break;
            }

            return result;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private StringBuffer readChunk() {
        try {
            long time = System.currentTimeMillis();
            int available = 0;
            // Polls every millisecond until data is available, failing after 3000 ms; a null
            // listener returns null.
            while (available <= 0) {
                if (getValueListener() == null) return null;
                available = getValueListener().available();
                if (available > 0) break;
                else
                    Thread.sleep(1);
                if ((System.currentTimeMillis() - time) > 3000)
                    throw new Exception("Read from buffer " + (TextUtils.isEmpty(lastCommand) ? "" : lastCommand) + " " + getContext().getString(R.string.wait_data_timeout));
            }

            // Reads at most 1024 bytes per call; CR and LF are removed and runs of spaces
            // collapsed to one.
            byte[] buffer = new byte[1024];
            int count = getValueListener().read(buffer);
            byte[] result = new byte[count];
            System.arraycopy(buffer, 0, result, 0, result.length);

            StringBuffer builder = new StringBuffer();
            builder.append(new String(result, "US-ASCII"));
            String unbroken = Pattern.compile("[\r\n]+", Pattern.CASE_INSENSITIVE).matcher(builder).replaceAll("");
            String text = Pattern.compile(" {2,}", Pattern.CASE_INSENSITIVE).matcher(unbroken).replaceAll(" ");
            builder.setLength(0);
            builder.append(text);
            return builder;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    protected void onFrame(int canId, final String data) {
        // Monitoring is stopped so the adapter accepts commands. The header is then set to the ID
        // as three hex digits and the data is written, and monitoring restarts even if a step
        // failed.
        stopMonitoring();
        try {
            writeCommand(null);
            Thread.sleep(100);
            sendAndWait(String.format("ATSH%s", HexConverter.toHexPadded(canId, 3)), false, "OK>");
            Thread.sleep(100);
            writeCommand(data);
            Thread.sleep(100);
            writeCommand(null);
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        startMonitoring();
    }


    /*Parsing line*/

    @Override
    public boolean parseNext(StringBuffer buffer) {
        try {
            // A null chunk or a read timeout is logged and reported as true, leaving the buffer
            // unchanged.
            buffer.append(readChunk().toString().toUpperCase(Locale.ENGLISH));
        } catch (Exception e) {
            FileLogger.logDebugException(getClass(), "onMonitoringStreamParse", e);
            return true;
        }

        if (buffer.indexOf("STOPPED>") >= 0) {
            FileLogger.logDebug(getClass(), "onMonitoringStreamParse read STOPPED> message in buffer");
            return false;
        }

        while (buffer.length() != 0) {
            // On overflow the buffered text is discarded and ATMA is resent to resume monitoring.
            if (buffer.indexOf("BUFFER FULL>") >= 0) {
                buffer.setLength(0);
                FileLogger.logDebug(getClass(), "monitoring Buffer full restart");
                try {
                    writeCommand("ATMA"); /*restart monitoring*/
                } catch (Exception ex) {
                    ex.printStackTrace();
                    postError(ex.getMessage());
                }
                break;
            }
            if (!parseBuffer(buffer))
                break;
        }
        return true;
    }

    private void sendStartMonitoring() throws InterruptedException {
        // Filter FFF with mask 000 lets every ID through; ATMA is written without waiting, since
        // its reply is the monitoring stream.
        sendAndWait("ATCF FFF", false, ">");
        sendAndWait("ATCM 000", false, ">");
        writeCommand("ATMA");
        FileLogger.logDebug(getClass(), "sendStartMonitoringCommandToCan");
    }

    @Override
    protected void onMonitoringEnd() {
        try {
            // A zero byte stops ATMA; the reply up to "STOPPED>" or ">", plus any remainder, is
            // drained and logged.
            sendCommand(null, false);
            StringBuffer reply = readUntil("STOPPED>", ">").append(readAll());
            FileLogger.logDebug(getClass(), reply.toString());
        } catch (Exception e) {
            e.printStackTrace();
            postError(e.getMessage());
        }

    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates as is; the
        // return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
