package com.jalvovel.quickcheckcicada.handset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalvovel.quickcheckcicada.handset.config.AppConfig;
import com.jalvovel.quickcheckcicada.handset.entity.IDCardMessageInfo;
import com.jalvovel.quickcheckcicada.handset.utils.IdCardManager;
import com.jalvovel.quickcheckcicada.handset.utils.SerialPortUtils;
import com.zikang.quickcheckcicada.R;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.CloudServer;
import standin.IdCardReader;

@Config(shadows = {IdCardReader.Engine.class, IdCardReader.Decoder.class, IdCardReader.Connection.class, IdCardReader.NoSu.class})
public class IdCardTest extends AppTestBase {
    // These card fields both build the reader's text block and check what the app decodes; BIRTH,
    // FROM and UNTIL are yyyyMMdd strings.
    static final String NAME = "王小明", BIRTH = "19900307", ID = "110101199003071234", FROM = "20150101", UNTIL = "20350101";
    static final byte[] TEXT = IdCardParserTest.block(30, NAME, 2, "1", 4, "01", 16, BIRTH, 70, "北京市东城区", 36, ID,
            30, "北京市公安局", 16, FROM, 16, UNTIL);
    // expected() wants PRINT back as the upper-case hex string "4301A5", one pair per byte in
    // order.
    static final byte[] PHOTO = "WLT photo bytes".getBytes(StandardCharsets.US_ASCII), PRINT = {0x43, 0x01, (byte) 0xA5};

    /** An ID-card machine with the serial screen (Android 6), its reader plugged in with or without permission. */
    private void machine(boolean permission) {
        // Machine type and SDK level are static fields, so every test that needs the ID-card path
        // sets them itself through this method.
        AppConfig.machineType = AppConfig.MachineType.IDCARD;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        // The permission flag decides whether the reader can be opened;
        // readerWithoutUsbPermissionStaysClosedWithAToast passes false.
        IdCardReader.plugIn(app(), permission);
    }

    /** The reader connected as the launcher screen connects it. */
    private IdCardManager connected() {
        machine(true);
        IdCardManager reader = IdCardManager.getInstance();
        reader.init(app());
        // Opening the port must answer 0x90, so every test built on connected starts with an open
        // reader.
        assertEquals(0x90, reader.openPort());
        return reader;
    }

    // Only these seven fields are compared, so card and expected must list them in the same order.
    private static List<Object> card(IDCardMessageInfo info) {
        return Arrays.asList(info.getIdName(), info.getGender(), info.getEthnicity(), info.getDateOfBirth(),
                info.getCitizenIdNo(), info.getDurationOfValidity(), info.getFingerprint());
    }

    private static List<Object> expected() throws Exception {
        // The birth date is compared as a Date parsed in the default time zone, and the validity
        // as FROM and UNTIL joined by a hyphen, e.g. "20150101-20350101".
        return Arrays.asList(NAME, (short) 1, "汉", new SimpleDateFormat("yyyyMMdd").parse(BIRTH), ID, FROM + "-" + UNTIL, "4301A5");
    }

    /** Whether the serial screen received the command (page switch, or GBK text on page 10). */
    private boolean shown(int... command) {
        // Both sides pass through ISO-8859-1, which maps each byte to one char, so contains acts
        // as a byte-sequence search over everything the screen has received so far.
        return new String(screen.received(), StandardCharsets.ISO_8859_1).contains(new String(toBytes(command), StandardCharsets.ISO_8859_1));
    }

    private boolean shown(String text) {
        // The text is encoded as GBK first, so a match means the screen received exactly those GBK
        // bytes somewhere in its input.
        return new String(screen.received(), StandardCharsets.ISO_8859_1).contains(new String(text.getBytes(Charset.forName("GBK")), StandardCharsets.ISO_8859_1));
    }

    private static byte[] toBytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    private String nextScreen() throws InterruptedException {
        return awaitNext().getComponent().getClassName();
    }

