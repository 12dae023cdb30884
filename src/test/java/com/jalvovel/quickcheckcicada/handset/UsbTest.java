/*
 * Covers the USB sensor path. plug sets SDK 23 and attaches a sensor with the app's own vendor and
 * product ids. StartActivity reads the sensor's serial number, now or once permission is granted.
 * UsbProgressActivity sends a start byte, then reads 22 contact packets followed by data packets.
 * It either uploads the data under the timestamp plus serial and moves to FinishedActivity, or
 * shows an error and returns to the guide 15 s later. stream builds the packets, and data builds
 * the bytes the upload must contain.
 */
package com.jalvovel.quickcheckcicada.handset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.jalvovel.quickcheckcicada.handset.utils.DeviceInfoPrefs;
import com.jalvovel.quickcheckcicada.handset.utils.LogUtils;
import com.zikang.quickcheckcicada.R;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.UsbSensor;

/** The USB HID sensor of Android 6 machines (link type 2): its SN at launch and the USB progress screen. */
@Config(shadows = UsbSensor.Connection.class)
public class UsbTest extends AppTestBase {
    /**
     * Fixed exam timestamp; reports are keyed by this value followed by the serial number.
     */
    private static final String TS = "1700000000000";
    private UsbSensor sensor;
    private UsbManager usb;

