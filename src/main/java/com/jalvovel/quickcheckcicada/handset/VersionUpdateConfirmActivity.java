/*
 * Shows the new-version prompt and decides how the update proceeds. onCreate reads the mandatory,
 * version, releaseNote and url extras. It shows either the single mandatory button with a
 * countdown text, or the three optional buttons. It also starts a 120-second countdown that
 * returns to WelcomeActivity; for a mandatory update, a second 10-second countdown calls updateAPK
 * by itself. updateAPK installs an APK that was already downloaded under the URL's last path
 * segment, or clears the download directory and starts VersionUpdateActivity to fetch it. Both
 * countdowns share mHandler and are removed in onPause. The ignore button stores the version in
 * SharedPreferences.
 */
package com.jalvovel.quickcheckcicada.handset;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvovel.quickcheckcicada.handset.config.AppConfig;
import com.jalvovel.quickcheckcicada.handset.utils.LogUtils;
import com.zikang.quickcheckcicada.R;

import java.io.File;

public class VersionUpdateConfirmActivity extends Activity {
    TextView mTitleTextView;
    TextView mReleaseNoteTextView;
    Button mButtonMandatoryUpdate;
    Button mButtonOptionalUpdate;
    Button mButtonOptionalNextTime;
    Button mButtonOptionalIgnore;
    TextView mMandatoryText;

    SharedPreferences mVersionSettings;
    final String VERSION_SETTING_FILE_NAME = "versionSettings";
    final String IGNORE_VERSION = "IgnoreVersion";
    static final String TAG = "VersionUpdateConfirm";
    /**
     * Only the exact string "1" makes the update mandatory. null or any other value makes it
     * optional.
     */
    String mMandatory;
    String mVersion;
    String mReleaseNote;
    String mUrl;
    String mUpdateFileDir;

