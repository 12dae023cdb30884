package com.jalvovel.quickcheckcicada.handset.utils;

import android.os.Environment;

import b.aa;
import b.ab;
import b.ac;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.CsvFormatStrategy;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.Logger;
import com.jalvovel.quickcheckcicada.handset.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtils {
    static String serialNumber;
    static String examId;
    static String logDir = Environment.getExternalStorageDirectory() + "/Logger/";
    static String logFilePath = Environment.getExternalStorageDirectory() + "/Logger/logs_0.csv";
    static String fileName = "logs_0.csv";
    static String uploadUrl = "http://log.service.example/equipment/log";

    public static void init() {
        Logger.addLogAdapter(new AndroidLogAdapter());
        if (AppConfig.enableFlagG) {
            CsvFormatStrategy formatStrategy = CsvFormatStrategy.newBuilder()
                    .logStrategy(new MyDiskLogStrategy())
                    .build();
            Logger.addLogAdapter(new DiskLogAdapter(formatStrategy));

            // Check log file size
            File logDirFile = new File(logDir);
            trimLogDir(logDirFile);
        }
    }

    private static void trimLogDir(File logDirFile) {
        long totalSize = 0;
        if (logDirFile.isDirectory()) {
            File files[] = logDirFile.listFiles();
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                totalSize += files[i].length();
            }
            if (totalSize > 50 * 1024 * 1024) {    // Limited ton 50MB
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    if (!f.getName().equals(fileName)) {
                        f.delete();
                    }
                }
            } else {
                LogUtils.logDebug("Log", "Total log file size = " + totalSize);
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    if (!f.getName().equals(fileName)) {
                        uploadLogFile(f.getName());
                    }
                }
            }
        }
    }

    public static void setSerialNumber(String serialNo) {
        serialNumber = serialNo;
    }

    public static void logInfo(String tag, String message) {
        if (serialNumber != null && examId != null) {
            Logger.t(tag).i("examId:" + examId + serialNumber + ", " + message);
        } else {
            if (serialNumber == null) {
                Logger.t(tag).i(message);
            } else {
                Logger.t(tag).i("SerialNumber:" + serialNumber + ", " + message);
            }
        }
    }

    public static void logDebug(String tag, String message) {
        if (serialNumber != null && examId != null) {
            Logger.t(tag).d("examId:" + examId + serialNumber + ", " + message);
        } else {
            if (serialNumber == null) {
                Logger.t(tag).d(message);
            } else {
                Logger.t(tag).d("SerialNumber:" + serialNumber + ", " + message);
            }
        }
    }

    public static void logError(String tag, String message) {
        if (serialNumber != null && examId != null) {
            Logger.t(tag).e("examId:" + examId + serialNumber + ", " + message);
        } else {
            if (serialNumber == null) {
                Logger.t(tag).e(message);
            } else {
                Logger.t(tag).e("SerialNumber:" + serialNumber + ", " + message);
            }
        }
    }

    public static void uploadLogs() {
        String name = archiveLogFile();
        uploadLogFile(name);
    }

    public static void setExamId(String examId_) {
        examId = examId_;
    }

    private static String archiveLogFile() {
        File file = new File(logFilePath);
        String name = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        String newPath = Environment.getExternalStorageDirectory() + "/Logger/" + name + ".csv";
        File newName = new File(newPath);

        if (file.exists()) {
            file.renameTo(newName);
        }

        return name + ".csv";
    }

    private static void uploadLogFile(final String name) {
        b.x client = new b.x();
        b.v MEDIA_TYPE_MARKDOWN = b.v.b("multipart/form-data");
        b.w requestBody = new b.w.a_2()
                .a(b.w.e)
                .a("log", name, ab.a(MEDIA_TYPE_MARKDOWN, new File(logDir + name)))
                .a();
        aa request = new aa.a_2()
                .a(uploadUrl)
                .a(requestBody)
                .a();
        client.a(request).a(new b.f() {
            @Override
            public void a(b.e call, IOException e) {
                logDebug("Log", "Upload log file failed, " + e.toString());
            }

            @Override
            public void a(b.e call, ac response) throws IOException {
                logDebug("Log", "Upload log file successfully, " + response.f().e());
                File file = new File(logDir + name);
                if (file.exists()) {
                    file.delete();
                }
            }
        });
    }
}
