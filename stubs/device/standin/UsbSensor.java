// Stand-in for the USB HID sensor of old machines: the device (for ShadowUsbManager) and a Robolectric shadow of its UsbDeviceConnection.
package standin;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

public class UsbSensor {
    private static final Map<UsbDevice, UsbSensor> SENSORS = Collections.synchronizedMap(new IdentityHashMap<>());

    public final UsbDevice device;
    private final BlockingQueue<byte[]> in = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private volatile int claimed;

    /** A HID device (interface class 3, subclass 0, protocol 0) with interrupt IN and OUT endpoints of 64 bytes. */
    public UsbSensor(int vendorId, int productId, final String serial) {
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration config = new UsbConfiguration(1, "HID", 0x80, 50);
        config.setInterfaces(new UsbInterface[]{hid});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, "sensor", "sensor", "1.00",
                new UsbConfiguration[]{config}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        SENSORS.put(device, this);
    }

    /** Queues packets (64 bytes each) for the IN endpoint, in order. */
    public void queue(byte[]... packets) {
        Collections.addAll(in, packets);
    }

    /** All bytes the app wrote to the OUT endpoint. */
    public synchronized byte[] sent() {
        return out.toByteArray();
    }

    /** How many claims of its interface are not yet released. */
    public int claimed() {
        return claimed;
    }

    /** The connection the app gets from UsbManager.openDevice; register with @Config(shadows = UsbSensor.Connection.class). */
    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        @RealObject
        private UsbDeviceConnection connection;

        private UsbSensor sensor() {
            return SENSORS.get(ReflectionHelpers.<UsbDevice>getField(connection, "mDevice"));
        }

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            // Any interface and either force value count as a claim whenever the device is
            // registered, while the real UsbDeviceConnection asks the kernel for that interface
            // and can fail.
            if (sensor() != null) sensor().claimed++;
            return sensor() != null;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            if (sensor() != null) sensor().claimed--;
            return sensor() != null;
        }

        /** IN: the next queued packet, or -1 after the timeout (0 waits without limit); OUT: recorded. */
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            UsbSensor sensor = sensor();
            // OUT transfers ignore the timeout and always return the full length at once, while
            // the real call can time out or fail and return -1.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                synchronized (sensor) {
                    sensor.out.write(buffer, 0, length);
                }
                return length;
            }
            try {
                byte[] packet = timeout == 0 ? sensor.in.take() : sensor.in.poll(timeout, TimeUnit.MILLISECONDS);
                if (packet == null) return -1;
                int n = Math.min(length, packet.length);
                System.arraycopy(packet, 0, buffer, 0, n);
                return n;
            } catch (InterruptedException e) {
                return -1;
            }
        }

        @Implementation
        protected String getSerial() {
            return sensor().device.getSerialNumber();
        }
    }
}