    Handler mHandler = new Handler();
    /**
     * Remaining milliseconds of the optional countdown. Each tick of mDownCountRunnable lowers it
     * by 1000.
     */
    int maxTime = 1000 * 120;
    Runnable mDownCountRunnable = new Runnable() {
        @Override
        public void run() {
            // Trace: 120000 becomes 119000 on the first tick and the label shows 119. On the 120th
            // tick, about 120 s after onCreate, it reaches 0 and the else branch opens
            // WelcomeActivity.
            maxTime -= 1000;
            if (maxTime > 0) {
                mButtonOptionalNextTime.setText("下次再说(" + (maxTime / 1000) + "秒)");
                mHandler.postDelayed(mDownCountRunnable, 1000);
            } else {
                // This activity is not finished here, and the runnable is not posted again, so the
                // countdown stops.
                Intent intent = new Intent(VersionUpdateConfirmActivity.this,
                        WelcomeActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Remaining milliseconds before a mandatory update starts on its own.
     */
    int maxMandatoryTime = 1000 * 10;
    Runnable mMandatoryDownCountRunnable = new Runnable() {
        @Override
        public void run() {
            // Trace: 10000 drops to 9000 on the first tick and the text shows 9. The 10th tick,
            // about 10 s in, reaches 0 and calls updateAPK.
            maxMandatoryTime -= 1000;
            if (maxMandatoryTime > 0) {
                mMandatoryText.setText(maxMandatoryTime / 1000 + "秒后自动更新");
                mHandler.postDelayed(mMandatoryDownCountRunnable, 1000);
            } else {
                updateAPK();
            }
        }
    };

    /**
     * Recursively deletes plain files under the given path. Directories themselves are only
     * walked, not removed, so the download directory still exists afterwards.
     */
    private void deleteFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteFile(files[i]);
            }
        } else if (file.exists()) {
            file.delete();
        }
    }

    private void updateAPK() {
        // Same rule as VersionUpdateActivity uses when it renames its download: the part after the
        // last slash, or the whole URL when there is none.
        int index = mUrl.lastIndexOf("/");
        String fileName = mUrl.substring(index + 1);

        File dir = new File(mUpdateFileDir);
        File file = new File(mUpdateFileDir + "/" + fileName);
        boolean fileExist = false;

        // If the directory was missing, it is created here, and fileExist stays false, so the
        // download branch is taken.
        if (dir.exists()) {
            if (file.exists()) {
                fileExist = true;
            }
        } else {
            dir.mkdir();
            LogUtils.logDebug(TAG, "make dir");
        }

        Intent intent;
        // A file already saved under the final name is installed directly without downloading it
        // again.
        if (fileExist) {
            intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = null;
            // Same API 24 split as VersionUpdateActivity: a FileProvider content URI with a read
            // grant, else a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // 判断版本大于等于7.0
                uri = FileProvider.getUriForFile(VersionUpdateConfirmActivity.this,
                        "com.zikang.quickcheckcicada.fileprovider", file);
                // 赋予临时权限
                intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            // Clearing the directory first removes leftovers such as the temporary file or older
            // APKs before a new download writes there.
            deleteFile(dir);
            LogUtils.logDebug(TAG, "Will download apk");
            intent = new Intent(VersionUpdateConfirmActivity.this,
                    VersionUpdateActivity.class);
            intent.putExtra("url", mUrl);
        }
        // Starting either activity pauses this one, and onPause then cancels both countdowns, so
        // the mandatory timer cannot start a second update.
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_update_comfirm);
        LogUtils.logInfo(TAG, "onCreate()");

        Intent intent = getIntent();
        mMandatory = intent.getStringExtra("mandatory");
        mVersion = intent.getStringExtra("version");
        mReleaseNote = intent.getStringExtra("releaseNote");
        mUrl = intent.getStringExtra("url");

        mTitleTextView = findViewById(R.id.textView_title);
        mTitleTextView.setText("发现新版本V" + mVersion);

        mReleaseNoteTextView = findViewById(R.id.textView_release_note);
        // The release note uses "|" as its line separator: "a|b" is shown as two lines.
        mReleaseNoteTextView.setText(mReleaseNote.replace("|", "\n"));

        mButtonMandatoryUpdate = findViewById(R.id.button_mandatory_update);
        mButtonOptionalUpdate = findViewById(R.id.button_optional_update);
        mButtonOptionalNextTime = findViewById(R.id.button_optional_next_time);
        mButtonOptionalIgnore = findViewById(R.id.button_optional_ignore);
        mMandatoryText = findViewById(R.id.mandatory_remind_text);

        // The mandatory layout hides every way to skip, leaving only the update button and the
        // countdown text.
        if (mMandatory != null && mMandatory.equals("1")) {//強制更新
            mButtonOptionalIgnore.setVisibility(View.GONE);
            mButtonOptionalNextTime.setVisibility(View.GONE);
            mButtonOptionalUpdate.setVisibility(View.GONE);
            mMandatoryText.setVisibility(View.VISIBLE);
        } else {//可選更新
            mButtonMandatoryUpdate.setVisibility(View.GONE);
        }

        mUpdateFileDir = AppConfig.downloadDir;

        mButtonMandatoryUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAPK();
            }
        });

        mButtonOptionalUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAPK();
            }
        });

        mButtonOptionalIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveIgnoredVersion();

                Intent intent = new Intent(VersionUpdateConfirmActivity.this,
                        WelcomeActivity.class);
                startActivity(intent);
            }
        });

        mButtonOptionalNextTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VersionUpdateConfirmActivity.this,
                        WelcomeActivity.class);
                startActivity(intent);
            }
        });

        // Opened in onCreate. Clicks are not delivered until onCreate returns, so
        // saveIgnoredVersion always finds it set.
        mVersionSettings = getSharedPreferences(VERSION_SETTING_FILE_NAME, MODE_PRIVATE);

        // The optional countdown is posted in both modes. In mandatory mode, its label is on a
        // hidden button.
        mHandler.postDelayed(mDownCountRunnable, 1000);
        // 只有强制更新才自动开始更新
        if (mMandatory != null && mMandatory.equals("1")) {
            mHandler.postDelayed(mMandatoryDownCountRunnable, 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removing both runnables stops the countdowns while the screen is not in front, including
        // after updateAPK has launched another activity.
        mHandler.removeCallbacks(mDownCountRunnable);
        mHandler.removeCallbacks(mMandatoryDownCountRunnable);
    }

    /**
     * 保存版本号
     */
    public void saveIgnoredVersion() {
        // Stores the shown version under IGNORE_VERSION. commit writes synchronously, so the value
        // is on disk when WelcomeActivity starts.
        SharedPreferences.Editor editor = mVersionSettings.edit();
        editor.putString(IGNORE_VERSION, mVersion);
        editor.commit();
    }
}
