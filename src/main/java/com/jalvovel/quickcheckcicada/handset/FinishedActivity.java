/*
 * Shows a completion screen and returns to WelcomeActivity after about three seconds. For the
 * ID-card machine type, a one-second Runnable counts mDownCount down from 3, updating the
 * on-screen text and, when enabled, the serial-port screen. For other types a single Runnable
 * fires after 3000 ms. The layout background and visible views depend on AppConfig.machineType,
 * and onDestroy removes all pending callbacks so no return is started after the screen is gone.
 */
package com.jalvovel.quickcheckcicada.handset;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalvovel.quickcheckcicada.handset.config.AppConfig;
import com.jalvovel.quickcheckcicada.handset.utils.LogUtils;
import com.zikang.quickcheckcicada.R;

public class FinishedActivity extends Activity {
    final String TAG = "FinishedActivity";
    Handler mHandler = new Handler();
    TextView mTitle;
    TextView mDownCountTextView;
    ConstraintLayout mFinishLayout;
    int mDownCount = 3;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams windowLayoutParams = getWindow().getAttributes();

        // Hides the navigation bar; the sticky immersive flag hides it again after a swipe reveals
        // it.
        windowLayoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().setAttributes(windowLayoutParams);

        setContentView(R.layout.activity_finished);

        LogUtils.logDebug(TAG, "onCreate()");

        if (AppConfig.machineType == AppConfig.MachineType.IDCARD){
            mHandler.postDelayed(idCardRunnable, 1000);

            // The serial-port screen gets the starting value 3 now, since the first tick only
            // sends 2.
            if (AppConfig.useSerialPortScreen) {
                ((HandsetApplication) getApplication())
                        .getSerialPortScreenUtils().sendGbkText(12,
                        1,
                        mDownCount+"秒后返回首页...");
            }
        } else {
            mHandler.postDelayed(runnable, 3000);
        }
        // Component 12 for the ID-card type, 6 otherwise, sent as one command to the serial-port
        // screen.
        int componentId = 6;
        if (AppConfig.machineType == AppConfig.MachineType.IDCARD) {
            componentId = 12;
        }

        if (AppConfig.useSerialPortScreen) {
            ((HandsetApplication) getApplication()).getSerialPortScreenUtils().sendSingleParamCommand(componentId);
        }

        mFinishLayout = findViewById(R.id.finish_layout);
        mTitle = findViewById(R.id.textView5);
        // These lookups follow the first post, but the Runnable runs on the main thread only after
        // onCreate returns, so mDownCountTextView is set by the first tick.
        mDownCountTextView = findViewById(R.id.textView4);

        if (AppConfig.machineType == AppConfig.MachineType.EIHOO) {
            mFinishLayout.setBackground(getResources().getDrawable(R.drawable.eihoo_finish_bg));
        }

        if (AppConfig.machineType == AppConfig.MachineType.IDCARD){
            mFinishLayout.setBackground(getResources().getDrawable(R.drawable.idcard_finish_activity_bg));
            mTitle.setVisibility(View.GONE);
            mDownCountTextView.setVisibility(View.VISIBLE);
        }

    }


    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(FinishedActivity.this, WelcomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }

    };

    private Runnable idCardRunnable = new Runnable() {
        @Override
        public void run() {
            // Trace: 3 → 2 and 1 are shown and reposted, and at 0 WelcomeActivity opens, about 3 s
            // after onCreate.
            mDownCount -= 1;
            if (mDownCount > 0) {
                mHandler.postDelayed(idCardRunnable, 1000);
                mDownCountTextView.setText(mDownCount + "秒后返回首页...");
                if (AppConfig.useSerialPortScreen) {
                    ((HandsetApplication) getApplication())
                            .getSerialPortScreenUtils().sendGbkText(12,
                            1,
                            mDownCount + "秒后返回首页...");
                }
            } else {
                // CLEAR_TOP finishes this screen if a WelcomeActivity sits below it in the task;
                // no further tick is posted.
                startActivity(new Intent(FinishedActivity.this, WelcomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }

        }

    };

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.logInfo(TAG, "onPause()");

        AppConfig.machineType.equals(AppConfig.MachineType.HANDSET);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }
}
