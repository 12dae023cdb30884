// Stand-in for the USB ID-card reader (vendor 1024, product 50010) with its libsdtapi (DalviDorEngine) and libDecodeWlt (DecodeWlt), and the device's missing su (RootCommand), as Robolectric shadows.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.brameza.bluetooth.DecodeWlt;
import com.dalvidor.DalviDorEngine;
import com.dalvidor.RootCommand;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Simulates the reader in memory. plugIn and place set static state that the shadowed connection
 * and engine calls then read, so no USB traffic or native library is involved.
 */
public class IdCardReader {
    public static final int VENDOR_ID = 1024, PRODUCT_ID = 50010;
    // The reader's status codes: success, card found, port error, find, select and read failures.
    static final int OK = 0x90, FOUND = 0x9F, PORT_ERROR = 0x01, FIND_FAILED = 0x80, SELECT_FAILED = 0x81, READ_FAILED = 0x41;

    private static final Map<Integer, UsbDevice> descriptors = new ConcurrentHashMap<>();
    private static final Set<Integer> openPorts = ConcurrentHashMap.newKeySet();
    private static volatile byte[][] card;
    private static volatile boolean found, selected;

    /** Plugs the reader into the USB host, with or without the app's permission, with no card on it. */
    public static UsbDevice plugIn(Context context, boolean permission) {
        descriptors.clear();
        openPorts.clear();
        card = null;
        UsbDevice reader = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0, 0, 0, null, null,
                "1.0", new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return null;
            }
        });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(reader, permission);
        return reader;
    }

    /** Places a card on the reader: its 256-byte text block, photo (WLT) and fingerprint bytes. */
    public static void place(byte[] text, byte[] photo, byte[] fingerprint) {
        card = new byte[][]{text, photo, fingerprint};
        found = selected = false;
    }

    /** A USB connection: the host hands out a descriptor for the device it opened. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @RealObject
        UsbDeviceConnection real;
        private int fd;

        @Implementation
        protected int getFileDescriptor() {
            // Android returns the kernel file descriptor of the opened device. This shadow instead
            // makes up a number from 100 upward, one per connection, and records the device so
            // SDT_OpenPort can check its vendor and product IDs.
            if (fd == 0) {
                fd = 100 + descriptors.size();
                descriptors.put(fd, ReflectionHelpers.<UsbDevice>getField(real, "mDevice"));
            }
            return fd;
        }
    }

    /** libsdtapi: port, find, select and read of the card on the reader. */
    @Implements(DalviDorEngine.class)
    public static class Engine {
        @Implementation
        protected int SDT_OpenPort(int port) {
            UsbDevice device = descriptors.get(port);
            if (device == null || device.getVendorId() != VENDOR_ID || device.getProductId() != PRODUCT_ID) return PORT_ERROR;
            openPorts.add(port);
            return OK;
        }

        @Implementation
        protected int SDT_ClosePort(int port) {
            return openPorts.remove(port) ? OK : PORT_ERROR;
        }

        @Implementation
        protected int SDT_StartFindIDCard(int port, byte[] iin, int ifOpen) {
            if (!openPorts.contains(port)) return PORT_ERROR;
            found = card != null;
            selected = false;
            return found ? FOUND : FIND_FAILED;
        }

        @Implementation
        protected int SDT_SelectIDCard(int port, byte[] sn, int ifOpen) {
            if (!openPorts.contains(port)) return PORT_ERROR;
            selected = found && card != null;
            return selected ? OK : SELECT_FAILED;
        }

        @Implementation
        protected int SDT_ReadBaseFPMsg(int port, byte[] text, int[] textLen, byte[] photo, int[] photoLen,
                                        byte[] fingerprint, int[] fingerprintLen, int ifOpen) {
            if (!openPorts.contains(port)) return PORT_ERROR;
            byte[][] c = card;
            if (!selected || c == null) return READ_FAILED;
            textLen[0] = copy(c[0], text);
            photoLen[0] = copy(c[1], photo);
            fingerprintLen[0] = copy(c[2], fingerprint);
            return OK;
        }

        private static int copy(byte[] from, byte[] to) {
            int n = Math.min(from.length, to.length);
            System.arraycopy(from, 0, to, 0, n);
            return n;
        }
    }

    /** libDecodeWlt: loaded; writes a 102x126 24-bit BMP whose pixel rows are the photo file's bytes in turn. */
    @Implements(DecodeWlt.class)
    public static class Decoder {
        @Implementation
        protected static void __staticInitializer__() {
            ReflectionHelpers.setStaticField(DecodeWlt.class, "loaded", true);
        }

        @Implementation
        protected int Wlt2Bmp(String wltFile, String bmpFile) {
            try {
                byte[] wlt = Files.readAllBytes(new File(wltFile).toPath());
                if (wlt.length == 0) return -1;
                int w = 102, h = 126, row = (w * 3 + 3) & ~3;
                ByteBuffer bmp = ByteBuffer.allocate(54 + row * h).order(ByteOrder.LITTLE_ENDIAN);
                bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(54).putInt(40).putInt(w)
                        .putInt(h).putShort((short) 1).putShort((short) 24).putInt(0).putInt(row * h).putInt(2835)
                        .putInt(2835).putInt(0).putInt(0);
                for (int y = 0, i = 0; y < h; y++, bmp.position(54 + y * row)) {
                    for (int x = 0; x < w * 3; x++) bmp.put(wlt[i++ % wlt.length]);
                }
                Files.write(new File(bmpFile).toPath(), bmp.array());
                return 1;
            } catch (IOException e) {
                return -1;
            }
        }
    }

    /** The reader's host has no su, so root commands fail as they do on an unrooted device. */
    @Implements(RootCommand.class)
    public static class NoSu {
        @Implementation
        protected static int runCommand(String command) {
            return -1;
        }
    }
}
