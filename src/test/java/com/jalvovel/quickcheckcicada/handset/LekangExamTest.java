package com.jalvovel.quickcheckcicada.handset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvovel.quickcheckcicada.handset.config.AppConfig;
import com.jalvovel.quickcheckcicada.handset.utils.SerialPortUtils;
import com.zikang.quickcheckcicada.R;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The Lekang exam: guide, progress, correction and finished screens, the device on the pty, the cloud the stand-in. */
public class LekangExamTest extends AppTestBase {
    static final String EXAM = "E20240501", USER = "U77", TS = "1714550000000";
    static final byte[] HEAD = {1, 0x31, 0x32, 0x30, 0x3A, 4}, HAND = {1, 0x31, 0x32, 0x30, 0x38, 4},
            FOOT = {1, 0x31, 0x32, 0x30, 0x36, 4}, COLLECT = {1, 0x31, 0x32, 0x30, 0x30, 4};
    private final StringBuilder dump = new StringBuilder();

    /** Sets the exam on the application as the QR screen does, then opens the screen. */
    private <T extends Activity> T exam(Class<T> screen) {
        app().setExamId(EXAM);
        app().setUserId(USER);
        app().setTimeStamp(TS);
        return start(screen);
    }

    /** 01, two type bytes, 30 30, each payload byte as two nibble characters (0x30 + nibble), 04. */
    static byte[] frame(int type1, int type2, byte... payload) {
        byte[] f = new byte[payload.length * 2 + 6];
        f[0] = 1;
        f[1] = (byte) type1;
        f[2] = (byte) type2;
        f[3] = f[4] = 0x30;
        for (int i = 0; i < payload.length; i++) {
            f[5 + 2 * i] = (byte) (0x30 + (payload[i] >> 4 & 15));
            f[6 + 2 * i] = (byte) (0x30 + (payload[i] & 15));
        }
        f[f.length - 1] = 4;
        return f;
    }

    /** A contact-result frame for the electrode pair in bytes 5 and 6; byte 8 is '0' for good contact. */
    static byte[] contact(int b5, int b6, boolean good) {
        return new byte[]{1, 0x38, 0x32, 0x30, 0x30, (byte) b5, (byte) b6, 0x30, (byte) (good ? 0x30 : 0x31), 4};
    }

    static boolean has(byte[] all, byte[] part) {
        return new String(all, StandardCharsets.ISO_8859_1).contains(new String(part, StandardCharsets.ISO_8859_1));
    }

