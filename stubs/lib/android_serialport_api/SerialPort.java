// Stand-in for the JNI serial-port library: opens the device file; system property serialport.devDir maps /dev/NAME to DIR/NAME.
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private final FileInputStream mFileInputStream;
    private final FileOutputStream mFileOutputStream;

    /**
     * Baud rate and flags are ignored here, while the library's native open sets the port's line
     * speed and uses the flags.
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        String devDir = System.getProperty("serialport.devDir");
        if (devDir != null && device.getPath().startsWith("/dev/")) {
            device = new File(devDir, device.getPath().substring(5));
        }
        mFileInputStream = new FileInputStream(device);
        try {
            mFileOutputStream = new FileOutputStream(device);
        } catch (IOException e) {
            mFileInputStream.close();
            throw e;
        }
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            mFileInputStream.close();
        } catch (IOException ignored) {
        }
        try {
            mFileOutputStream.close();
        } catch (IOException ignored) {
        }
    }
}
