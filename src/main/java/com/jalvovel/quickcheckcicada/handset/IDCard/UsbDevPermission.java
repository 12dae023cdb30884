/*
 * Finds an attached USB device by vendor and product id and hands back the native file descriptor
 * of an opened connection. Only the first matching device in the manager's list is used. Every
 * failure path logs and returns -1, so callers test for -1 rather than catch exceptions.
 */
package com.jalvovel.quickcheckcicada.handset.IDCard;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.jalvovel.quickcheckcicada.handset.utils.LogUtils;

/**
 * USB设备权限及描述符获取
 */
public class UsbDevPermission {

    private static final String TAG = "UsbDevPermission";
    private static final String ACTION_USB_PERMISSION = "com.jalvovel.USB_PERMISSION";
    /**
     * Kept to build the broadcast PendingIntent for the permission request.
     */
    private Context context;
    private UsbManager usbManager;
    /**
     * Holds the last opened connection so it stays referenced after getDeviceFd returns the
     * descriptor.
     */
    private UsbDeviceConnection connection;

    public UsbDevPermission(Context context) {
        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Returns -1 when there is no UsbManager, no matching device, permission not yet granted, or
     * openDevice failed; otherwise it returns the connection's descriptor.
     */
    public int getDeviceFd(int vendorId, int productId) {
        if (usbManager == null) {
            LogUtils.logError(TAG, "UsbManager不可用");
            return -1;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() != vendorId || device.getProductId() != productId) {
                continue;
            }
            // Asking for permission is asynchronous: this call returns -1 at once, and the caller
            // has to call getDeviceFd again after the user grants access.
            if (!usbManager.hasPermission(device)) {
                LogUtils.logDebug(TAG, "请求USB权限: " + device.getDeviceName());
                // Request code and flags are both 0; the intent carries ACTION_USB_PERMISSION for
                // whatever receiver listens for it.
                PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                usbManager.requestPermission(device, permissionIntent);
                return -1;
            }
            UsbDeviceConnection conn = usbManager.openDevice(device);
            if (conn == null) {
                LogUtils.logError(TAG, "打开USB设备失败: " + device.getDeviceName());
                return -1;
            }
            connection = conn;
            int fd = connection.getFileDescriptor();
            LogUtils.logDebug(TAG, "USB设备描述符 fd=" + fd);
            return fd;
        }
        LogUtils.logError(TAG, "未找到USB设备 vid=" + vendorId + ",pid=" + productId);
        return -1;
    }
}
