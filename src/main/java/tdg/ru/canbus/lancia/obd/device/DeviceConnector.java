/*
 * Gives the monitor protocols a byte channel to an OBD adapter, over a Bluetooth RFCOMM socket or
 * a pair of USB bulk endpoints, behind the CanValueListener calls. create() builds an instance
 * from the stored settings, and setListener() supplies the receiver of connection events.
 * connect() hands the open to a worker thread, which publishes the port and then appends each
 * chunk it reads to a shared 16 KB buffer that read() drains from the front. disconnect() marks
 * the connector closed, detaches and closes the port, and wakes any caller blocked in read(). The
 * worker then ends without reporting anything.
 */
package tdg.ru.canbus.lancia.obd.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.can.listener.CanValueListener;
import tdg.ru.canbus.lancia.common.FileLogger;
import tdg.ru.canbus.lancia.resources.ApplicationPreferenceFragment;

/**
 * Connection to the adapter chosen in the settings: type 0 is a Bluetooth ELM327 at a MAC address,
 * type 1 the USB "MAD" adapter stored as "productId:vendorId". One thread opens the port and then
 * keeps reading it into a buffer that available() and read() serve. Callbacks run on the main
 * looper; none is delivered after disconnect().
 */
public class DeviceConnector implements CanValueListener {

    /**
     * Standard Serial Port Profile UUID, which RFCOMM uses to reach the adapter's serial service.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final int type;
    private final String address;
    /**
     * Every connection event is posted through this main-looper handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ConnectionCallback listener;
    private Port port;
    /**
     * Volatile because the worker thread and the posted runnables read it without taking the
     * buffer lock.
     */
    private volatile boolean closed;
    /**
     * Holds the bytes received but not yet read. Its monitor also guards count and the publishing
     * of port.
     */
    private final byte[] buffer = new byte[16384];
    /**
     * Number of valid bytes at the start of buffer. Bytes from count onward are stale.
     */
    private int count;

    /** The byte pipe under the connector: read gives -1 at the end of the stream, 0 when nothing came. */
    private interface Port extends Closeable {
        int read(byte[] data) throws IOException;

        void write(byte[] data) throws IOException;
    }

    private DeviceConnector(Context context, int type, String address) {
        this.context = context;
        this.type = type;
        this.address = address;
    }

    /**
     * Null when no device is stored or its type is unknown.
     */
    public static DeviceConnector create(Context context) {
        String address = ApplicationPreferenceFragment.getOdbDeviceAddress(context);
        int type = ApplicationPreferenceFragment.getOdbDeviceType(context);
        // An empty address or a type other than 0 or 1 gives null, so callers must check the
        // result before connecting.
        if (TextUtils.isEmpty(address) || (type != 0 && type != 1)) return null;
        return new DeviceConnector(context, type, address);
    }

    public void setListener(ConnectionCallback listener) {
        this.listener = listener;
    }

