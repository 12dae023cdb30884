package com.jalvovel.quickcheckcicada.handset.utils;

import android.os.Looper;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the serial port at portPath and baudRate, reads it on a background thread, and routes each
 * read to a listener according to its leading bytes.
 */
public class SerialPortUtils {

    private final String TAG = "SerialPortUtils";
    // 设备串口号
    protected String portPath = "/dev/ttyS3";
    // 设备波特率
    protected int baudRate = 115200;
    public boolean opened = false;
    public volatile boolean closed;
    // 串口对象
    public SerialPort serialPort = null;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;
    public String lastSent;
    public static final byte[] START_COMMAND = new byte[]{1, 56, 48, 48, 49, 48, 49, 1};
    public static final byte[] CANCEL_COMMAND = new byte[]{1, 56, 48, 48, 49, 48, 50, 1};
    public final byte[] queryCommand120 = {1, 49, 50, 48, 48, 4};
    public final byte[] queryCommand130 = {1, 49, 51, 48, 48, 4};
    public final byte[] placeholderBytes = {63, 63, 63, 63, 63, 63, 63, 63};
    final byte[] queryCommand110 = {1, 49, 49, 48, 48, 4};
    public DataListener dataListener = null;
    public CommandListener commandListener = null;
    public SerialInfoListener infoListener = null;
    protected byte[] prefixMarker = {1, 53, 58};

    /**
     * Returns null on the first failed open, because serialPort stays null when the constructor
     * throws. closed is reset before the reader starts, so the port can be reopened after
     * closePort.
     */
    public SerialPort openPort() {
        try {
            serialPort = new SerialPort(new File(this.portPath), this.baudRate, 0);
            LogUtils.logDebug(TAG, "Path = " + this.portPath + ", baudrate = " + this.baudRate);
            opened = true;
            closed = false;
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
            // Start the reader only after both streams are set, because its loop reads inputStream
            // straight away.
            new ReceiveThread().start();
            LogUtils.logDebug(TAG, "openSerialPort: Opened");
        } catch (IOException e) {
            LogUtils.logError(TAG, "openSerialPort: error：" + e.toString());
        }
        return serialPort;
    }

    public void setCommandListener(CommandListener listener) {
        this.commandListener = listener;
    }

    public void setDataListener(DataListener listener) {
        this.dataListener = listener;
    }

    public void setInfoListener(SerialInfoListener listener) {
        this.infoListener = listener;
    }

    /**
     * lastSent is updated even when nothing is written. Empty arrays are skipped silently, and so
     * is everything while the port is not open.
     */
    public void sendData(byte[] dataBuf) {
        try {
            lastSent = new String(dataBuf);
            if (dataBuf.length > 0 && null != outputStream) {
                outputStream.write(dataBuf);
                outputStream.flush();
                LogUtils.logDebug(TAG, "sendSerialPort: Send successfully");
            }
        } catch (IOException e) {
            LogUtils.logError(TAG, "sendSerialPort: Send failed：" + e.toString());
        }
        // TODO: 提示错误信息。
    }

    /**
     * 解析设备信息。 读串口线程里面解析由串口传回来的内容，该信息包含硬件版本号和序列号。
     *
     * @param buf
     * @param size
     */
    public void parseDeviceInfo(byte[] buf, int size) {
        // size is ignored. The serial number comes from buf[17..28] and the version from
        // buf[5..16]; the reader reads on to the frame's end before it calls this.
        byte[] sn = decodeHexBytes(buf, 17);
        String serialNum = HexUtils.bytesToHex(sn, 6);
        infoListener.onSerialNumReceive(serialNum);
        byte[] version = decodeHexBytes(buf, 5);
        String versionNumber = new String(version);
        infoListener.onVersionNumberReceive(versionNumber);
    }

    private class ReceiveThread extends Thread {

