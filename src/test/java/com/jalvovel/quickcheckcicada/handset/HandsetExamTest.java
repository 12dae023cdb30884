package com.jalvovel.quickcheckcicada.handset;

import static com.jalvovel.quickcheckcicada.handset.LekangExamTest.has;
import static com.jalvovel.quickcheckcicada.handset.LekangExamTest.started;
import static com.jalvovel.quickcheckcicada.handset.LekangExamTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.jalvovel.quickcheckcicada.handset.config.AppConfig;
import com.zikang.quickcheckcicada.R;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The handset exam: guide, progress, correction and finished screens, the handset on /dev/ttyS3, the cloud the stand-in. */
public class HandsetExamTest extends AppTestBase {
    /**
     * Fixed exam id, user and timestamp; the server requests are checked against them.
     */
    static final String EXAM = "H42", USER = "U9", TS = "1714550001234";
    /**
     * Outgoing queries framed like chunk(); has() looks for them in the bytes the device received.
     */
    static final byte[] Q120 = {1, 0x31, 0x32, 0x30, 0x30, 4}, Q130 = {1, 0x31, 0x33, 0x30, 0x30, 4};

    @Before
    public void handset() {
        AppConfig.machineType = AppConfig.MachineType.HANDSET;
    }

    /**
     * Sets the ids first, so the screen finds them when it starts.
     */
    private <T extends Activity> T exam(Class<T> screen) {
        app().setExamId(EXAM);
        app().setUserId(USER);
        app().setTimeStamp(TS);
        return start(screen);
    }

    /** A handset chunk: 01, the payload, 04. */
    private static byte[] chunk(byte... payload) {
        // Two bytes longer than the payload, so chunk(0x32, 0x30) gives {1, 0x32, 0x30, 4}.
        byte[] c = new byte[payload.length + 2];
        c[0] = 1;
        System.arraycopy(payload, 0, c, 1, payload.length);
        c[c.length - 1] = 4;
        return c;
    }

    private void send(ProgressActivity p, byte[] chunk) throws Exception {
        // The target size is computed before sending, so the wait ends when the buffer has grown
        // by exactly this chunk.
        int size = p.mDataBufferSize + chunk.length;
        device.send(chunk);
        waitFor("chunk", () -> p.mDataBufferSize == size);
    }

    /** Starts the check, answers query 120 with the chunk, and runs the countdown out. */
    private void touchCheck(GuideActivity guide, byte[] reply) throws Exception {
        assertEquals("检测即将在5秒后开始...", text(guide, R.id.textView_down_count));
        // The query must go out within the first 3.5 s of the countdown.
        advance(3500);
        waitFor("query 120", () -> has(device.received(), Q120));
        device.send(reply);
        waitFor("reply", () -> guide.receivedDataCount == 1);
        // Together 3500 + 2000 = 5500 ms, past the five seconds the label counts down.
        advance(2000);
    }

    @Test
    public void examRunsFromGuideToWelcomeAndTheServerKeepsTheDeviceData() throws Exception {
        GuideActivity guide = exam(GuideActivity.class);
        guide.findViewById(R.id.button_start).performClick();
        touchCheck(guide, chunk((byte) 0x32, (byte) 0x30));
        // Builds the Progress screen from the intent the guide started, as Android would.
        ProgressActivity progress = start(ProgressActivity.class, started(ProgressActivity.class));
        // Chunk a carries bytes above 0x7f and b carries UTF-8 text, so the report must keep raw
        // bytes unchanged.
        byte[] a = chunk(new byte[]{0x32, (byte) 0xe9, 0, 0x7f, (byte) 0x80}), b = chunk("数据".getBytes(StandardCharsets.UTF_8));
        send(progress, a);
        send(progress, b);
        // Collection ends between 19.5 s and 20.5 s of looper time.
        advance(19500);
        assertNull(nextStarted());
        advance(1000);
        Intent finished = started(FinishedActivity.class);
        waitFor("query 130", () -> has(device.received(), Q130));
        waitFor("report", () -> server.reports.containsKey(EXAM));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        sent.write(a);
        sent.write(b);
        // The report equals both chunks back to back, framing bytes included: 7 + 8 = 15 bytes.
        assertArrayEquals(sent.toByteArray(), server.reports.get(EXAM));
        assertEquals(USER, server.sentTo("/getTestReportOriginal").get(0).fields.get("user_no"));
        start(FinishedActivity.class, finished);
        advance(3500);
        started(WelcomeActivity.class);
    }

