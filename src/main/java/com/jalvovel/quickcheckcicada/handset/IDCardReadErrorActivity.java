/*
 * Shows the card-read error screen, sends command 11 to the serial port screen, then waits for the
 * serial link. A start command retries the read with IDCardMessageActivity and a cancel command
 * returns to WelcomeActivity. If neither arrives, the posted timeout opens WelcomeActivity after
 * 60 seconds.
 */
package com.jalvovel.quickcheckcicada.handset;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.jalvovel.quickcheckcicada.handset.utils.LogUtils;
import com.jalvovel.quickcheckcicada.handset.utils.SerialPortUtils;
import com.zikang.quickcheckcicada.R;

/**
 * Activity that displays ID card reading error
 */
public class IDCardReadErrorActivity extends Activity implements SerialPortUtils.CommandListener {

    static final String TAG = "IDCardReadErrorActivity";

    Handler mHandler = new Handler();
    /**
     * Fires only if no start or cancel command has removed it first.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(IDCardReadErrorActivity.this, WelcomeActivity.class));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idcard_read_error);

        LogUtils.logInfo(TAG, "onCreate()");

        // After 60 seconds, if there is no response, jump to WelcomeActivity
        mHandler.postDelayed(mRunnable, 60000);

        HandsetApplication handsetApplication = (HandsetApplication)getApplication();

        SerialPortUtils serialPortUtils = handsetApplication.getSerialPortUtils();
        // Registers this screen so serial start and cancel commands reach it.
        serialPortUtils.setCommandListener(this);

        // Display ID card error information on the serial port screen
        handsetApplication.getSerialPortScreenUtils().sendSingleParamCommand(11);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving by the back key must not bring the welcome screen up 60 s later.
        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    public void onStartCommandReceive() {
        LogUtils.logDebug(TAG, "Receive start command");
        Intent intent = new Intent();
        intent.setClass(this, IDCardMessageActivity.class);
        startActivity(intent);

        // Removing the timeout stops the welcome screen from interrupting the new read 60 seconds
        // later.
        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    public void onCancelCommandReceive() {
        LogUtils.logDebug(TAG, "onCancelCommandReceive");
        mHandler.removeCallbacks(mRunnable);

        // With CLEAR_TOP, an existing WelcomeActivity in the task comes back to the top and the
        // screens above it are closed.
        Intent intent = new Intent(this, WelcomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
