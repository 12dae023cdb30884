/*
 * Drives an ID card reader through DalviDorEngine calls from one shared instance. init stores the
 * Context, creates the engine and UsbDevPermission, and on rooted devices runs chmod commands on
 * the USB device nodes. Callers then use openPort to get a USB descriptor and open it, findCard
 * and selectCard to locate a card, and readCard to fill an IDCardMessageInfo and decode the photo.
 * They read the photo through getPhotoFile and finish with closePort. All steps share portHandle
 * and startTime, and all treat 0x90 as success except findCard, which expects 0x9F.
 */
package com.jalvovel.quickcheckcicada.handset.utils;

import android.content.Context;

import com.dalvidor.DalviDorEngine;
import com.brameza.bluetooth.DecodeWlt;
import com.jalvovel.quickcheckcicada.handset.IDCard.IdCardParser;
import com.jalvovel.quickcheckcicada.handset.IDCard.UsbDevPermission;
import com.jalvovel.quickcheckcicada.handset.entity.IDCardMessageInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * 身份证读名命管理类
 */

public class IdCardManager {

    private static String TAG = "IDCardManager";
    /**
     * Null until init runs; every other method calls it, so init must come first.
     */
    private DalviDorEngine reader = null;
    /**
     * A set, so calling init again adds no duplicate commands; its iteration order is not the
     * order of the add calls.
     */
    private Set<String> chmodCommands = new HashSet<>();
    private UsbDevPermission usbPermission;
    /**
     * Holds whatever descriptor openPort last got, even a non-positive one, and is passed as the
     * port to every reader call.
     */
    private int portHandle = 0;
    private Context context;
    private long startTime;
    private File photoFile;

    private IdCardManager() {
    }

    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully built
     * object.
     */
    private static volatile IdCardManager instance;

    public static IdCardManager getInstance() {

        if (instance == null) {
            synchronized (IdCardManager.class) {
                if (instance == null) {
                    instance = new IdCardManager();
                }
            }
        }

        return instance;
    }

