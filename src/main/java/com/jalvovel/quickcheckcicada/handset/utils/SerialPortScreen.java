/*
 * Drives a display over a serial port by writing fixed-format command frames. openPort opens the
 * device and stores its streams in public fields. Each send method fills an int array that starts
 * 0xEE 0xB1 and ends 0xFF 0xFC 0xFF 0xFF, patches the caller's values into fixed positions,
 * narrows the array with toByteArray and writes it through writeBytes. Sends made before openPort
 * succeeds write nothing, because the output stream is still null. closePort releases the port and
 * flips the opened and closed flags.
 */
package com.jalvovel.quickcheckcicada.handset.utils;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortScreen {
    private final String TAG = "SerialPortScreenUtils";
    protected String devicePath = "/dev/ttyS6"; //串口设备名
    protected int baudRate = 115200; //波特率
    public boolean opened = false;
    public boolean closed;
    public String lastSent;

    public SerialPort serialPort = null;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;

    /**
     * Convert to byte array
     * @param values
     * @return
     */
    private byte[] toByteArray(int[] values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps only the low 8 bits. 0xEE becomes the byte -18, and a value of 300
            // would be sent as 44 (0x2C).
            bytes[i] = (byte)values[i];
        }
        return bytes;
    }

    /**
     * Open serial port
     * @return
     */
    public SerialPort openPort() {
        try {
            // If the constructor throws, serialPort keeps its previous value and opened is left
            // unchanged. The error is only logged, and that previous value is returned.
            serialPort = new SerialPort(new File(devicePath), baudRate, 0);
            LogUtils.logDebug(TAG, "Path = " + devicePath + ", baudrate = " + baudRate);
            opened = true;
            this.closed = false;
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
        } catch (IOException e) {
            LogUtils.logError(TAG, "openSerialPortScreen: error：" + e.toString());
            return serialPort;
        }
        LogUtils.logDebug(TAG, "openSerialPortScreen: Opened");

        return serialPort;
    }

    public void sendSingleParamCommand(int screenId) {
        int cmds[] = new int[] {0xEE, 0xB1, 0x00, 0x00, 0x00, 0xFF, 0xFC, 0xFF,0xFF};
        // The id is written into a single byte, so only values 0..255 arrive intact.
        cmds[4] = screenId;
        writeBytes(toByteArray(cmds));
    }

    public void sendDoubleParamCommand(int screenId, int controlId) {
        int cmds[] = new int[] {0xEE, 0xB1, 0x03, 0x00, 0x00, 0x00, 0X00, 0X01, 0xFF, 0xFC, 0xFF,0xFF};
        cmds[4] = screenId;
        cmds[6] = controlId;
        writeBytes(toByteArray(cmds));
    }

    public void sendTripleParamCommand(int data1, int data2, int data3) {
        int cmds[] = new int[] {0xEE, 0xB1, 0x23, 0x00, 0x00, 0x00, 0X00, 0X00, 0xFF, 0xFC, 0xFF,0xFF};
        cmds[4] = data1;
        cmds[6] = data2;
        cmds[7] = data3;
        writeBytes(toByteArray(cmds));
    }

    public void sendUtf8Text(int screenId, int controlId, String s_data) {
        try {
            byte buf[] = s_data.getBytes("UTF-8");
            // The frame holds seven header bytes, then the text, then four trailer bytes. "AB"
            // encodes to 2 bytes, giving 13 entries with the trailer at indexes 9 to 12.
            int cmds[] = new int[buf.length + 11];

            cmds[0] = 0xEE;
            cmds[1] = 0xB1;
            cmds[2] = 0x10;
            cmds[3] = 0x00;
            cmds[4] = screenId;
            cmds[5] = 0x00;
            cmds[6] = controlId;
            for (int i = 0; i < buf.length; i++) {
                // Negative UTF-8 bytes sign-extend to int here and are narrowed back by
                // toByteArray, so the original byte values are preserved.
                cmds[7+i] = buf[i];
            }

            cmds[7+buf.length] = 0xFF;
            cmds[7+buf.length + 1] = 0xFC;
            cmds[7+buf.length + 2] = 0xFF;
            cmds[7+buf.length + 3] = 0xFF;

            writeBytes(toByteArray(cmds));

        } catch (Exception ex) {
            LogUtils.logError(TAG, ex.toString());
        }
    }

    public void sendGbkText(int screenId, int controlId, String s_data) {
        try {
            // This builds the same frame as sendUtf8Text but encodes the text as GBK. An
            // unsupported encoding is caught and logged, and nothing is sent.
            byte buf[] = s_data.getBytes("GBK");
            int cmds[] = new int[buf.length + 11];

            cmds[0] = 0xEE;
            cmds[1] = 0xB1;
            cmds[2] = 0x10;
            cmds[3] = 0x00;
            cmds[4] = screenId;
            cmds[5] = 0x00;
            cmds[6] = controlId;
            for (int i = 0; i < buf.length; i++) {
                cmds[7 + i] = buf[i];
            }

            cmds[7 + buf.length] = 0xFF;
            cmds[7 + buf.length + 1] = 0xFC;
            cmds[7 + buf.length + 2] = 0xFF;
            cmds[7 + buf.length + 3] = 0xFF;

            writeBytes(toByteArray(cmds));

        } catch (Exception ex) {
            LogUtils.logError(TAG, ex.toString());
        }
    }

    public void sendDisplayCommand(int screenId, int controlId, int value) {
        int cmds[] = new int[] {0xEE, 0xB1, 0x10, 0x00, 0x00, 0x00, 0X00, 0X00, 0X00, 0X00, 0X00, 0xFF, 0xFC, 0xFF,0xFF};
        cmds[4] = screenId;
        cmds[6] = controlId;
        // Only the low byte of value is placed, at index 10; indexes 7 to 9 stay zero.
        cmds[10] = value;
        writeBytes(toByteArray(cmds));
    }
    public void sendModeCommand(int screenId, int controlId) {
        int cmds[] = new int[] {0xEE, 0xB1, 0x03, 0x00, 0x00, 0x00, 0X00, 0X00, 0xFF, 0xFC, 0xFF,0xFF};
        cmds[4] = screenId;
        cmds[6] = controlId;
        writeBytes(toByteArray(cmds));
    }

    /**
     * Write bytes to uart
     * @param content
     */
    public void writeBytes(byte[] content) {
        try {
            // lastSent is recorded before the length and stream checks, so it changes even when
            // nothing reaches the port.
            lastSent = new String(content);
            if (content.length > 0) {
                if (outputStream != null) {
                    outputStream.write(content);
                    outputStream.flush();
                }
            }
        } catch (IOException e) {
            LogUtils.logError(TAG, "sendSerialPort: Send failed：" + e.toString());
        }
    }

    /**
     * Close serial port
     */
    public void closePort() {
        if (serialPort == null) return;
        try {
            // If closing a stream fails, the method returns early without the success log. The
            // finally block still clears opened, sets closed and closes the port.
            inputStream.close();
            outputStream.close();
        } catch (IOException e) {
            LogUtils.logError(TAG, "closeSerialPortScreen: Serial port close failed：" + e.toString());
            return;
        } finally {
            opened = false;
            this.closed = true;
            serialPort.close();
        }
        LogUtils.logDebug(TAG, "closeSerialPortScreen: Serial port close successfully");
    }
}
