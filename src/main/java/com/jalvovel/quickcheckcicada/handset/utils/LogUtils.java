/*
 * Routes app logging through the Logger library to logcat and, when AppConfig.logToFile is set,
 * also to CSV files under the external Logger directory. Finished log files are shipped to a
 * remote endpoint. init must run before logging so the adapters exist; it also deletes or uploads
 * old files found in the directory. The log methods prefix messages with a serial number and exam
 * id kept in static fields. uploadLogs renames the active file to a timestamped name and uploads
 * it, and a successful upload deletes the local copy.
 */
package com.jalvovel.quickcheckcicada.handset.utils;

import android.os.Environment;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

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
    /**
     * This stays null until setSerialNumber is called. While it is null, messages carry no prefix
     * at all, even if examId is set.
     */
    static String serialNumber;
    static String examId;
    static String logDir = Environment.getExternalStorageDirectory() + "/Logger/";
    static String logFilePath = Environment.getExternalStorageDirectory() + "/Logger/logs_0.csv";
    /**
     * This is the name of the active file at logFilePath; trimLogDir always leaves that file
     * alone.
     */
    static String fileName = "logs_0.csv";
    static String uploadUrl = "http://log.service.example/equipment/log";

    public static void init() {
        Logger.addLogAdapter(new AndroidLogAdapter());
        if (AppConfig.logToFile) {
            CsvFormatStrategy formatStrategy = CsvFormatStrategy.newBuilder()
                    .logStrategy(new MyDiskLogStrategy())
                    .build();
            Logger.addLogAdapter(new DiskLogAdapter(formatStrategy));

            // Check log file size
            File logDirFile = new File(logDir);
            // This runs on every init, so files archived in earlier sessions are either deleted or
            // re-sent at startup.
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
            // 50 * 1024 * 1024 is 52,428,800 bytes. Above that size, every file except the active
            // one is deleted without uploading. Otherwise each such file is uploaded and removed
            // only after a successful response.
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
        // With both values set, the prefix joins the exam id and serial number with no separator.
        // Exam id "E1" and serial "S9" give "examId:E1S9, message".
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

        // If no active file exists, nothing is renamed, but the timestamped name is still returned
        // and passed on to uploadLogFile.
        if (file.exists()) {
            file.renameTo(newName);
        }

        return name + ".csv";
    }

    private static void uploadLogFile(final String name) {
        // A fresh client is built for each upload, separate from HttpManager's shared one.
        OkHttpClient client = new OkHttpClient();
        MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("multipart/form-data");
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("log", name, RequestBody.create(MEDIA_TYPE_MARKDOWN, new File(logDir + name)))
                .build();
        Request request = new Request.Builder()
                .url(uploadUrl)
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                logDebug("Log", "Upload log file failed, " + e.toString());
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // Non-2xx responses are handed to onFailure, so they are logged the same way
                    // as network errors and the file is kept.
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                logDebug("Log", "Upload log file successfully, " + response.body().string());
                // Because the file is deleted only after a success, a failed upload leaves it for
                // the next init to resend or trim.
                File file = new File(logDir + name);
                if (file.exists()) {
                    file.delete();
                }
            }
        });
    }
}