    @Test
    public void managerReadsThePlacedCardAndReportsAnUnreadableBlock() throws Exception {
        IdCardManager reader = connected();
        IdCardReader.place(TEXT, PHOTO, PRINT);
        IDCardMessageInfo info = new IDCardMessageInfo();
        // A placed card is expected to give 0x9F from findCard and 0x90 from selectCard and
        // readCard, called in that order.
        assertEquals(Arrays.asList(0x9F, 0x90, 0x90), Arrays.asList(reader.findCard(), reader.selectCard(), reader.readCard(info)));
        assertEquals(expected(), card(info));
        // The stored photo must start with "BM", the bitmap file signature, showing the photo
        // block was decoded into a bitmap file.
        assertEquals("BM", new String(java.nio.file.Files.readAllBytes(reader.getPhotoFile().toPath()), 0, 2, StandardCharsets.US_ASCII));
        // The next card's photo does not decode: no photo, not the previous holder's.
        IdCardReader.place(TEXT, new byte[0], PRINT);
        assertEquals(Arrays.asList(0x9F, 0x90, 0x90), Arrays.asList(reader.findCard(), reader.selectCard(), reader.readCard(new IDCardMessageInfo())));
        // An empty photo block leaves getPhotoFile null rather than still pointing at the previous
        // card's file.
        assertNull(reader.getPhotoFile());
        byte[] unreadable = TEXT.clone();
        // Overwriting the second byte of the text block makes readCard return -1, even though find
        // and select ran first.
        unreadable[1] = (byte) 0xD8;
        IdCardReader.place(unreadable, PHOTO, PRINT);
        reader.findCard();
        reader.selectCard();
        assertEquals(-1, reader.readCard(new IDCardMessageInfo()));
    }

    @Test
    public void launcherConnectsTheReaderOfAnIdCardMachine() throws Exception {
        machine(true);
        start(StartActivity.class);
        waitFor("the reader connected", () -> app().mIdDeviceConnected);
    }

