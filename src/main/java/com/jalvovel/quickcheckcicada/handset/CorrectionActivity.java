/*
 * Shows a contact-error message with a seconds countdown, then returns to GuideActivity. onCreate
 * writes the first text and posts a Runnable on the main-thread Handler. Each run subtracts one
 * second from remainingMillis, then either updates the text and reposts itself or opens
 * GuideActivity. onDestroy removes the pending Runnable so no tick runs after the screen is gone.
 */
package com.jalvovel.quickcheckcicada.handset;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import com.jalvovel.quickcheckcicada.handset.utils.SerialPortUtils;
import com.zikang.quickcheckcicada.R;

public class CorrectionActivity extends Activity implements SerialPortUtils.DataListener{
    private final String TAG = "CorrectionActivity";
    SerialPortUtils mSerialPortUtils;
    TextView mTextView_dc_des;
    Handler handler = new Handler();

    /**
     * Milliseconds. Each tick subtracts 1000, so from 5000 the text shows 4, 3,
     * 2, 1, and the fifth tick, at about 5 s, opens GuideActivity.
     */
    private int maxTimeMillis = 5000;
    private int remainingMillis = maxTimeMillis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_correction);

        Log.d(TAG, "onCreate()");
        mTextView_dc_des = findViewById(R.id.textView_dc_ds);
        // The first value is written here because the first tick already shows 4.
        mTextView_dc_des.setText("采集点接触异常, 5秒后重新开始...");
        handler.postDelayed(runnable, 1000);
    }

    @Override
    public void onDataReceive(byte[] buffer, int size) {
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            remainingMillis -= 1000;
            if (remainingMillis > 0) {
                mTextView_dc_des.setText("采集点接触异常, " + remainingMillis/1000 + "秒后重新开始...");
                handler.postDelayed(this, 1000);
            } else {
                // CLEAR_TOP finishes screens above an existing GuideActivity in the task; no
                // further tick is posted, so the countdown stops here.
                startActivity(new Intent(CorrectionActivity.this, GuideActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnable);
    }
}
