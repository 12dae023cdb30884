/*
 * Tests ScanQRCodeActivity, which shows a QR code of the serial number and timestamp and waits for
 * a scan. The scan can arrive through HTTP polling, a websocket push or a STOMP notify. Whichever
 * path delivers it, LekangGuideActivity must open exactly once and the exam and user ids must be
 * stored. The other tests cover refusal for an unregistered machine, STOMP reconnect after a
 * missed pong, the serial cancel frame and the 60-second timeout. frames counts what the client
 * sent over STOMP, and qr reads the code back from the screen.
 */
package com.jalvovel.quickcheckcicada.handset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zikang.quickcheckcicada.R;

import java.util.Collections;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ScanQRCodeTest extends AppTestBase {
    @Test
    public void pollingOpensGuideOnceWithTheQrCodesIds() throws Exception {
        // The machine is registered before the screen opens; without this, login is refused, as
        // refusedLoginShowsServerTextAndCloses shows.
        String sn = register();
        String code = qr(start(ScanQRCodeActivity.class));
        // The code is the serial number, a dash and the app's timestamp, e.g. sn1-1700000000000.
        assertEquals(sn + "-" + app().getTimeStamp(), code);
        assertTrue(code.matches(sn + "-\\d+"));
        server.scanForPolling(code, "E1", "U1");
        // One second of clock time lets the screen's polling pick up the scan the server has just
        // recorded.
        advance(1000);
        guideOpensOnce();
        assertEquals("E1", app().getExamId());
        assertEquals("U1", app().getCurrentUserId());
    }

    @Test
    public void websocketStartRequestOpensGuideOnce() throws Exception {
        String sn = register();
        start(ScanQRCodeActivity.class);
        waitFor("login", () -> push(sn));
        // waitFor retries until the first push is delivered. This second push repeats the request,
        // so guideOpensOnce can check that the duplicate does not open a second guide.
        push(sn);
        guideOpensOnce();
        assertEquals("E2", app().getExamId());
        assertEquals("U2", app().getCurrentUserId());
    }

    @Test
    public void stompNotifyOpensGuideOnceAndConfirmsTheExam() throws Exception {
        register();
        String code = qr(start(ScanQRCodeActivity.class));
        waitFor("STOMP subscription", () -> notify(code) > 0);
        // As with the websocket, the first notify that reaches a subscriber already counts, and
        // this one is a duplicate.
        notify(code);
        guideOpensOnce();
        waitFor("exam confirmed", () -> !server.sentTo("/sendAlredayReceived").isEmpty());
        // The confirmation names the QR code text as the exam id.
        assertEquals(code, server.sentTo("/sendAlredayReceived").get(0).fields.get("examId"));
    }

    @Test
    public void refusedLoginShowsServerTextAndCloses() throws Exception {
        ScanQRCodeActivity activity = start(ScanQRCodeActivity.class);
        waitFor("close", activity::isFinishing);
        // No machine was registered, so the server's refusal text, followed by the serial number,
        // is shown before the screen closes.
        assertEquals("设备未注册: " + app().getSerialNum(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stompRefusalShowsErrorAndCloses() throws Exception {
        server.unreachable.add("/"); // the websocket login is down, the machine unknown
        ScanQRCodeActivity activity = start(ScanQRCodeActivity.class);
        String code = qr(activity);
        waitFor("STOMP subscription", () -> notify(code) > 0);
        waitFor("close", activity::isFinishing);
        // This refusal comes from the STOMP side, so the text carries no serial number. The screen
        // opens nothing else and confirms nothing.
        assertEquals("设备未注册", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        assertTrue(server.sentTo("/sendAlredayReceived").isEmpty());
    }

    @Test
    public void missingPongReconnectsStompAndAPongKeepsTheLink() throws Exception {
        register();
        // With pings unanswered, the first SEND gets no pong. Two seconds later the client must
        // DISCONNECT, CONNECT again and ping again.
        server.answerPings = false;
        start(ScanQRCodeActivity.class);
        waitFor("first ping", () -> frames("SEND") == 1);
        advance(2000);
        server.answerPings = true;
        waitFor("reconnect, ping and pong", () -> frames("DISCONNECT") == 1 && frames("CONNECT") == 2
                && frames("SEND") == 2 && ScanQRCodeActivity.mPongReceived);
        // After a pong, the next 2 s only brings another ping, and the CONNECT count staying at 2
        // shows the link was kept.
        advance(2000);
        waitFor("next ping", () -> frames("SEND") == 3);
        assertEquals(2, frames("CONNECT"));
    }

    @Test
    public void serialCancelCommandClosesScreen() throws Exception {
        register();
        ScanQRCodeActivity activity = start(ScanQRCodeActivity.class);
        // The same bytes as the cancel frame in SerialPortTest, sent from the device end.
        device.send(new byte[]{1, 0x38, 0x30, 0x30, 0x31, 0x30, 0x32, 1});
        waitFor("close", activity::isFinishing);
        assertNull(nextStarted());
    }

    @Test
    public void closesItselfAfterSixtySeconds() throws Exception {
        register();
        ScanQRCodeActivity activity = start(ScanQRCodeActivity.class);
        // 59,900 ms is just short of the limit, and the next 100 ms reaches 60,000 ms, so closing
        // happens exactly at 60 s.
        advance(59900);
        assertFalse(activity.isFinishing());
        advance(100);
        assertTrue(activity.isFinishing());
        assertNull(nextStarted());
    }

    private String register() {
        String sn = app().getSerialNum();
        server.machines.add(sn);
        return sn;
    }

    private void guideOpensOnce() throws InterruptedException {
        assertEquals(LekangGuideActivity.class.getName(), awaitNext().getComponent().getClassName());
        // Real time lets background threads deliver any late duplicate, and the 3000 ms advance
        // runs any delayed start. Only then can a missing second start be trusted.
        Thread.sleep(500);
        advance(3000);
        assertNull(nextStarted());
    }

    private boolean push(String sn) {
        try {
            return server.scanOverWebsocket(sn, "E2", "U2");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private int notify(String code) {
        try {
            return server.scanOverStomp(code);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private int frames(String command) {
        int n = 0;
        // Matching the command plus its newline counts only that exact command line, so CONNECT
        // does not also count a CONNECTED frame.
        for (String frame : server.stompFrames) n += frame.startsWith(command + "\n") ? 1 : 0;
        return n;
    }

    /** Reads the QR code layer of the screen's image as a phone would. */
    private static String qr(ScanQRCodeActivity activity) throws Exception {
        ImageView view = activity.findViewById(R.id.qrcode_imageView);
        // Layer 1 of the image holds the QR bitmap.
        Bitmap b = ((BitmapDrawable) ((LayerDrawable) view.getDrawable()).getDrawable(1)).getBitmap();
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)));
        // PURE_BARCODE tells the decoder the image is only the code, unrotated, which fits a
        // generated bitmap.
        return new QRCodeReader().decode(bits, Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
    }
}
