/*
 * Shows the pre-test guide screen and turns a start request, from the start button or a serial
 * start command, into a five-second countdown that ends on one of two next screens. Two seconds
 * before the end a query goes out on the shared serial port, and any received data holding the
 * placeholder bytes clears touchCheckPass, which picks CorrectionActivity over ProgressActivity. A
 * cancel comes from the button, from a serial cancel command before the start, or from a 60-second
 * idle timer. Each one reports the cancel to the server and returns to WelcomeActivity.
 * isCheckStart, set once by startCheck, blocks later start and cancel commands, and onPause stops
 * both pending timers.
 */
package com.jalvovel.quickcheckcicada.handset;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import com.jalvovel.quickcheckcicada.handset.utils.HttpManager;
import com.jalvovel.quickcheckcicada.handset.utils.KmpMatcher;
import com.jalvovel.quickcheckcicada.handset.utils.LogUtils;
import com.jalvovel.quickcheckcicada.handset.utils.SerialPortUtils;
import com.zikang.quickcheckcicada.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 检测引导界面
 */
public class GuideActivity extends Activity implements
        SerialPortUtils.CommandListener,
        SerialPortUtils.DataListener {

    final String TAG = "GuideActivity";
    boolean isCheckStart = false;  // 检测是否开始
    int receivedDataCount;
    final int downCount = 9;
    /**
     * Starts true and is only ever cleared, by onDataReceive; it is read once, when the countdown
     * reaches zero, to pick the next screen.
     */
    boolean touchCheckPass = true;
    /**
     * 延迟跳转计时
     */
    private Handler mHandler = new Handler();
    private int maxTimeMillis = 5000; // 最大时间（毫秒）
    private int remainingMillis = maxTimeMillis;
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Trace from 5000: the runs at 4000 and 3000 only update the text, the run at 2000
            // also sends the touch query, 1000 updates the text, and the run reaching 0 opens the
            // next screen about five seconds after startCheck.
            remainingMillis -= 1000;
            // The exact match to 2000 relies on steps of 1000 from 5000; it leaves about two
            // seconds for the device data to reach onDataReceive before the choice at zero.
            if (remainingMillis == 2000) {
                checkTouch();
                LogUtils.logDebug(TAG, "Check hands");
            }
            if (remainingMillis > 0) {
                mDownCountTextView.setText("检测即将在" + (remainingMillis / 1000)
                        + "秒后开始...");
                mHandler.postDelayed(this, 1000);
            } else {
                if (touchCheckPass) {
                    startActivity(new Intent(GuideActivity.this, ProgressActivity.class));
                } else {
                    startActivity(new Intent(GuideActivity.this, CorrectionActivity.class));
                }
            }
        }
    };

    String mSerialNum;
    String mTimeStamp;
    Button mStartButton;
    Button mCancelButton;

    TextView mDownCountTextView;

    SerialPortUtils mSerialPortUtils;

    /**
     * Start test.
     */
    private void startCheck() {
        // A second start (command or button) that was already on its way does nothing.
        if (this.isCheckStart) {
            return;
        }
        // Set at once so later start or cancel commands from the serial port are
        // ignored. It never returns to false here.
        this.isCheckStart = true;
        mStartButton.setVisibility(View.GONE);
        mCancelButton.setVisibility(View.GONE);
        mDownCountTextView.setVisibility(View.VISIBLE);
        mHandler.postDelayed(runnable, 1000);
        mDownCountTextView.setText("检测即将在" + (remainingMillis / 1000) + "秒后开始...");
    }

    /**
     * Check hands.
     */
    public void checkTouch() {
        LogUtils.logDebug(TAG, "checkTouch");
        mSerialPortUtils.sendData(mSerialPortUtils.getQueryCommand120());
    }

    @Override
    public void onCancelCommandReceive() {
        // Ignored once the countdown has begun, so a late cancel cannot interrupt a running check.
        if (!isCheckStart) {
            LogUtils.logDebug(TAG, "GuideActivity receive cancel command");
            sendCancelStatus();
            // FLAG_ACTIVITY_CLEAR_TOP brings back an existing WelcomeActivity and drops the
            // activities above it from the back stack.
            startActivity(new Intent(GuideActivity.this, WelcomeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        LogUtils.logInfo(TAG, "onCreate()");

        mStartButton = findViewById(R.id.button_start);
        mStartButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCheck();
            }
        });

        mCancelButton = findViewById(R.id.button_cancel);
        mCancelButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.logDebug(TAG, "Cancel");
                sendCancelStatus();
                startActivity(new Intent(GuideActivity.this, WelcomeActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        });

        mDownCountTextView = findViewById(R.id.textView_down_count);

        mSerialPortUtils = ((HandsetApplication) getApplication()).getSerialPortUtils();
        mSerialPortUtils.setCommandListener(this);
        mSerialPortUtils.setDataListener(this);

        mTimeStamp = ((HandsetApplication) getApplication()).getTimeStamp();
        mSerialNum = ((HandsetApplication) getApplication()).getSerialNum();

        // Idle timeout of 60000 ms; onPause removes it, so it only fires while this screen stays
        // in front.
        mHandler.postDelayed(mRunnableTimer, 60000);
    }

    @Override
    public void onDataReceive(byte[] buffer, int size) {
        // Looks for the placeholder byte pattern in the received data, with size passed along with
        // the buffer; a match at any index marks the touch check as failed for the rest of this
        // activity.
        if (KmpMatcher.indexOf(buffer, mSerialPortUtils.getPlaceholderBytes(), size) > -1) {
            LogUtils.logDebug(TAG, "New error");
            touchCheckPass = false;
        }
        receivedDataCount++;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Command 130 is sent on every pause, whether or not the check ran; both runnables are
        // removed so neither the timeout nor the countdown fires after the screen leaves the
        // front, and nothing here posts them again on resume.
        mSerialPortUtils.sendData(mSerialPortUtils.getQueryCommand130());
        mHandler.removeCallbacks(mRunnableTimer);
        mHandler.removeCallbacks(runnable);
    }

    @Override
    public void onStartCommandReceive() {
        LogUtils.logDebug(TAG, "onStartCommandReceive, isCheckStart?" + isCheckStart);
        // startCheck changes views, which Android allows only on the main thread, so the call is
        // posted there; startCheck repeats the isCheckStart test itself.
        if (!isCheckStart) {
            LogUtils.logDebug(TAG, "GuideActivity receive start command");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startCheck();
                }
            });
        }
    }

    private Runnable mRunnableTimer = new Runnable() {
        @Override
        public void run() {
            sendCancelStatus();
            startActivity(new Intent(GuideActivity.this, WelcomeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    };

    /**
     * Send cancel status to server.
     */
    public void sendCancelStatus() {
        LogUtils.logDebug(TAG, "Send cancel status to server.");
        HttpManager httpManager = HttpManager.getInstance();
        String url = HttpManager.getCancelExamUrl();
        Map<String, String> params = new HashMap<>();
        params.put("machineSerialNo", mSerialNum);
        params.put("times", mTimeStamp);

        // Sent asynchronously and its result is only logged, so the screen change that follows
        // never waits for the server's answer.
        httpManager.postForm(url, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.logDebug(TAG, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtils.logDebug(TAG, "http get response: " + response.body().string());
            }
        });
    }
}
