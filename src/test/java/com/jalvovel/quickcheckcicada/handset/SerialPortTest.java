package com.jalvovel.quickcheckcicada.handset;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.jalvovel.quickcheckcicada.handset.config.AppConfig;
import com.jalvovel.quickcheckcicada.handset.config.AppConfig.MachineType;
import com.jalvovel.quickcheckcicada.handset.utils.DeviceInfoPrefs;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class SerialPortTest extends AppTestBase {
    private static final byte[] QUERY_110 = hex("01 31 31 30 30 04");
    private static final String SN = "1704b1010816";

    static byte[] hex(String spaced) {
        String[] parts = spaced.split(" ");
        byte[] out = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = (byte) Integer.parseInt(parts[i], 16);
        return out;
    }

    /** The device's digit coding: each hex digit d of the value travels as the character '0' + d. */
    private static String digits(String hexValue) {
        StringBuilder s = new StringBuilder();
        for (char c : hexValue.toCharArray()) s.append((char) ('0' + Character.digit(c, 16)));
        return s.toString();
    }

    private static byte[] lekangInfo(String version, String sn) {
        StringBuilder v = new StringBuilder();
        for (char c : version.toCharArray()) v.append(String.format("%02x", (int) c));
        return ("\u00019100" + digits(v.toString()) + digits(sn) + "\u0004").getBytes(ISO_8859_1);
    }

    private static byte[] repeat(byte[] frame, int times) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < times; i++) out.write(frame, 0, frame.length);
        return out.toByteArray();
    }

    @Test
    public void lekangPortQueriesWithRetriesThenStoresSnAndVersionSplitAcrossReads() throws Exception {
        AppConfig.machineType = MachineType.LECON;
        HandsetApplication app = app();
        advance(1000);
        waitFor("21 queries", () -> device.received().length >= 21 * 6);
        Thread.sleep(100);
        assertArrayEquals(repeat(QUERY_110, 21), device.received());
        byte[] info = lekangInfo("V1.001", SN);
        device.send(Arrays.copyOf(info, 12));
        Thread.sleep(200);
        device.send(Arrays.copyOfRange(info, 12, info.length));
        waitFor("version stored", () -> "V1.001".equals(DeviceInfoPrefs.getDeviceVn(app)));
        assertEquals(SN, DeviceInfoPrefs.getDeviceSn(app));
        assertEquals(SN, app.getSerialNum());
        assertEquals(1, DeviceInfoPrefs.getLinkType(app));
        assertEquals(MachineType.WSD, AppConfig.machineType);
    }

    @Test
    public void handsetPortJoinsAFrameSplitAcrossReadsAndStopsQuerying() throws Exception {
        AppConfig.machineType = MachineType.HANDSET;
        HandsetApplication app = app();
        waitFor("first query", () -> device.received().length == 6);
        byte[] frame = ("\u000183080102" + digits(SN) + "\u0004").getBytes(ISO_8859_1);
        device.send(Arrays.copyOf(frame, 12));
        Thread.sleep(200);
        device.send(Arrays.copyOfRange(frame, 12, frame.length));
        waitFor("SN stored", () -> SN.equals(DeviceInfoPrefs.getDeviceSn(app)));
        assertEquals("V1.0.2", app.getVersionNum());
        advance(1000);
        Thread.sleep(100);
        assertArrayEquals(QUERY_110, device.received());
        assertEquals(MachineType.HANDSET, AppConfig.machineType);
    }

    @Test
    public void configuredSnOutlivesHardwareSnAndOtherVersionKeepsMachineType() throws Exception {
        AppConfig.machineType = MachineType.IDCARD;
        HandsetApplication app = app();
        DeviceInfoPrefs.setSnConfigured(app, true);
        DeviceInfoPrefs.setDeviceSn(app, "5a0000000001");
        app.setSerialNum("5a0000000001");
        device.send(lekangInfo("V1.002", SN));
        waitFor("version stored", () -> "V1.002".equals(DeviceInfoPrefs.getDeviceVn(app)));
        assertEquals("5a0000000001", app.getSerialNum());
        assertEquals("5a0000000001", DeviceInfoPrefs.getDeviceSn(app));
        assertEquals(MachineType.IDCARD, AppConfig.machineType);
    }

    @Test
    public void portsThatFailedToOpenCloseWithoutError() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        device = screen = wire("ttyS9"); // neither ttyS3 nor ttyS6 exists
        app().onTerminate();
    }

    @Test
    public void startAndCancelFramesReachTheCurrentScreen() throws Exception {
        start(WelcomeActivity.class);
        device.send(hex("01 38 30 30 31 30 31 01"));
        assertEquals(ScanQRCodeActivity.class.getName(), awaitNext().getComponent().getClassName());
        start(LekangGuideActivity.class);
        device.send(hex("01 38 30 30 31 30 32 01"));
        assertEquals(WelcomeActivity.class.getName(), awaitNext().getComponent().getClassName());
    }

    @Test
    public void serialScreenGetsWelcomeQrRefreshAndCountdown() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        AppConfig.machineType = MachineType.IDCARD;
        WelcomeActivity welcome = start(WelcomeActivity.class);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(hex("EE B1 00 00 00 FF FC FF FF"));
        expected.write(hex("EE B1 10 00 00 00 01"));
        expected.write(welcome.mQRCodeContent.getBytes("UTF-8"));
        expected.write(hex("FF FC FF FF"));
        start(FinishedActivity.class);
        for (String count : new String[]{"3", "2"}) {
            expected.write(hex("EE B1 10 00 0C 00 01"));
            expected.write((count + "秒后返回首页...").getBytes("GBK"));
            expected.write(hex("FF FC FF FF"));
            if (count.equals("3")) expected.write(hex("EE B1 00 00 0C FF FC FF FF"));
        }
        advance(1000);
        waitFor("screen bytes", () -> screen.received().length >= expected.size());
        assertArrayEquals(expected.toByteArray(), screen.received());
    }
}
