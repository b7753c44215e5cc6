package tdg.ru.canbus.lancia.host;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the USB "MAD" CAN adapter (a device: it is not rebuilt here). It adds a device with
 * the given product and vendor ids and one interface with bulk IN and OUT endpoints to
 * Robolectric's UsbManager. Robolectric's connection shadow has no bulk IN side, so the Connection
 * shadow below (register it with {@code @Config(shadows = MadUsbAdapter.Connection.class)}) hands
 * bulk transfers to the adapter: the app's OUT bytes are "%04X <value>\r" lines and are recorded;
 * IN transfers return the frames the caller gives, over and over as the bus repeats them, each as
 * "<id> <B1> ... <Bn>#<cs>L<len>P" (cs the XOR of the non-space characters, len their count, hex).
 */
public class MadUsbAdapter {

    private static volatile MadUsbAdapter attached;

    private final List<String> lines = new CopyOnWriteArrayList<>();
    private final StringBuilder line = new StringBuilder();
    private volatile List<String> frames = Collections.emptyList();
    private int next;

    public MadUsbAdapter(int productId, int vendorId) {
        UsbInterface bulk = new UsbInterface(0, 0, "CAN", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        bulk.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "CAN", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{bulk});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, "MAD",
                "CAN adapter", "1.0", new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        attached = this;
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
    }

    public void setFrames(List<String> frames) {
        this.frames = new ArrayList<>(frames);
    }

    /** The lines the app has sent, in order. */
    public List<String> received() {
        return lines;
    }

    private int transfer(boolean in, byte[] buffer, int length, int timeout) throws InterruptedException {
        if (!in) {
            synchronized (line) {
                for (int i = 0; i < length; i++) {
                    if (buffer[i] == '\r') {
                        lines.add(line.toString());
                        line.setLength(0);
                    } else {
                        line.append((char) buffer[i]);
                    }
                }
            }
            return length;
        }
        List<String> bus = frames;
        if (bus.isEmpty()) {
            Thread.sleep(timeout);
            return -1;
        }
        Thread.sleep(5);
        byte[] frame = format(bus.get(next++ % bus.size())).getBytes();
        int n = Math.min(length, frame.length);
        System.arraycopy(frame, 0, buffer, 0, n);
        return n;
    }

    private static String format(String frame) {
        String value = frame.trim();
        int cs = 0, len = 0;
        for (char c : value.toCharArray()) {
            if (c != ' ') {
                cs ^= c;
                len++;
            }
        }
        return String.format("%s#%XL%XP", value, cs, len);
    }

    /** Bulk transfers of the connection the app opens go to the attached adapter. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            try {
                return attached.transfer(endpoint.getDirection() == UsbConstants.USB_DIR_IN, buffer, length, timeout);
            } catch (InterruptedException e) {
                return -1;
            }
        }
    }
}