    @Test
    public void aPlaceholderReplyFailsTheTouchCheckAndTheCorrectionReturnsToTheGuide() throws Exception {
        GuideActivity guide = exam(GuideActivity.class);
        // This device message has to set isCheckStart before the touch check runs.
        device.send(new byte[]{1, 0x38, 0x30, 0x30, 0x31, 0x30, 0x31, 4});
        waitFor("serial start", () -> guide.isCheckStart);
        // A reply of '?' placeholders has to send the exam to the correction screen.
        touchCheck(guide, chunk("ab????????cd".getBytes(StandardCharsets.US_ASCII)));
        CorrectionActivity correction = start(CorrectionActivity.class, started(CorrectionActivity.class));
        assertEquals("采集点接触异常, 5秒后重新开始...", text(correction, R.id.textView_dc_ds));
        advance(1200);
        // 1200 ms in, the label has dropped from 5 to 4 seconds.
        assertEquals("采集点接触异常, 4秒后重新开始...", text(correction, R.id.textView_dc_ds));
        advance(3300);
        // 4500 ms in, nothing started yet; one more second returns to the guide.
        assertNull(nextStarted());
        advance(1000);
        started(GuideActivity.class);
    }

    @Test
    public void aPlaceholderChunkDuringCollectionShowsTheErrorThenTheCorrection() throws Exception {
        // Wires the ports first, because this test builds the activity itself rather than through
        // start().
        app();
        ActivityController<ProgressActivity> controller = Robolectric.buildActivity(ProgressActivity.class).setup();
        ProgressActivity progress = controller.get();
        send(progress, chunk("????????".getBytes(StandardCharsets.US_ASCII)));
        // The error layout is visible 1.5 s after the placeholder chunk arrives.
        advance(1500);
        assertEquals(View.VISIBLE, progress.findViewById(R.id.progress_error_layout).getVisibility());
        advance(1000);
        assertEquals("(4秒后重新开始)", text(progress, R.id.textView30));
        advance(3000);
        // 5500 ms after the chunk nothing has started; CorrectionActivity follows within the next
        // second.
        assertNull(nextStarted());
        advance(1000);
        started(CorrectionActivity.class);
        // Back from the correction screen, the collection starts over without the old error.
        controller.pause().stop().restart().start().resume();
        assertEquals(View.GONE, progress.findViewById(R.id.progress_error_layout).getVisibility());
        // The restarted collection runs its full 20 s again, then finishes.
        advance(20500);
        started(FinishedActivity.class);
    }

    @Test
    public void aFailedUploadIsRetriedAndThenShown() throws Exception {
        server.unreachable.add("/getTestReportOriginal");
        exam(ProgressActivity.class);
        advance(20500);
        started(FinishedActivity.class);
        // The toast can appear after several failed attempts, so the test waits for it in real
        // time.
        waitFor("the notice", () -> "数据上传失败，请您重新检测".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sixtyIdleSecondsCancelTheExamAndReturnToWelcome() throws Exception {
        exam(GuideActivity.class);
        advance(59000);
        // Idle for 59 s is not yet enough; the 60th second returns to WelcomeActivity.
        assertNull(nextStarted());
        advance(1000);
        started(WelcomeActivity.class);
        waitFor("cancelExam", () -> server.sentTo("/cancelExam").size() == 1);
        Map<String, String> cancel = server.sentTo("/cancelExam").get(0).fields;
        // The cancel request names this machine's serial number and the exam's timestamp.
        assertEquals(app().getSerialNum(), cancel.get("machineSerialNo"));
        assertEquals(TS, cancel.get("times"));
    }
}
