/*
 * Drives MainActivity as a serial terminal on ttyS3 from end to end. Typed hex goes out over the
 * wire, and bytes from the device end are listed as hex or text rows. The stop button relists
 * everything received and writes it to test.bin, clear empties the list, and next opens
 * WelcomeActivity. Destroying the activity must end its ReceiveThread. The controller is kept in a
 * field so closeTerminal can still tear the screen down when an assertion fails halfway.
 */
package com.jalvovel.quickcheckcicada.handset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.RadioButton;

import com.zikang.quickcheckcicada.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTestBase {
    private ActivityController<MainActivity> terminal;

    /**
     * Formats bytes from (inclusive) to (exclusive) as lowercase hex pairs, each followed by a
     * space, e.g. E0 E1 gives "e0 e1 ", matching the rows the list shows.
     */
    private static String hexRow(byte[] bytes, int from, int to) {
        StringBuilder s = new StringBuilder();
        // (byte) 0xE0 is -32; masking with 0xFF turns it into 224, so it prints e0 and not
        // ffffffe0.
        for (int i = from; i < to; i++) s.append(String.format("%02x ", bytes[i] & 0xFF));
        return s.toString();
    }

    @Test
    public void terminalSendsTypedHexListsWhatArrivesDumpsClearsAndMovesOn() throws Exception {
        SerialWire wire = wire("ttyS3");
        app();
        // Taking a snapshot of the threads before setup lets the activity's reader be found as the
        // one new thread whose class name ends in $ReceiveThread.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        terminal = Robolectric.buildActivity(MainActivity.class).setup();
        Thread reader = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getClass().getName().endsWith("$ReceiveThread")).findFirst().get();
        MainActivity activity = terminal.get();
        activity.mSendTextView.setText("01a2 ffxz");
        // The field filters its input: letters are upper-cased, x and z are dropped, and the space
        // is kept.
        assertEquals("01A2 FF", activity.mSendTextView.getText().toString());
        activity.mSendButton.performClick();
        // Spaces only separate the pairs, so exactly the three bytes 01 A2 FF reach the device
        // end.
        waitFor("typed bytes sent", () -> Arrays.equals(SerialPortTest.hex("01 A2 FF"), wire.received()));

        // 34 bytes: 0xE0 through 0xFF, then the letters h and i.
        byte[] all = new byte[34];
        for (int i = 0; i < 32; i++) all[i] = (byte) (0xE0 + i);
        all[32] = 'h';
        all[33] = 'i';
        ListAdapter list = activity.mListView.getAdapter();
        wire.send(Arrays.copyOf(all, 32));
        waitFor("hex chunk listed", () -> list.getCount() == 1);
        assertEquals(hexRow(all, 0, 32), list.getItem(0));
        ((RadioButton) activity.findViewById(R.id.radioButton_txt)).setChecked(true);
        wire.send(Arrays.copyOfRange(all, 32, 34));
        waitFor("text chunk listed", () -> list.getCount() == 2);
        assertEquals("hi", list.getItem(1));

        activity.mStopButton.performClick();
        // Stop adds two rows for all 34 received bytes, split as 30 + 4, and both rows are hex
        // even though text mode is selected.
        assertEquals(4, list.getCount());
        assertEquals(hexRow(all, 0, 30), list.getItem(2));
        assertEquals(hexRow(all, 30, 34), list.getItem(3));
        // test.bin holds every received byte in the order it arrived.
        assertArrayEquals(all, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "test.bin").toPath()));
        activity.mClearButton.performClick();
        assertEquals(0, list.getCount());
        activity.mNextButton.performClick();
        assertEquals(WelcomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        terminal.pause().stop().destroy();
        terminal = null;
        wire.send((byte) 0); // wakes the reader's pending read
        // Waits up to 10 s; a thread still alive after that means destroying the activity did not
        // stop the reader.
        reader.join(10000);
        assertFalse("reader thread ended", reader.isAlive());
    }

    @After
    public void closeTerminal() {
        if (terminal != null) terminal.pause().stop().destroy();
    }
}
