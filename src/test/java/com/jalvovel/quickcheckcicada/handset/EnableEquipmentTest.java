/*
 * Tests EnableEquipmentActivity. It must show a QR code for the opening page with this SN and poll
 * the server while the machine waits to be opened. It posts a Boolean on EventBus after each poll.
 * It returns to WelcomeActivity when the server stops reporting the machine or after 300 s, and it
 * stops both polling and the timeout when destroyed.
 */
package com.jalvovel.quickcheckcicada.handset;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalvovel.quickcheckcicada.handset.config.AppConfig;
import com.zikang.quickcheckcicada.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class EnableEquipmentTest extends AppTestBase {
    /**
     * Thread-safe because events may be posted from a background thread while the test thread
     * reads the list.
     */
    private final List<Boolean> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onEquipmentEvent(Boolean needOpen) {
        events.add(needOpen);
    }

    @Test
    public void pollsWhileTheMachineWaitsToBeOpenedThenReturnsToWelcome() throws Exception {
        EventBus.getDefault().register(this);
        // The SN starting with "a" takes the answered path; the other runs into the timeout.
        for (String sn : new String[]{"a1b2c3d4e5f6", "0a0b0c0d0e0f"}) {
            boolean answered = sn.startsWith("a");
            events.clear();
            app().setSerialNum(sn);
            server.machinesToOpen.add(sn);
            EnableEquipmentActivity screen = start(EnableEquipmentActivity.class);
            Bitmap qr = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.qrcode_imageView)).getDrawable()).getBitmap();
            int[] pixels = new int[qr.getWidth() * qr.getHeight()];
            // Copies the pixels so ZXing can read the QR code that the screen shows.
            qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
            assertEquals(AppConfig.siteUrl + "/openmachine/index.html?sn=" + sn, new QRCodeReader().decode(new BinaryBitmap(
                    new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
            waitFor("two polls", () -> events.size() >= 2);
            // Counts only the poll requests whose machineSn field is this round's SN.
            assertTrue(server.sentTo("/judgeMachinePopUpOpenQRCode").stream().filter(s -> sn.equals(s.fields.get("machineSn"))).count() >= 2);

            // Removing the SN makes the next poll answer false; the other branch moves the looper
            // clock past 300 s.
            if (answered) server.machinesToOpen.remove(sn);
            else advance(300 * 1000);
            Intent back = awaitNext();
            assertEquals(WelcomeActivity.class.getName(), back.getComponent().getClassName());
            assertEquals("EnableEquipmentActivity", back.getStringExtra("activity"));
            // When answered, false must be the last event, so [true, true, false] gives index 2 =
            // 3 - 1. On timeout, false must never appear, so -1.
            assertEquals(answered ? events.size() - 1 : -1, events.indexOf(false));
        }
        // Both rounds together started exactly one WelcomeActivity each and nothing more.
        assertNull(nextStarted());
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void leavingTheScreenStopsPollingAndTheTimeout() throws Exception {
        app().setSerialNum("a1b2c3d4e5f6");
        server.machinesToOpen.add("a1b2c3d4e5f6");
        ActivityController<EnableEquipmentActivity> screen = Robolectric.buildActivity(EnableEquipmentActivity.class).setup();
        waitFor("a poll", () -> server.sentTo("/judgeMachinePopUpOpenQRCode").size() > 0);
        // Drives the screen to destroyed while the machine still waits.
        screen.pause().stop().destroy();
        // Lets a poll already in flight land before the count is taken.
        Thread.sleep(2000);
        int polls = server.sentTo("/judgeMachinePopUpOpenQRCode").size();
        Thread.sleep(2500);
        // Polls run on real time, so 2.5 s with no new request shows polling stopped.
        assertEquals(polls, server.sentTo("/judgeMachinePopUpOpenQRCode").size());
        advance(300 * 1000);
        // No screen after 300 s of looper time shows the timeout was cancelled too.
        assertNull(nextStarted());
    }
}
