/*
 * Downloads an update APK from the URL passed in the "url" extra, shows progress, and hands the
 * finished file to the system package installer. onCreate reads the URL and the target directory,
 * resets the bar to 0 of 100, and calls downFile. The HTTP callback streams the body into a
 * temporary file and posts each progress step through mHandler. On success, downSuccess renames
 * the file after the URL's last path segment and starts the install intent; on any failure,
 * downloadFail opens UpdateFailActivity. mUrl and mDownloadApkFileDir must be set in onCreate
 * before downFile runs, because both callback paths read them.
 */
package com.jalvovel.quickcheckcicada.handset;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.widget.ProgressBar;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.jalvovel.quickcheckcicada.handset.config.AppConfig;
import com.jalvovel.quickcheckcicada.handset.utils.HttpManager;
import com.jalvovel.quickcheckcicada.handset.utils.LogUtils;
import com.zikang.quickcheckcicada.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VersionUpdateActivity extends Activity {
    static final String TAG = "VersionUpdateActivity";
    String mUrl;
    ProgressBar mProgressBar;
    HttpManager mHttpManager;
    /**
     * Created while the activity is constructed, so runnables posted to it run on that thread and
     * may touch mProgressBar.
     */
    Handler mHandler = new Handler();
    String mDownloadApkFileDir;

    private void downFile(final String url) {
        LogUtils.logDebug(TAG, "downFile: " + url);

        mHttpManager.get(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.logError(TAG, e.toString());
                downloadFail();
            }

            @Override
            public void onResponse(Call call, Response response) {
                InputStream is = null;
                FileOutputStream out = null;

                try {
                    // A non-2xx status is turned into an exception, so it takes the same catch
                    // path as a network error and nothing is installed.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    is = response.body().byteStream();
                    long fileSize = response.body().contentLength();

                    LogUtils.logDebug(TAG, "File size = " + fileSize);

                    if (is != null) {
                        LogUtils.logDebug(TAG, "onResponse: 不为空");
                        // The bytes go to a fixed temporary name first. Only downSuccess gives the
                        // file its final name, which VersionUpdateConfirmActivity checks for, so a
                        // half-written download is never found under that name.
                        File file = new File(mDownloadApkFileDir, "tmp.apk");
                        out = new FileOutputStream(file);

                        byte[] buf = new byte[1024];
                        // sum is the running byte count. Each chunk of up to 1024 bytes triggers
                        // one progress post, with the total narrowed to int.
                        int len, sum = 0;
                        while ((len = is.read(buf)) != -1) {
                            out.write(buf, 0, len);
                            sum += len;
                            updateProgress(sum, (int) fileSize);
                        }
                    }

                    out.flush();
                    if (out != null) {
                        out.close();
                    }

                    downSuccess();
                } catch (Exception e) {
                    // Any exception in reading, writing or closing ends here, so the user is sent
                    // to the failure screen instead of the installer.
                    downloadFail();
                    LogUtils.logError(TAG, e.toString());
                } finally {
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (out != null)
                            out.close();
                    } catch (IOException e) {
                    }
                }
            }

        });
    }

    private void downSuccess() {
        // The final name is everything after the last slash: "x/y/app.apk" gives "app.apk". With
        // no slash, lastIndexOf returns -1 and the whole URL is used.
        int index = mUrl.lastIndexOf("/");
        String fileName = mUrl.substring(index + 1);

        File file = new File(mDownloadApkFileDir, "tmp.apk");
        File newFile = new File(mDownloadApkFileDir, fileName);
        file.renameTo(newFile);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 判断版本大于等于7.0
            uri = FileProvider.getUriForFile(VersionUpdateActivity.this,
                    "com.zikang.quickcheckcicada.fileprovider", newFile);
            // 赋予临时权限
            intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // Below API 24, a plain file URI is passed to the installer.
            uri = Uri.fromFile(newFile);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivityForResult(intent, 0);
        // The activity finishes right after launching the installer, so going back does not return
        // to the progress screen.
        finish();
    }

    private void downloadFail() {
        Intent intent = new Intent(this, UpdateFailActivity.class);
        startActivity(intent);
    }

    private void updateProgress(final int progress, final int total) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // For example, 512 of 2048 bytes gives (int)(51200 / 2048) = 25.
                int percent = (int) (progress * 100.0f / total);
                // The size is -1 when the server sends no length.
                mProgressBar.setIndeterminate(total <= 0);
                mProgressBar.setProgress(percent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_update);
        LogUtils.logInfo(TAG, "onCreate()");

        mHttpManager = HttpManager.getInstance();
        mUrl = getIntent().getStringExtra("url");

        mDownloadApkFileDir = AppConfig.downloadDir;

        mProgressBar = findViewById(R.id.progressBar_VersionUpdate);
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);

        downFile(mUrl);
    }
}
