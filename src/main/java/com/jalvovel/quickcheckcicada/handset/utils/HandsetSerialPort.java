/*
 * Opens a serial port from the inherited path and baud rate and starts ReadThread, which joins
 * incoming chunks into frames in a shared receive buffer. A finished frame goes to one listener,
 * chosen by its leading bytes: start command, cancel command, device-info header, or plain data.
 * Device-info frames are parsed here into a version string and a serial number. Port state,
 * listeners, command templates and decodeHexBytes come from SerialPortUtils, and the thread runs
 * until the closed flag is set or a read fails.
 */
package com.jalvovel.quickcheckcicada.handset.utils;

import android.os.Looper;

import android_serialport_api.SerialPort;

import com.jalvovel.quickcheckcicada.handset.config.AppConfig;

import java.io.File;
import java.io.IOException;

public class HandsetSerialPort extends SerialPortUtils {

    public HandsetSerialPort() {}

    private final String tag = "HandsetSerialPortUtils";

    @Override
    public SerialPort openPort() {
        try {
            // When AppConfig.useTtyS1 is set, it overrides whatever path was set before, on every
            // open.
            if (AppConfig.useTtyS1) portPath = "/dev/ttyS1";
            // If this constructor throws, serialPort and the opened and closed flags keep their
            // earlier values, no read thread starts, and the earlier serialPort is returned.
            serialPort = new SerialPort(new File(portPath), baudRate, 0);
            LogUtils.logDebug(tag, "Path = " + portPath + ", baudrate = " + baudRate);
            opened = true;
            closed = false;
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();//打开串口并获取串口操作的输入输出流
            // The streams are assigned before the thread starts because run reads inputStream
            // straight away.
            new ReadThread().start();
        } catch (IOException e) {
            LogUtils.logError(tag, "openSerialPort: error：" + e.toString());
            return serialPort;
        }
        LogUtils.logDebug(tag, "openSerialPort: Opened");
        return serialPort;
    }

    /**
     * Five-byte header that marks a device-info frame; all five bytes must match, unlike the
     * command checks.
     */
    protected byte[] frameHeader = new byte[]{0x01, 0x38, 0x33, 0x30, 0x38};

    @Override
    public void parseDeviceInfo(byte[] buffer, int len) {

        // The version digits are ASCII, so subtracting 48 ('0') gives their values; for example
        // bytes '0', '2', '1', '3' at offsets 5 to 8 give "V2.1.3".
        String verMajor = String.valueOf(((buffer[5] - 48) * 10) + (buffer[6] - 48));
        String verMinor = String.valueOf(buffer[7] - 48);
        String verMin = String.valueOf(buffer[8] - 48);
        String version = "V" + verMajor + "." + verMinor + "." + verMin;
        infoListener.onVersionNumberReceive(version);

        // The serial number starts at offset 9, and only the first six decoded bytes become twelve
        // lowercase hex characters.
        byte[] sn = decodeHexBytes(buffer, 9);
        String serialNum = HexUtils.bytesToHex(sn, 6);
        infoListener.onSerialNumReceive(serialNum);
    }

    /**
     * Shared with the listeners: they get receiveBuffer itself together with receivedLength, and
     * the next frame overwrites it, so a listener must copy anything it keeps.
     */
    volatile int receivedLength;
    volatile byte[] receiveBuffer = new byte[1024];

    public class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            Looper.prepare();
            byte[] buffer = new byte[128];
            while (!closed) {
                try {
                    int count = inputStream.read(buffer);
                    if (count > 0) {
                        // A chunk starting with 0x01 starts a new frame, and any other chunk is
                        // appended to the frame in progress; for example, chunks of 100 and 28
                        // bytes, the second ending in 0x04, give one 128-byte frame.
                        if (buffer[0] == 0x01) receivedLength = 0;

                        // With 1000 bytes held and a 30-byte chunk, 30 is more than the 24 bytes
                        // left, so the partial frame is dropped and collection restarts empty.
                        if (count > receiveBuffer.length - receivedLength) {
                            LogUtils.logError(tag, "run: frame exceeds receive buffer, discarded");
                            receivedLength = 0;
                            continue;
                        }

                        System.arraycopy(buffer, 0, receiveBuffer, receivedLength, count);
                        receivedLength += count;
                        // 0x04 marks the end of a frame
                        if (buffer[count - 1] == 0x04) {

                            // A frame is complete only when a chunk ends in 0x04. It is tested as
                            // start, then cancel, then info, and otherwise treated as data. The
                            // command tests compare only bytes 0, 1, 2 and 6, and a null listener
                            // lets the frame fall through to the next test. receivedLength is not
                            // reset after dispatch.
                            if (START_COMMAND[0] == receiveBuffer[0]
                                    && START_COMMAND[1] == receiveBuffer[1]
                                    && START_COMMAND[2] == receiveBuffer[2]
                                    && START_COMMAND[6] == receiveBuffer[6]
                                    && commandListener != null) {
                                commandListener.onStartCommandReceive();
                            } else if (CANCEL_COMMAND[0] == receiveBuffer[0]
                                    && CANCEL_COMMAND[1] == receiveBuffer[1]
                                    && CANCEL_COMMAND[2] == receiveBuffer[2]
                                    && CANCEL_COMMAND[6] == receiveBuffer[6]
                                    && commandListener != null) {
                                commandListener.onCancelCommandReceive();
                            } else if (frameHeader[0] == receiveBuffer[0]
                                    && frameHeader[1] == receiveBuffer[1]
                                    && frameHeader[2] == receiveBuffer[2]
                                    && frameHeader[3] == receiveBuffer[3]
                                    && frameHeader[4] == receiveBuffer[4]
                                    && infoListener != null) {
                                parseDeviceInfo(receiveBuffer, receivedLength);
                            } else {
                                //接收数据
                                if (dataListener != null)
                                    dataListener.onDataReceive(receiveBuffer, receivedLength);
                            }
                        }
                    }
                } catch (IOException e) {
                    LogUtils.logError(tag, "run: Read data error：" + e.toString());
                    break;
                }
            }
            // After reading stops, the Looper prepared at the start is told to quit before loop()
            // runs, so loop() only handles messages already due and the thread then ends.
            Looper.myLooper().quitSafely();
            Looper.loop();
        }
    }


}