    public void connect() {
        // The connecting event is queued before the thread starts. It is delivered only if a
        // listener is set by the time the main looper runs it.
        post(0, "Connecting to " + address);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Port opened;
                try {
                    opened = type == 0 ? openBluetooth() : openUsb();
                } catch (Exception e) {
                    FileLogger.logException(DeviceConnector.class, "connect", e);
                    // On a failed open only the error event is sent, and port stays null, so
                    // write() keeps throwing "Not connected".
                    post(2, e.getMessage());
                    return;
                }
                synchronized (buffer) {
                    // Setting the port under the lock means disconnect() sees either no port or
                    // this one.
                    port = opened;
                }
                // When disconnect() ran during the open it found no port, so the worker closes the
                // new port itself and sends no connected event.
                if (closed) {
                    close(opened);
                    return;
                }
                post(1, "Connected to " + address);
                readLoop(opened);
            }
        }, "DeviceConnector").start();
    }

    public void disconnect() {
        Port p;
        // closed is set before the port is taken, so the reader loop and the queued callbacks
        // stop. notifyAll ends any wait in read() early.
        synchronized (buffer) {
            closed = true;
            p = port;
            port = null;
            buffer.notifyAll();
        }
        // Closing the port makes a pending port read return or fail, which lets readLoop exit. No
        // event follows because closed is already set.
        if (p != null) close(p);
    }

    @Override
    public void writeByte(byte value) throws IOException {
        write(new byte[]{value});
    }

    @Override
    public void write(byte[] data) throws IOException {
        // Reads the field without the lock. A caller that writes before the connected event, or
        // after disconnect(), gets an IOException.
        Port p = port;
        if (p == null) throw new IOException("Not connected");
        p.write(data);
    }

    @Override
    public int available() {
        synchronized (buffer) {
            return count;
        }
    }

    @Override
    public int read(byte[] data) {
        // At most one wait of up to 100 ms, and only when the buffer is empty. It then copies from
        // the front and shifts the rest down. For example, with count 10 and a 4-byte array it
        // returns 4 and moves the other 6 bytes to index 0. With nothing buffered it returns 0.
        synchronized (buffer) {
            // Waits even when closed, so a monitor still polling a dropped connector does not spin.
            if (count == 0) {
                try {
                    buffer.wait(100);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns whatever is buffered, usually 0.
                    Thread.currentThread().interrupt();
                }
            }
            int n = Math.min(count, data.length);
            System.arraycopy(buffer, 0, data, 0, n);
            count -= n;
            System.arraycopy(buffer, n, buffer, 0, count);
            return n;
        }
    }

    /**
     * Runs on the worker until disconnect(), an end of stream (-1) or an IOException. A
     * zero-length read only loops again.
     */
    private void readLoop(Port p) {
        byte[] chunk = new byte[1024];
        String reason = "Connection closed by device";
        try {
            int n;
            while (!closed && (n = p.read(chunk)) >= 0) {
                synchronized (buffer) {
                    // When the reader falls behind, the oldest bytes are dropped.
                    int drop = Math.max(0, count + n - buffer.length);
                    System.arraycopy(buffer, drop, buffer, 0, count - drop);
                    count -= drop;
                    System.arraycopy(chunk, 0, buffer, count, n);
                    count += n;
                    if (n > 0) buffer.notifyAll();
                }
            }
        } catch (IOException e) {
            reason = e.getMessage();
        }
        // After a disconnect() the loop ends silently. Otherwise the disconnected event carries
        // either the default text for -1 or the exception message.
        if (!closed) post(3, reason);
    }

    // 0 connecting, 1 connected, 2 connection error, 3 disconnected
    private void post(final int event, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // closed is checked when the runnable runs, not when it is posted. Events queued
                // just before disconnect() are therefore dropped as well.
                if (closed || listener == null) return;
                switch (event) {
                    case 0:
                        listener.onConnecting(message);
                        break;
                    case 1:
                        listener.onConnected(message);
                        break;
                    case 2:
                        listener.onConnectionError(message);
                        break;
                    // Code 3, and any other code, reports a disconnect.
                    default:
                        listener.onDisconnected(message);
                        break;
                }
            }
        });
    }

    /**
     * Close failures are ignored. Callers are already failing or shutting down.
     */
    private static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    private Port openBluetooth() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) throw new IOException(context.getString(R.string.no_bt_adapter));
        // address is used as the remote device's Bluetooth address. connect() blocks on the worker
        // thread until the socket opens or fails.
        final BluetoothSocket socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
        try {
            socket.connect();
        } catch (IOException e) {
            // The socket is closed before the failure is rethrown, so a failed attempt does not
            // leave it open.
            close(socket);
            throw e;
        }
        return new Port() {
            @Override
            public int read(byte[] data) throws IOException {
                return socket.getInputStream().read(data);
            }

            @Override
            public void write(byte[] data) throws IOException {
                socket.getOutputStream().write(data);
            }

            @Override
            public void close() throws IOException {
                socket.close();
            }
        };
    }

    private Port openUsb() throws IOException {
        final UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (final UsbDevice device : manager.getDeviceList().values()) {
            // Matches the stored "productId:vendorId" text built from decimal ids. For example,
            // product 5 and vendor 7 give "5:7".
            if (!address.equals(device.getProductId() + ":" + device.getVendorId())) continue;
            // Takes the first interface that has both a bulk IN and a bulk OUT endpoint. If an
            // interface has several of one direction, the last one wins.
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                final UsbInterface usbInterface = device.getInterface(i);
                UsbEndpoint in = null, out = null;
                for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                    else out = endpoint;
                }
                if (in == null || out == null) continue;
                final UsbDeviceConnection connection = manager.openDevice(device);
                if (connection == null) throw new IOException("No access to USB device " + address);
                // Claims the interface with force set to true. A refused claim closes the
                // connection and is reported as busy.
                if (!connection.claimInterface(usbInterface, true)) {
                    connection.close();
                    throw new IOException("USB device " + address + " is busy");
                }
                final UsbEndpoint bulkIn = in, bulkOut = out;
                return new Port() {
                    @Override
                    public int read(byte[] data) {
                        // 100 ms timeout. A negative result counts as an idle poll while the
                        // device is still listed, and as end of stream (-1) once it is gone, which
                        // ends readLoop.
                        int n = connection.bulkTransfer(bulkIn, data, data.length, 100);
                        // A failed transfer is a timeout while the device is still attached.
                        if (n < 0) return manager.getDeviceList().containsKey(device.getDeviceName()) ? 0 : -1;
                        return n;
                    }

                    @Override
                    public void write(byte[] data) throws IOException {
                        // A write that fails within 1000 ms becomes an IOException thrown to the
                        // protocol code.
                        if (connection.bulkTransfer(bulkOut, data, data.length, 1000) < 0)
                            throw new IOException("USB write failed");
                    }

                    @Override
                    public void close() {
                        connection.releaseInterface(usbInterface);
                        connection.close();
                    }
                };
            }
        }
        // Reached when no attached device matches the address, or when none of its interfaces has
        // both bulk endpoints.
        throw new IOException("USB device " + address + " not found");
    }
}
