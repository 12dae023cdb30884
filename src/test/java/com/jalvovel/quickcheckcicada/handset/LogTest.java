/*
 * Checks how the app keeps and uploads its log. Lines go to logs_0.csv in the Logger folder of
 * external storage. Starting WelcomeActivity posts a timestamped archive of that file to
 * /equipment/log, and the archive is deleted only after the upload succeeds. At startup, a folder
 * of 50 MiB or more is pruned down to the live file. Writes and uploads finish on other threads,
 * so every check polls through waitFor over read().
 */
package com.jalvovel.quickcheckcicada.handset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class LogTest extends AppTestBase {
    @Test
    public void lineLoggedByTheAppReachesTheServerInsideTheUploadedFile() throws Exception {
        app();
        // Waiting for the init line first makes sure that line is already in the file that gets
        // archived and sent.
        waitFor("the start line on disk", () -> read("logs_0.csv").contains("HandsetApplication init"));
        start(WelcomeActivity.class);
        waitFor("the uploaded line", () -> server.logLines.stream().anyMatch(l -> l.contains("HandsetApplication init")));
        // The first request to the log endpoint must carry the file under the key log.
        assertTrue(server.sentTo("/equipment/log").get(0).files.containsKey("log"));
        // After a successful upload only the live file remains, so the archived copy has been
        // removed.
        waitFor("the archive deleted", () -> Arrays.equals(new String[]{"logs_0.csv"}, dir().list()));
    }

    @Test
    public void failedUploadKeepsTheArchivedFile() throws Exception {
        // Unlike the failing endpoint in the next test, this one cannot be reached at all; both
        // cases must keep the archive.
        server.unreachable.add("/equipment/log");
        app();
        waitFor("the start line on disk", () -> read("logs_0.csv").contains("HandsetApplication init"));
        start(WelcomeActivity.class);
        waitFor("the failure logged", () -> read("logs_0.csv").contains("Upload log file failed"));
        String[] names = dir().list();
        // Sorting puts the archive first, because its leading digit sorts before the l of
        // logs_0.csv. Its name is digits laid out as in 2020-01-01_00-00-00.csv.
        Arrays.sort(names);
        assertEquals(2, names.length);
        assertTrue(names[0].matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.csv"));
        assertTrue(read(names[0]).contains("HandsetApplication init"));
    }

    @Test
    public void errorStatusKeepsTheArchivedFile() throws Exception {
        server.failing.add("/equipment/log");
        start(WelcomeActivity.class);
        waitFor("the failure logged", () -> read("logs_0.csv").contains("Upload log file failed"));
        assertEquals(2, dir().list().length);
    }

    @Test
    public void folderOver50MbKeepsOnlyTheCurrentFile() throws Exception {
        dir().mkdirs();
        Files.write(new File(dir(), "logs_0.csv").toPath(), "current\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir(), "2020-01-01_00-00-00.csv").toPath(), "old\n".getBytes(StandardCharsets.UTF_8));
        try (RandomAccessFile big = new RandomAccessFile(new File(dir(), "2020-01-02_00-00-00.csv"), "rw")) {
            // setLength makes a file of 52,428,800 bytes without writing them, so together with
            // the other two files the folder is just over 50 MiB.
            big.setLength(50L * 1024 * 1024);
        }
        app();
        assertArrayEquals(new String[]{"logs_0.csv"}, dir().list());
        // The live file keeps its earlier content, and new lines come only after it.
        assertTrue(read("logs_0.csv").startsWith("current\n"));
    }

    private File dir() {
        return new File(Environment.getExternalStorageDirectory(), "Logger");
    }

    /**
     * Returns an empty string for a missing file, so waitFor can poll before the app creates it.
     * Read errors become AssertionError because the polling lambdas cannot throw checked
     * exceptions.
     */
    private String read(String name) {
        try {
            File f = new File(dir(), name);
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
