/*
 * Base for monitors that read a CAN data stream on a background thread and publish each frame.
 * start compiles the frame pattern and creates the MonitorSender and CommandBus before calling
 * connect, so it must run before parseBuffer. startMonitoring runs MonitorRunnable, which calls
 * the subclass parseNext until it returns false or monitoring stops, and subclasses use
 * parseBuffer to cut frames from the collected text. Commands broadcast inside the app arrive at
 * onFrame through CommandBus and MonitorCallbackAdapter, and lifecycle events reach the UI through
 * MonitorHandler as codes 1 to 5.
 */
package tdg.ru.canbus.lancia.monitor;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tdg.ru.canbus.lancia.can.listener.CanValueListener;
import tdg.ru.canbus.lancia.monitor.canframe.CanFrameProtocol;
import tdg.ru.canbus.lancia.monitor.elm327.Elm327Protocol;
import tdg.ru.canbus.lancia.common.Destroyable;
import tdg.ru.canbus.lancia.common.FileLogger;
import tdg.ru.canbus.lancia.common.util.HexConverter;
import tdg.ru.canbus.lancia.resources.ApplicationPreferenceFragment;

public abstract class CanMonitor implements Destroyable{
    /**
     * Written by the loop thread and by stopMonitoring, so it is volatile.
     */
    volatile boolean monitoring;
    private MonitorHandler uiHandler;
    private CanValueListener valueListener;
    private Runnable loop = new MonitorRunnable(this);
    private Pattern pattern;
    private MonitorSender sender;
    private Context context;
    private boolean destroyed;
    private Thread thread;
    private CommandListener callback = new MonitorCallbackAdapter(this);
    private CommandBus commandBus;
    /**
     * Set true by MonitorRunnable as its last step; stopMonitoring spins on it.
     */
    volatile boolean loopFinished;

    protected abstract boolean canStart();
    protected abstract void release();
    protected abstract void connect() throws InterruptedException;
    protected abstract void onMonitoringEnd();

    public static CanMonitor create(Context context) {
        CanMonitor monitor;
        // Type 0 gives Elm327Protocol and 1 gives CanFrameProtocol; any other value returns null,
        // which callers must handle.
        switch (ApplicationPreferenceFragment.getOdbDeviceType(context)) {
            case 0:
                monitor = new Elm327Protocol(context);
                break;
            case 1:
                monitor = new CanFrameProtocol(context);
                break;
            default:
                monitor = null;
                break;
        }
        return monitor;
    }

    public abstract boolean parseNext(StringBuffer in);

    public CanMonitor(Context context) {
        this.context = context;
    }

    void notifyStart() {
        postMessage(1, null);
    }
    void notifyStop() {
        postMessage(2, null);
    }

    protected void postMessage(int what, String message) {
        if (uiHandler != null) {
            Message msg = uiHandler.obtainMessage(what);
            if (message != null) {
                Bundle bundle = new Bundle();
                bundle.putString("message", message);
                msg.setData(bundle);
            }
            // The text travels under the key message and is delivered 5 ms later on the handler's
            // thread; nothing is posted before setMonitorListener.
            this.uiHandler.sendMessageDelayed(msg, 5L);
        }
    }
    protected void postError(String text) {
        postMessage(3, text);
    }
    protected void postStatus(String text) {
        postMessage(4, text);
    }

    protected void notifyInitialized() {
        FileLogger.logDebug(getClass(), "fireAfterInitialize");
        postMessage(5, null);
    }

    public void start() {
        postStatus(null);
        pattern = Pattern.compile(getFramePattern(), Pattern.CASE_INSENSITIVE);
        sender = new MonitorSender(getContext());
        commandBus = new CommandBus(getContext());
        commandBus.setListener(callback);
        try {
            connect();
        } catch (Exception e) {
            postError(e.getMessage());
        }
    }

    // A 3-digit CAN id with its data bytes, followed by the next id
    protected String getFramePattern() {
        // The lookahead keeps the last frame in the buffer until the next id arrives: 6E3 01 02
        // 3E0 yields 6E3 01 02 and leaves 3E0 for later.
        return "([0-9A-F]{3} (?:[0-9A-F]{2} )+)(?=[0-9A-F]{3}).*";
    }

    public void setValueListener(CanValueListener target) {
        valueListener = target;
    }

    public void setMonitorListener(MonitorListener target) {
        uiHandler = new MonitorHandler(target);
    }

    protected abstract void onFrame(int canId, String content) throws IOException;

    protected boolean parseBuffer(StringBuffer buf) {
        Matcher frameMatcher = pattern.matcher(buf);
        if (frameMatcher.find()) {
            String frame = frameMatcher.group(1).trim();
            // The id is the first token read as hex, so 6E3 gives 1763.
            int canId = HexConverter.parseHex(frame.split(" ")[0]);
            sender.publishValue(canId, frame);
            // Deletes through the end of the frame, dropping any text before it; the space after
            // it stays.
            int from = buf.indexOf(frame);
            buf.delete(0, from + frame.length());
            return true;
        }
        return false;
    }

    @Override
    public void destroy() {
        if (!destroyed) {
            destroyed = true;
            // Cleared first, so a destroyed monitor reports nothing more.
            uiHandler = null;
            // The command bus goes before the loop stops, so no command reaches onFrame during
            // shutdown; release runs only after stopMonitoring.
            commandBus.destroy();
            commandBus = null;
            try {
                stopMonitoring();
            } catch (Exception e) {
                FileLogger.logException(getClass(), "OnDestroy", e);
            }
            thread = null;
            loop = null;
            if (sender != null) sender.destroy();
            sender = null;
            release();
            context = null;
            valueListener = null;
        }
    }

    public Context getContext() {
        return context;
    }

    public CanValueListener getValueListener() {
        return valueListener;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public boolean isMonitoring() {
        return monitoring;
    }

    public void startMonitoring() {
        if (isDestroyed()) return;
        notifyStart();
        FileLogger.logDebug(getClass(), "monitoring start()");
        // An older loop thread is stopped and waited for before the next one starts; both run the
        // same MonitorRunnable.
        if (this.thread != null && this.thread.isAlive()) {
            stopMonitoring();
            FileLogger.logDebug(getClass(), "monitoring stop()");
        }
        // Cleared here; the new thread sets it true only after canStart succeeds.
        monitoring = false;
        thread = new Thread(loop);
        thread.start();
    }

    public void stopMonitoring() {
        notifyStop();
        // Waits only when the loop really started; if canStart failed, monitoring is false and
        // this returns at once.
        if (this.isMonitoring()) {
            if (thread != null && thread.isAlive()) {
                FileLogger.logDebug(getClass(), "stoppingMonitoring - EXECUTE");
                monitoring = false;
                // Busy-waits until MonitorRunnable sets loopFinished after onMonitoringEnd.
                while (!loopFinished) { }
                thread = null;
            }
        }
    }
}
