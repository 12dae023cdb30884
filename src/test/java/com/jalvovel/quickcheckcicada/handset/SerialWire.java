/*
 * Links app and test through a socat pseudo-terminal pair. The app opens appEnd, while the test
 * writes to and reads from deviceEnd. A daemon thread copies every byte the app writes into a
 * buffer, and received() takes snapshots of that buffer. close stops socat and removes both links.
 */
package com.jalvovel.quickcheckcicada.handset;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A pty pair made by socat: the app opens /dev/NAME (mapped to NAME in serialport.devDir), the test plays the device on the other end. */
class SerialWire implements AutoCloseable {
    final File appEnd;
    private final File deviceEnd;
    private final Process socat;
    private final OutputStream toApp;
    /**
     * Shared between the reader thread and received(), so both lock on this buffer.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    SerialWire(String name) throws Exception {
        File dir = new File(System.getProperty("serialport.devDir"));
        dir.mkdirs();
        appEnd = new File(dir, name);
        deviceEnd = new File(dir, name + "-device");
        // raw and echo=0 pass bytes unchanged without echoing them back, and link= makes socat
        // create the two named paths.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + appEnd, "pty,raw,echo=0,link=" + deviceEnd)
                .redirectErrorStream(true).start();
        // socat creates the links asynchronously, so this polls up to 200 × 10 ms = 2 s for both
        // to appear.
        for (int i = 0; i < 200 && !(appEnd.exists() && deviceEnd.exists()); i++) Thread.sleep(10);
        toApp = new FileOutputStream(deviceEnd);
        final InputStream fromApp = new FileInputStream(deviceEnd);
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[256];
            try {
                // The loop ends when read returns -1 at end of stream. An IOException, such as
                // when socat exits, ends the thread silently.
                for (int n; (n = fromApp.read(buf)) > 0; ) {
                    synchronized (received) {
                        received.write(buf, 0, n);
                    }
                }
            } catch (IOException ignored) {
            }
        });
        // A daemon thread blocked in read does not keep the JVM alive after the tests.
        reader.setDaemon(true);
        reader.start();
    }

    /** The device sends bytes to the app. */
    void send(byte... bytes) throws IOException {
        toApp.write(bytes);
        // Flushing pushes the bytes to the pty at once, so the app can read them without waiting.
        toApp.flush();
    }

    /** Everything the app has sent so far. */
    byte[] received() {
        synchronized (received) {
            // Returns a copy, so later bytes do not change an array the caller already holds.
            return received.toByteArray();
        }
    }

    @Override
    public void close() throws Exception {
        // Waiting for socat to exit before deleting the links keeps it from touching the paths
        // afterwards.
        socat.destroy();
        socat.waitFor();
        appEnd.delete();
        deviceEnd.delete();
    }
}