    @Test
    public void readerWithoutUsbPermissionStaysClosedWithAToast() throws Exception {
        machine(false);
        start(StartActivity.class);
        waitFor("the toast", () -> "打开身份证识别设备失败，请重启机器！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(app().mIdDeviceConnected);
    }

    @Test
    public void placedCardIsShownUploadedAndTheGuideFollowsTheCountdown() throws Exception {
        connected();
        // The server only accepts machines listed in machines, so the serial number is registered
        // here; refusedMachineToastsTheServersErrorAndStays leaves it out.
        server.machines.add(app().getSerialNum());
        IdCardReader.place(TEXT, PHOTO, PRINT);
        IDCardMessageActivity activity = start(IDCardMessageActivity.class);
        // Page 10 must be shown, with the name, gender and ID lines written to it; the gender
        // value 1 is expected as 男.
        waitFor("page 10", () -> shown(0xEE, 0xB1, 0, 0, 10, 0xFF, 0xFC, 0xFF, 0xFF) && shown("姓名：" + NAME) && shown("性别：男") && shown("身份证号码：" + ID));
        waitFor("the upload", () -> !server.sentTo("/scanidentitycard").isEmpty());
        CloudServer.Sent sent = server.sentTo("/scanidentitycard").get(0);
        // The upload carries the serial number, the app's timestamp and exam type "1" as form
        // fields.
        assertEquals(Arrays.asList(app().getSerialNum(), app().getTimeStamp(), "1"),
                Arrays.asList(sent.fields.get("machineNo"), sent.fields.get("times"), sent.fields.get("examType")));
        // The card travels as JSON in idCardInfo and must decode back to the same seven fields.
        assertEquals(expected(), card(new Gson().fromJson(sent.fields.get("idCardInfo"), IDCardMessageInfo.class)));
        assertEquals("BM", new String(sent.files.get("photo"), 0, 2, StandardCharsets.US_ASCII));
        Intent[] next = new Intent[1];
        // Each poll advances the clock by one second, so the countdown runs until the guide is
        // started; the one-element array carries the intent out of the lambda.
        waitFor("the guide", () -> {
            advance(1000);
            return (next[0] = nextStarted()) != null;
        });
        assertEquals(LekangGuideActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("1秒后准备开始检测...", ((TextView) activity.findViewById(R.id.countdown)).getText().toString());
        waitFor("the last second on the screen", () -> shown("1秒后准备开始检测..."));
    }

    @Test
    public void cancelWhileTheUploadIsInFlightKeepsTheGuideClosed() throws Exception {
        connected();
        CountDownLatch cancelled = new CountDownLatch(1);
        // The server answers success only after the cancel command was handled.
        ReflectionHelpers.setField(server, "machines", new HashSet<String>(Arrays.asList(app().getSerialNum())) {
            @Override
            public boolean contains(Object sn) {
                try {
                    cancelled.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return super.contains(sn);
            }
        });
        IdCardReader.place(TEXT, PHOTO, PRINT);
        IDCardMessageActivity activity = start(IDCardMessageActivity.class);
        device.send(SerialPortUtils.CANCEL_COMMAND);
        // A cancel from the device goes straight to the welcome screen while the upload is still
        // waiting.
        assertEquals(WelcomeActivity.class.getName(), nextScreen());
        cancelled.countDown();
        // Once the late success answer arrives the countdown runnable is queued; advancing 6 s
        // afterwards must still start no screen.
        waitFor("the answer", () -> activity.mHandler.hasCallbacks(activity.runnable));
        advance(6000);
        assertNull(nextStarted());
    }

    @Test
    public void refusedMachineToastsTheServersErrorAndStays() throws Exception {
        connected();
        IdCardReader.place(TEXT, PHOTO, PRINT);
        start(IDCardMessageActivity.class);
        // With the serial number unregistered the server refuses, and its message, which contains
        // that number, is toasted; no screen follows even after 6 s.
        waitFor("the error toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(app().getSerialNum()));
        advance(6000);
        assertNull(nextStarted());
    }

    @Test
    public void noCardOpensTheErrorScreenWhichTimesOutRetriesOrCancels() throws Exception {
        connected();
        start(IDCardMessageActivity.class);
        // With no card placed, the message screen starts the error screen, which is then opened
        // explicitly so its own behaviour can be checked.
        assertEquals(IDCardReadErrorActivity.class.getName(), nextScreen());
        start(IDCardReadErrorActivity.class);
        waitFor("page 11", () -> shown(0xEE, 0xB1, 0, 0, 11, 0xFF, 0xFC, 0xFF, 0xFF));
        // After 60 s without input the error screen returns to welcome; a start command retries
        // the read, and a cancel leaves with FLAG_ACTIVITY_CLEAR_TOP set.
        advance(60000);
        assertEquals(WelcomeActivity.class.getName(), nextScreen());
        device.send(SerialPortUtils.START_COMMAND);
        assertEquals(IDCardMessageActivity.class.getName(), nextScreen());
        device.send(SerialPortUtils.CANCEL_COMMAND);
        Intent welcome = awaitNext();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertNotEquals(0, welcome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void debugScreenSwitchesTheServerAndDrivesTheReader() throws Exception {
        machine(true);
        IdCardReader.place(TEXT, PHOTO, PRINT);
        // The site URL is set before the screen opens, so switching back to production must
        // restore this value.
        AppConfig.siteUrl = "https://api.service.example";
        DebugConfigActivity debug = start(DebugConfigActivity.class);
        assertTrue(((RadioButton) debug.findViewById(R.id.product)).isChecked() && AppConfig.productionMode);
        debug.findViewById(R.id.dev).performClick();
        // The dev button points the HTTP and socket URLs at the same test host and clears
        // productionMode.
        assertEquals(Arrays.asList("http://203.0.113.10", "ws://203.0.113.10", false),
                Arrays.asList(AppConfig.siteUrl, AppConfig.socketUrl, AppConfig.productionMode));
        debug.findViewById(R.id.product).performClick();
        // Production restores the earlier site URL and derives the socket URL by swapping https
        // for wss.
        assertEquals(Arrays.asList("https://api.service.example", "wss://api.service.example", true),
                Arrays.asList(AppConfig.siteUrl, AppConfig.socketUrl, AppConfig.productionMode));
        // Connect, find and select are clicked in that order, because readCard needs a selected
        // card.
        for (int id : new int[]{R.id.btn_connectdev, R.id.btn_StartFindIDCard, R.id.btn_SelectIDCard}) debug.findViewById(id).performClick();
        IDCardMessageInfo info = new IDCardMessageInfo();
        // The debug buttons act on the IdCardManager singleton, so a read through getInstance sees
        // the card they selected.
        assertEquals(0x90, IdCardManager.getInstance().readCard(info));
        assertEquals(NAME, info.getIdName());
        debug.findViewById(R.id.btn_ClosePort).performClick();
        // Once the port is closed, findCard no longer answers 0x9F.
        assertNotEquals(0x9F, IdCardManager.getInstance().findCard());
    }
}
