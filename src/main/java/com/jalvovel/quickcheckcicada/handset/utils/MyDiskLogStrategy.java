/*
 * Writes log lines to disk off the caller's thread. The constructor starts a dedicated
 * HandlerThread, and each log call posts one append task to it. Tasks therefore run one at a time
 * in posting order.
 */
package com.jalvovel.quickcheckcicada.handset.utils;

import android.os.Handler;
import android.os.HandlerThread;

import com.orhanobut.logger.LogStrategy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends each log line to LogUtils' file (logDir + fileName) on a background thread.
 */
public class MyDiskLogStrategy implements LogStrategy {
    private final Handler handler;

    public MyDiskLogStrategy() {
        HandlerThread thread = new HandlerThread("DiskLogger");
        thread.start();
        // The handler runs on the background looper, so file I/O never blocks the thread that
        // logs.
        handler = new Handler(thread.getLooper());
    }

    @Override
    public void log(int priority, String tag, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // LogUtils.logDir and fileName are read when the task runs, not when it is posted,
                // so a later change applies to queued lines too.
                File dir = new File(LogUtils.logDir);
                // Recreates the folder before every write, so logging continues if it was deleted.
                dir.mkdirs();
                // Opens in append mode and closes after each line. No newline is added, so the
                // message must carry its own.
                try (FileWriter writer = new FileWriter(new File(dir, LogUtils.fileName), true)) {
                    writer.append(message);
                } catch (IOException e) {
                    // A failed write is only printed; that line is lost and later lines are still
                    // attempted.
                    e.printStackTrace();
                }
            }
        });
    }
}