        @Override
        public void run() {
            // Looper.prepare lets handlers be created on this thread. Once closed becomes true,
            // Looper.loop delivers what was posted here and returns, so the thread ends.
            super.run();
            Looper.prepare();
            // One buffer is reused for every read, so listeners must copy buf if they keep it past
            // the callback.
            byte[] buf = new byte[128];
            while (!closed) {
                int readCount;
                try {
                    readCount = inputStream.read(buf);
                    if (readCount > 0) {
                        LogUtils.logDebug(TAG, "run: Receive data " + HexUtils.bytesToHex(buf, readCount));
                        // Only bytes 0, 1, 2 and 6 are compared. Start and cancel differ at index
                        // 6, so these commands are checked before the prefixMarker and data
                        // branches.
                        if (START_COMMAND[0] == buf[0] && START_COMMAND[1] == buf[1] &&
                                START_COMMAND[2] == buf[2] && START_COMMAND[6] == buf[6] &&
                                null != commandListener) {
                            commandListener.onStartCommandReceive();
                        } else if (CANCEL_COMMAND[0] == buf[0] && CANCEL_COMMAND[1] == buf[1] &&
                                CANCEL_COMMAND[2] == buf[2] && CANCEL_COMMAND[6] == buf[6] &&
                                null != commandListener) {
                            commandListener.onCancelCommandReceive();
                        } else if (prefixMarker[0] == buf[0] && prefixMarker[1] == buf[1] &&
                                prefixMarker[2] == buf[2] && null != infoListener) {
                            // An info frame may come over several reads: read on to its end
                            // marker 0x04, its 30th byte.
                            while (readCount < 30 && buf[readCount - 1] != 0x04) {
                                int n = inputStream.read(buf, readCount, 30 - readCount);
                                if (n <= 0) break;
                                readCount += n;
                            }
                            parseDeviceInfo(buf, readCount);
                        } else if (null != dataListener) {
                            dataListener.onDataReceive(buf, readCount);
                        }
                    }
                } catch (IOException e) {
                    // A read error means the device has failed: it is logged and the reader ends.
                    LogUtils.logError(TAG, "run: Read data error：" + e.toString());
                    break;
                }
            }
            Looper.myLooper().quitSafely();
            Looper.loop();
        }
    }

    public void closePort() {
        if (serialPort == null) return;
        // The flags are set first, so the reader leaves its loop instead of reading closed streams.
        opened = false;
        closed = true;
        try {
            // If closing a stream throws, serialPort is still closed.
            inputStream.close();
            outputStream.close();
            LogUtils.logDebug(TAG, "closeSerialPort: Serial port close successfully");
        } catch (IOException e) {
            LogUtils.logError(TAG, "closeSerialPort: Serial port close failed：" + e.toString());
        } finally {
            serialPort.close();
        }
    }


    /**
     * Reads 12 bytes from startIndex and turns each pair of digit characters into one byte. For
     * example, '1','2' gives 16*1+2 = 0x12. The device sends each digit as '0' + its value, so
     * ':' to '?' stand for A to F.
     */
    protected byte[] decodeHexBytes(byte[] buf, int startIndex) {
        int length = 6;
        byte[] arrayOfByte = new byte[length];
        for (int i = 0; i < length; i++) {
            int index = startIndex + 2 * i;
            arrayOfByte[i] = (byte) (16 * (buf[index] - 48) + buf[(index + 1)] - 48);
        }
        return arrayOfByte;
    }

    /**
     * These getters return the shared arrays, so a caller that changes one also changes every
     * later send.
     */
    public byte[] getQueryCommand120() {
        return queryCommand120;
    }

    public byte[] getQueryCommand130() {
        return queryCommand130;
    }

    public byte[] getPlaceholderBytes() {
        return placeholderBytes;
    }

    public byte[] getQueryCommand110() {
        return queryCommand110;
    }

    /**
     * 串口数据接收回调接口
     */
    public interface DataListener {
        /**
         * 接收到串口上来的数据
         *
         * @param buf  数据
         * @param size 字节数
         */
        void onDataReceive(byte[] buf, int size);
    }

    /**
     * 当收到开始或取消命令的时候，调用该接口
     */
    public interface CommandListener {

        void onStartCommandReceive();

        void onCancelCommandReceive();
    }

    public interface SerialInfoListener {

        void onSerialNumReceive(String serialNum);

        void onVersionNumberReceive(String versionNumber);
    }
}