    /** An Android 6 machine with the sensor of the app's ids plugged in; the app starts and has the exam's timestamp. */
    private void plug(boolean permission) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        // The serial uses mixed case, so the tests can see it stored lowercased as sn-ab12cd.
        sensor = new UsbSensor(app().getResources().getIntArray(R.array.vendor_id)[0],
                app().getResources().getIntArray(R.array.product_id)[0], "SN-Ab12Cd");
        usb = (UsbManager) app().getSystemService(Context.USB_SERVICE);
        // The flag decides whether the app already holds USB permission for the device.
        shadowOf(usb).addOrUpdateUsbDevice(sensor.device, permission);
        app().setTimeStamp(TS);
    }

    @Test
    public void launchReadsTheSensorSerialWithPermissionOrOnceGranted() {
        plug(true);
        SharedPreferences prefs = app().getSharedPreferences(DeviceInfoPrefs.PREFS_NAME, 0);
        start(StartActivity.class);
        assertSerialStored(prefs);

        // Clears the stored serial in both places, so the second launch starts with none.
        prefs.edit().clear().commit();
        LogUtils.setSerialNumber(null);
        shadowOf(usb).addOrUpdateUsbDevice(sensor.device, false);
        start(StartActivity.class);
        assertFalse(prefs.contains("DeviceSN"));
        // A denied permission only shows a toast, and still nothing is stored.
        permission(false);
        assertEquals("请授权USB权限", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("DeviceSN"));
        // The device must have permission before the granted broadcast arrives, or the app still
        // could not read it.
        shadowOf(usb).addOrUpdateUsbDevice(sensor.device, true);
        permission(true);
        assertSerialStored(prefs);
    }

    private void permission(boolean granted) {
        app().sendBroadcast(new Intent("com.jalvovel.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        advance(0);
    }

    private static void assertSerialStored(SharedPreferences prefs) {
        // Link type 2 and the USB flag mark this machine as using the USB sensor.
        assertEquals(2, prefs.getInt("LinkType", 0));
        assertTrue(prefs.getBoolean("IsUsbPort", false));
        assertEquals("sn-ab12cd", prefs.getString("DeviceSN", null));
        // The log utility holds the same lowercased serial as the preferences.
        assertEquals("sn-ab12cd", ReflectionHelpers.getStaticField(LogUtils.class, "serialNumber"));
    }

    @Test
    public void packetStreamIsUploadedAndFinishes() throws Exception {
        plug(true);
        Activity activity = start(UsbProgressActivity.class);
        waitFor("the start command", () -> sensor.sent().length > 0);
        // The screen starts the sensor with the single byte 0x12.
        assertArrayEquals(new byte[]{0x12}, sensor.sent());
        byte[][] stream = stream(5);
        sensor.queue(stream);
        assertEquals(FinishedActivity.class.getName(), awaitNext().getComponent().getClassName());
        // stream(5) has 22 contact packets and then 5 more, so the upload must be 5 × 62 = 310
        // bytes.
        assertArrayEquals(data(stream), server.reports.get(TS + app().getSerialNum()));
        advance(0);
        assertEquals("100%", text(activity, R.id.textView_progress));
        // Checks that the serial screen was sent this exact byte run, which includes the value
        // 100.
        waitFor("100 on the serial screen", () -> has(screen.received(), 0xEE, 0xB1, 0x10, 0, 5, 0, 1, 0, 0, 0, 100, 0xFF));
    }

    @Test
    public void theExamRunsOnceUsbPermissionIsGranted() throws Exception {
        plug(false);
        start(UsbProgressActivity.class);
        shadowOf(usb).addOrUpdateUsbDevice(sensor.device, true);
        permission(true);
        waitFor("the start command", () -> sensor.sent().length > 0);
        sensor.queue(stream(5));
        assertEquals(FinishedActivity.class.getName(), awaitNext().getComponent().getClassName());
    }

    @Test
    public void contactErrorsNameTheBodyPartAndReturnToTheGuide() throws Exception {
        plug(true);
        // detect_errors places by first body part: left head 3 9 21, right hand 2 7 11 14 19, left hand 4 8 12 16 20,
        // left foot 5 13 17, right foot 1 6 18
        assertEquals("左手接触不到位", errorOf(stream(5, 3, 9, 21, 4, 8, 12, 16, 20)));
        waitFor("the part on the serial screen", () -> has(screen.received(), "左手接触异常"));
        assertEquals(LekangGuideActivity.class.getName(), guideAfter15s());
        // Faults on both hands give a message that names the hands in general.
        assertEquals("手部接触不到位", errorOf(stream(5, 2, 7, 11, 14, 19, 4, 8, 12, 16, 20)));
        // With both feet and the right hand at fault, the message names the right hand.
        assertEquals("右手接触不到位", errorOf(stream(5, 5, 13, 17, 1, 6, 18, 2, 7, 11, 14, 19)));
        // None of the contact errors led to an upload.
        assertTrue(server.sentTo("/getTestReportOriginal").isEmpty());
    }

    @Test
    public void oneFullHeadSideAloneIsNoFaultAndIsUploaded() throws Exception {
        plug(true);
        start(UsbProgressActivity.class);
        byte[][] stream = stream(5, 3, 9, 21);
        sensor.queue(stream);
        assertEquals(FinishedActivity.class.getName(), awaitNext().getComponent().getClassName());
        assertArrayEquals(data(stream), server.reports.get(TS + app().getSerialNum()));
    }

    @Test
    public void leavingTheScreenReleasesTheSensorAndDropsTheReturnToTheGuide() throws Exception {
        plug(true);
        ActivityController<UsbProgressActivity> usbScreen = Robolectric.buildActivity(UsbProgressActivity.class).setup();
        sensor.queue(stream(5, 4, 8, 12, 16, 20));
        waitFor("the error", () -> usbScreen.get().findViewById(R.id.progress_error_layout).getVisibility() == View.VISIBLE);
        // Destroying the screen must release the claimed sensor and cancel its pending return to
        // the guide.
        usbScreen.pause().stop().destroy();
        assertEquals(0, sensor.claimed());
        advance(15000);
        // 15 s after destroy, nothing has been started.
        assertEquals(null, nextStarted());
    }

    @Test
    public void tooLittleDataIsNotUploaded() throws Exception {
        plug(true);
        // stream(4) carries 4 × 62 = 248 data bytes, one packet fewer than the 310 bytes that are
        // accepted elsewhere, and it is refused without an upload.
        assertEquals("数据获取错误", errorOf(stream(4)));
        assertTrue(server.sentTo("/getTestReportOriginal").isEmpty());
    }

    @Test
    public void uploadFailureAfterTheRetriesShowsTheError() throws Exception {
        plug(true);
        server.unreachable.add("/getTestReportOriginal");
        // The upload is retried against the unreachable endpoint, and only after that does this
        // error appear.
        assertEquals("数据上传失败，请您重新检测", errorOf(stream(5)));
        assertEquals(LekangGuideActivity.class.getName(), guideAfter15s());
    }

    @Test
    public void minusOneResultIsAHeadFault() throws Exception {
        plug(true);
        app().mCopyReport = false;
        // The server answers the data check for this report key with -1.
        server.dataChecks.put(TS + app().getSerialNum(), "-1");
        UsbProgressActivity activity = start(UsbProgressActivity.class);
        sensor.queue(stream(5));
        waitFor("the stream", () -> activity.dataReady);
        // The error appears only after this 36,000 ms advance.
        advance(36000);
        waitFor("the data check", () -> activity.findViewById(R.id.progress_error_layout).getVisibility() == View.VISIBLE);
        assertEquals("头部接触不到位", text(activity, R.id.textView_error));
        // The bar stops at 72% instead of reaching 100%.
        assertEquals("72%", text(activity, R.id.textView_progress));
        assertEquals(LekangGuideActivity.class.getName(), guideAfter15s());
        waitFor("the upload", () -> server.reports.containsKey(TS + app().getSerialNum()));
        // The data is still uploaded, exactly once, despite the head fault.
        assertEquals(1, server.sentTo("/getTestReportOriginal").size());
    }

    /** Runs the USB progress screen over the packets and returns the error it shows. */
    private String errorOf(byte[][] stream) throws Exception {
        // Starts a fresh screen each time, so several streams can run in one test.
        Activity activity = start(UsbProgressActivity.class);
        sensor.queue(stream);
        waitFor("the error", () -> activity.findViewById(R.id.progress_error_layout).getVisibility() == View.VISIBLE);
        return text(activity, R.id.textView_error);
    }

    private String guideAfter15s() {
        while (nextStarted() != null) ;
        // 14,900 ms is just short; the next 100 ms reaches 15,000, so the return happens exactly
        // at 15 s.
        advance(14900);
        assertEquals(null, nextStarted());
        advance(100);
        return nextStarted().getComponent().getClassName();
    }

    private static boolean has(byte[] sent, int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        // ISO-8859-1 maps every byte to one character and back, so a substring search is an exact
        // byte-sequence search. Ints such as 0xEE are cast down to bytes.
        return new String(sent, StandardCharsets.ISO_8859_1).contains(new String(b, StandardCharsets.ISO_8859_1));
    }

    private static boolean has(byte[] sent, String gbk) {
        // The text is encoded in GBK and then searched as raw bytes, as the serial screen receives
        // it.
        return new String(sent, StandardCharsets.ISO_8859_1).contains(new String(gbk.getBytes(Charset.forName("GBK")), StandardCharsets.ISO_8859_1));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** 22 contact packets (0x82; an error at each 1-based place in faults), then 0x92 data packets and the 0x00 end: `packets` in all. */
    private static byte[][] stream(int packets, int... faults) {
        // With packets = 5 and no faults this makes 27 packets, 64 bytes each.
        byte[][] stream = new byte[22 + packets][];
        for (int i = 0; i < stream.length; i++) {
            byte[] p = new byte[64];
            if (i < 22) {
                p[0] = (byte) 0x82;
                // Places are 1-based, so the first contact packet is place 1, the number used in
                // faults.
                int place = i + 1;
                p[2] = 1;
                // 0x21 in byte 3 marks a faulted place; 0 marks a good one.
                p[3] = (byte) (Arrays.stream(faults).anyMatch(f -> f == place) ? 0x21 : 0);
            } else {
                // The last packet has type 0x00 and all others after the contacts have type 0x92,
                // but every one of them carries data.
                p[0] = (byte) (i == stream.length - 1 ? 0x00 : 0x92);
                p[1] = (byte) i;
                // The payload differs per packet and per position, e.g. i=22, j=2 gives 2896,
                // which as a byte is 80, so packets stored in the wrong order would not match.
                for (int j = 2; j < 64; j++) p[j] = (byte) (i * 131 + j * 7);
            }
            stream[i] = p;
        }
        return stream;
    }

    /** The data bytes: each data packet and the end packet without their first two bytes. */
    private static byte[] data(byte[][] stream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Skips the type and index bytes, keeping 62 bytes from each packet after the contacts,
        // the end packet included.
        for (int i = 22; i < stream.length; i++) out.write(stream[i], 2, 62);
        return out.toByteArray();
    }
}