    private boolean got(byte[] command) {
        return has(device.received(), command);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Intent started(Class<?> screen) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " not started", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The device sends each frame; waits until the screen has logged it. */
    private void feed(LekangProgressActivity p, byte[]... frames) throws Exception {
        for (byte[] f : frames) {
            for (byte b : f) dump.append(String.format("%02x", b & 255));
            int length = dump.append('\n').length();
            device.send(f);
            waitFor("frame", () -> p.dataStringBuilder.length() == length);
        }
    }

    /** The error stays up, and the guide opens 15 s after it showed. */
    private void errorThenGuide(LekangProgressActivity p, String message) {
        assertEquals(message, text(p, R.id.textView_error));
        advance(14500);
        assertEquals("(1秒后重新开始)", text(p, R.id.textView30));
        assertNull(nextStarted());
        assertEquals(message, text(p, R.id.textView_error));
        advance(1000);
        started(LekangGuideActivity.class);
    }

    @Test
    public void examRunsFromGuideToWelcomeAndTheServerKeepsTheDecodedData() throws Exception {
        LekangGuideActivity guide = exam(LekangGuideActivity.class);
        device.send(SerialPortUtils.START_COMMAND);
        waitFor("startExam", () -> server.sentTo("/startExam").size() == 1);
        Map<String, String> startExam = server.sentTo("/startExam").get(0).fields;
        assertEquals(app().getSerialNum(), startExam.get("machineSerialNo"));
        assertEquals(TS, startExam.get("times"));
        advance(3500);
        assertEquals("检测即将在4秒后开始...", text(guide, R.id.textView_down_count));
        for (byte[] probe : new byte[][]{HEAD, HAND, FOOT}) {
            waitFor("probe", () -> got(probe));
            device.send(contact(0x30, 0x31, true));
        }
        waitFor("third touch reply", () -> guide.mTouchPoint == 3);
        advance(4000);
        LekangProgressActivity progress = start(LekangProgressActivity.class, started(LekangProgressActivity.class));
        waitFor("collect command", () -> got(COLLECT));

        byte[] header = {5, 0, (byte) 200}, data1 = {(byte) 0xff, 0x10, 0x7f, 0}, data2 = {42};
        feed(progress, contact(0x30, 0x31, true), frame(0x39, 0x32, header), frame(0x33, 0x32, data1),
                contact(0x31, 0x31, true), frame(0x33, 0x32, data2));
        advance(20500);
        waitFor("upload reply", () -> progress.mIsDataUploaded);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        sent.write(header);
        sent.write(data1);
        sent.write(data2);
        assertArrayEquals(sent.toByteArray(), server.reports.get(EXAM));
        assertEquals(USER, server.sentTo("/getTestReportOriginal").get(0).fields.get("user_no"));
        assertEquals(dump.toString(), new String(Files.readAllBytes(
                Environment.getExternalStorageDirectory().toPath().resolve("test.txt")), StandardCharsets.US_ASCII));

        advance(1000);
        start(FinishedActivity.class, started(FinishedActivity.class));
        advance(2500);
        assertNull(nextStarted());
        advance(1000);
        started(WelcomeActivity.class);
    }

    @Test
    public void aFaultReplyStopsTheProbesAndOpensTheCorrectionForThatPoint() throws Exception {
        LekangGuideActivity guide = exam(LekangGuideActivity.class);
        guide.findViewById(R.id.button_start).performClick();
        advance(3500);
        waitFor("head probe", () -> got(HEAD));
        device.send(contact(0x30, 0x31, true));
        waitFor("hand probe", () -> got(HAND));
        device.send(contact(0x30, 0x38, false));
        waitFor("fault", () -> !guide.touchCheckPass);
        advance(4000);
        assertFalse(got(FOOT));
        assertEquals(1, started(LekangCorrectionActivity.class).getIntExtra("touch point", -1));
    }

    @Test
    public void aPauseDuringTheCountdownLeavesOneCountdownForTheNextStart() {
        app().setTimeStamp(TS);
        ActivityController<LekangGuideActivity> c = Robolectric.buildActivity(LekangGuideActivity.class).setup();
        c.get().findViewById(R.id.button_start).performClick();
        advance(2000);
        c.pause().resume().get().findViewById(R.id.button_start).performClick();
        advance(6500);
        assertNull(nextStarted());
        advance(1000);
        started(LekangProgressActivity.class);
        assertNull(nextStarted());
    }

    @Test
    public void hardwareV1001GetsNoHeadProbe() throws Exception {
        app();
        byte[] info = ("V1.001" + "\u0017\u0004\u00b1\u0001\u0008\u0016").getBytes(StandardCharsets.ISO_8859_1);
        device.send(frame(0x39, 0x31, info));
        waitFor("version", () -> "V1.001".equals(app().getVersionNum()));
        exam(LekangGuideActivity.class).findViewById(R.id.button_start).performClick();
        advance(7500);
        assertFalse(got(HEAD));
        started(LekangProgressActivity.class);
    }

    @Test
    public void cancelPostsCancelExamAndIdleReturnsToWelcome() throws Exception {
        LekangGuideActivity guide = exam(LekangGuideActivity.class);
        advance(59000);
        assertNull(nextStarted());
        advance(1000);
        started(WelcomeActivity.class);
        guide.findViewById(R.id.button_cancel).performClick();
        started(WelcomeActivity.class);
        waitFor("cancelExam", () -> server.sentTo("/cancelExam").size() == 1);
        assertEquals(TS, server.sentTo("/cancelExam").get(0).fields.get("times"));
    }

    @Test
    public void aContactErrorFrameShowsItsPairAndReturnsToTheGuide() throws Exception {
        LekangProgressActivity progress = exam(LekangProgressActivity.class);
        feed(progress, frame(0x39, 0x32, (byte) 1), contact(0x31, 0x33, false));
        waitFor("error", () -> progress.findViewById(R.id.progress_error_layout).getVisibility() == View.VISIBLE);
        errorThenGuide(progress, "右手-左手接触不到位");
    }

    @Test
    public void theTestButtonBeforeTheUploadWritesTheCollectedBytes() throws Exception {
        LekangProgressActivity progress = exam(LekangProgressActivity.class);
        feed(progress, frame(0x39, 0x32, (byte) 1));
        progress.findViewById(R.id.button2).performClick();
        assertArrayEquals(frame(0x39, 0x32, (byte) 1), Files.readAllBytes(
                Environment.getExternalStorageDirectory().toPath().resolve("test.bin")));
    }

    @Test
    public void aDestroyedProgressScreenStopsItsTimer() {
        app();
        Robolectric.buildActivity(LekangProgressActivity.class).setup().pause().stop().destroy();
        advance(40000);
        assertNull(nextStarted());
    }

    @Test
    public void noDataCollectedShowsTheCollectionError() {
        LekangProgressActivity progress = exam(LekangProgressActivity.class);
        advance(20500);
        errorThenGuide(progress, "采集数据错误，请重新检测");
    }

    /** Two frames are collected, each tick of the upload window has time for its reply, and the upload times out. */
    private void uploadTimesOut(boolean offlineAt25) throws Exception {
        LekangProgressActivity progress = exam(LekangProgressActivity.class);
        feed(progress, frame(0x39, 0x32, (byte) 1), frame(0x33, 0x32, (byte) 2));
        advance(19500);
        for (int s = 20; s <= 25; s++) {
            if (s == 25 && offlineAt25) shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            advance(1000);
            Thread.sleep(200);
        }
        assertEquals(0, server.reports.size());
        errorThenGuide(progress, "数据上传失败，请重新检测！");
    }

    @Test
    public void anUnreachableServerTimesOutAt25Seconds() throws Exception {
        server.unreachable.add("/getTestReportOriginal");
        uploadTimesOut(false);
    }

    @Test
    public void aNetworkLossAtTheTimeoutStartsOneCountdown() throws Exception {
        server.unreachable.add("/getTestReportOriginal");
        uploadTimesOut(true);
    }

    @Test
    public void anErrorStatusIsNoSuccessAndTheUploadTimesOut() throws Exception {
        server.failing.add("/getTestReportOriginal");
        uploadTimesOut(false);
    }

    @Test
    public void correctionShowsEachTouchPointAndCountsBackToTheGuide() {
        String[] parts = {"头部", "手部", "脚部"}, hints = {"注意：擦去额头化妆品、用湿巾轻轻擦拭、头电极戴紧",
                "注意：手掌心平放在电极板上，贴紧", "注意：脚掌全部踩在电极板内，脚掌心平放在电极板上，贴紧 "};
        int[] images = {R.drawable.guide_head, R.drawable.guide_hand, R.drawable.guide_food};
        LekangCorrectionActivity c = null;
        for (int p = 0; p < 3; p++) {
            c = start(LekangCorrectionActivity.class,
                    new Intent(app(), LekangCorrectionActivity.class).putExtra("touch point", p));
            assertEquals(parts[p] + "电极接触不良，请按图示接触好", text(c, R.id.textView_title));
            assertEquals(hints[p], text(c, R.id.textView_dis));
            assertEquals(images[p], shadowOf(((ImageView) c.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
            assertEquals(parts[p] + "采集点接触异常，7秒后重新开始...", text(c, R.id.textView_dc_ds));
        }
        advance(1200);
        assertEquals("脚部采集点接触异常，6秒后重新开始...", text(c, R.id.textView_dc_ds));
        advance(5300);
        assertNull(nextStarted());
        advance(1000);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started(LekangGuideActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void finishedOnAnIdCardMachineCountsDownToWelcome() {
        AppConfig.machineType = AppConfig.MachineType.IDCARD;
        FinishedActivity f = start(FinishedActivity.class);
        assertEquals(R.drawable.idcard_finish_activity_bg,
                shadowOf(f.findViewById(R.id.finish_layout).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, f.findViewById(R.id.textView5).getVisibility());
        advance(1200);
        assertEquals("2秒后返回首页...", text(f, R.id.textView4));
        advance(1000);
        assertEquals("1秒后返回首页...", text(f, R.id.textView4));
        advance(1000);
        started(WelcomeActivity.class);
    }
}