    /**
     * Uppercase hex, unlike HexUtils: each byte is masked with 0xFF, so -1 gives "FF" and 15 gives
     * "0F"; length must not exceed data.length.
     */
    public static final String bytesToHex(byte[] data, int length) {

        StringBuffer buffer = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            String hex = Integer.toHexString(data[i] & 0xFF);
            if (hex.length() < 2) {
                buffer.append(0);
            }
            buffer.append(hex.toUpperCase());
        }
        return buffer.toString();
    }

    private void grantDevicePermissions() {

        // The reader is reached through the descriptor UsbManager opens for the app, so the app needs
        // no mode bits of its own: the folders stay 755 and the nodes 660 (root and the usb group).
        chmodCommands.add("chmod 755 /dev/;");
        chmodCommands.add("chmod 755 /dev/bus/;");
        chmodCommands.add("chmod 755 /dev/bus/usb/;");
        chmodCommands.add("chmod 755 /dev/bus/usb/0*;");
        chmodCommands.add("chmod 660 /dev/bus/usb/001/*;");
        chmodCommands.add("chmod 660 /dev/bus/usb/002/*;");
        chmodCommands.add("chmod 660 /dev/bus/usb/003/*;");
        chmodCommands.add("chmod 660 /dev/bus/usb/004/*;");
        chmodCommands.add("chmod 660 /dev/bus/usb/005/*;");
    }

    /**
     * @param idCardMsgInfo 读取身份证信息
     * @return 错误代码
     */
    public int readCard(IDCardMessageInfo idCardMsgInfo) {

        // startTime is shared with the other steps and only feeds the elapsed-time log.
        startTime = System.currentTimeMillis();

        // The reader reports how much of each buffer it filled through the one-element length
        // arrays.
        byte[] textData = new byte[256];
        byte[] wltData = new byte[1024];
        byte[] fprData = new byte[1024];

        int[] textLen = new int[1];
        int[] wltLen = new int[1];
        int[] fprLen = new int[1];

        int ret = reader.SDT_ReadBaseFPMsg(portHandle, textData, textLen, wltData, wltLen, fprData, fprLen, 0);
        // Any code other than 0x90 is logged and returned without touching idCardMsgInfo or
        // photoFile.
        if (ret == 0x90) {
            HashMap<Integer, String> mapMsg = new HashMap<>();
            try {
                // A parse exception is swallowed and leaves the empty map, which the size check
                // below turns into -1.
                mapMsg = IdCardParser.parse(textData);
            } catch (Exception ex) {

            }
            if (mapMsg.size() == 0) {
                LogUtils.logError(TAG, "卡片数据解析出错！");
                return -1;
            }
            // 证件类型标识
            if (mapMsg.get(16).equals("GAT")) {
                // For "GAT" and "FGR" cards the fields are only logged, so idCardMsgInfo receives
                // only the fingerprint set below.
                LogUtils.logDebug(TAG, mapMsg.get(0));
                LogUtils.logDebug(TAG, mapMsg.get(1));
                LogUtils.logDebug(TAG, mapMsg.get(3));
                LogUtils.logDebug(TAG, mapMsg.get(4));
                LogUtils.logDebug(TAG, mapMsg.get(5));
                LogUtils.logDebug(TAG, mapMsg.get(12));
                LogUtils.logDebug(TAG, mapMsg.get(15));
                LogUtils.logDebug(TAG, mapMsg.get(14));
                LogUtils.logDebug(TAG, mapMsg.get(6));
                LogUtils.logDebug(TAG, mapMsg.get(7));
                LogUtils.logDebug(TAG, mapMsg.get(8));
            }
            // 其他证件：填充证件信息
            else if (!mapMsg.get(16).equals("FGR")) {
                idCardMsgInfo.setIdName(mapMsg.get(0).trim());
                // Gender is 1 only when field 1 equals "男" exactly, with no trim; any other value
                // gives 2.
                idCardMsgInfo.setGender((short) (mapMsg.get(1).equals("男") ? 1 : 2));
                idCardMsgInfo.setEthnicity(mapMsg.get(2));

                String dateOfBirth = mapMsg.get(3);
                // If parsing fails, the date stays at the current time, so a bad birth date is
                // stored as today.
                Date date = new Date();
                try {
                    date = (new SimpleDateFormat("yyyyMMdd")).parse(dateOfBirth);
                } catch (Exception ex) {
                    LogUtils.logError(TAG, ex.toString());
                }

                idCardMsgInfo.setDateOfBirth(date);
                idCardMsgInfo.setResidentialAddress(mapMsg.get(4).trim());
                idCardMsgInfo.setCitizenIdNo(mapMsg.get(5));
                idCardMsgInfo.setIdAuthority(mapMsg.get(6).trim());
                // The validity period is the trimmed start and end fields joined by '-'.
                idCardMsgInfo.setDurationOfValidity(mapMsg.get(7).trim() + "-" + mapMsg.get(8).trim());
            } else {
                LogUtils.logDebug(TAG, mapMsg.get(9));
                LogUtils.logDebug(TAG, mapMsg.get(0));
                LogUtils.logDebug(TAG, mapMsg.get(1));
                LogUtils.logDebug(TAG, mapMsg.get(3));
                LogUtils.logDebug(TAG, mapMsg.get(10));
                LogUtils.logDebug(TAG, mapMsg.get(5));
                LogUtils.logDebug(TAG, mapMsg.get(6));
                LogUtils.logDebug(TAG, mapMsg.get(12));
                LogUtils.logDebug(TAG, mapMsg.get(11));
                LogUtils.logDebug(TAG, mapMsg.get(13));
                LogUtils.logDebug(TAG, mapMsg.get(7));
                LogUtils.logDebug(TAG, mapMsg.get(8));
            }
            // fprLen[0] bytes become uppercase hex; this is set for every card type that parsed.
            String fingerprintStr = bytesToHex(fprData, fprLen[0]);
            idCardMsgInfo.setFingerprint(fingerprintStr);

            LogUtils.logDebug(TAG, idCardMsgInfo.toString());
            LogUtils.logDebug(TAG, "用时:" + (System.currentTimeMillis() - startTime) + "ms");

            // Both files sit in the app's private files directory and are overwritten on every
            // successful read.
            String wltPath = context.getFileStreamPath("photo.wlt").getAbsolutePath();
            String bmpPath = context.getFileStreamPath("photo.bmp").getAbsolutePath();
            File wltFile = new File(wltPath);
            try (FileOutputStream fos = new FileOutputStream(wltFile)) {
                fos.write(wltData, 0, wltLen[0]);
            } catch (Exception e) {
                // Without the file the decoder fails, rather than decode an older or partial photo.
                LogUtils.logError(TAG, e.toString());
                wltFile.delete();
            }
            // A photo that does not decode leaves no photo, not the previous card's.
            photoFile = null;
            // Only a return of 1 from Wlt2Bmp counts as success and sets photoFile; readCard still
            // returns 0x90 when the photo fails.
            if (DecodeWlt.isLoaded()) {
                DecodeWlt wltdecode = new DecodeWlt();
                if (wltdecode.Wlt2Bmp(wltPath, bmpPath) == 1) {
                    LogUtils.logDebug(TAG, bmpPath);
                    photoFile = new File(bmpPath);
                } else {
                    LogUtils.logError(TAG, "照片显示失败");
                }

            } else {
                LogUtils.logError(TAG, "显示照片失败,未找到身份证照片解码库libDecodeWlt.so!");
            }


        } else {
            LogUtils.logError(TAG, "读基本信息带指纹失败,ret=" + ret);

        }
        // Returns the reader's code, 0x90 even when the photo is missing, or -1 when parsing
        // failed.
        return ret;
    }


    public void init(Context context) {
        this.context = context;
        reader = DalviDorEngine.getInstance();
        usbPermission = new UsbDevPermission(this.context);
        grantDevicePermissions();
        // chmod runs only when hasRoot is true; without root the nodes keep their modes and init
        // still completes.
        if (com.dalvidor.RootCommand.hasRoot()) com.dalvidor.RootCommand.execAll(chmodCommands);
    }

    public int openPort() {
        // Asked twice with the same arguments; a second non-positive result makes openPort return
        // -1 without calling the reader.
        portHandle = usbPermission.getDeviceFd(1024, 50010);
        if (portHandle <= 0) {
            portHandle = usbPermission.getDeviceFd(1024, 50010);
        }
        if (portHandle <= 0) {
            LogUtils.logError(TAG, "获取设备描述符失败,fd=" + portHandle);
            return -1;
        }
        // 0x90 means the port opened; the code is returned in both cases.
        int ret = reader.SDT_OpenPort(portHandle);
        if (ret == 0x90) {
            LogUtils.logInfo(TAG, "打开端口成功");
            return ret;
        } else {
            LogUtils.logError(TAG, "打开端口失败,ret=" + ret);
        }

        return ret;
    }

    /**
     * 寻卡
     *
     * @return 0x9F=成功，其他=失败
     */

    public int findCard() {
        startTime = System.currentTimeMillis();
        byte[] CardSN = new byte[4];
        // Success here is 0x9F, not the 0x90 that the other steps use.
        int ret = reader.SDT_StartFindIDCard(portHandle, CardSN, 0);
        if (ret == 0x9F) {
            LogUtils.logInfo(TAG, "寻卡成功");
        } else {
            LogUtils.logError(TAG, "寻卡失败,ret=" + ret);

        }
        LogUtils.logDebug(TAG, "用时:" + (System.currentTimeMillis() - startTime) + "ms");
        return ret;

    }

    public int selectCard() {
        startTime = System.currentTimeMillis();
        byte[] CardSN = new byte[8];
        int ret = reader.SDT_SelectIDCard(portHandle, CardSN, 0);
        if (ret == 0x90) {
            LogUtils.logInfo(TAG, "选卡成功");
        } else {
            LogUtils.logError(TAG, "选卡失败,ret=" + ret);
        }
        LogUtils.logDebug(TAG, "用时:" + (System.currentTimeMillis() - startTime) + "ms");
        return ret;

    }


    public void closePort() {
        startTime = System.currentTimeMillis();
        // Returns nothing: a failure is only logged, and portHandle keeps its value.
        int ret = reader.SDT_ClosePort(portHandle);
        if (ret == 0x90) {
            LogUtils.logInfo(TAG, "关闭端口成功");
        } else {
            LogUtils.logError(TAG, "关闭端口失败,ret=" + ret);
        }
        LogUtils.logDebug(TAG, "用时:" + (System.currentTimeMillis() - startTime) + "ms");

    }


    /**
     * Null until a photo decodes; only a read that reaches the photo step resets it, so a failed
     * read leaves the previous card's file.
     */
    public File getPhotoFile() {
        return photoFile;
    }

}
