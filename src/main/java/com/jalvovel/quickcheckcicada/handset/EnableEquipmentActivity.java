/*
 * Shows a QR code that carries the device serial number and waits for the server to report the
 * device's state. onCreate builds the QR content, schedules a five-minute timeout and starts
 * checkEquipmentEnable. That method posts the serial to the server and, while isTimeOut is false,
 * polls again one second after each reply or failure. A false data reply or the timeout both go to
 * WelcomeActivity and finish this screen; onDestroy sets isTimeOut and clears the Handler so
 * polling and the timeout stop.
 */
package com.jalvovel.quickcheckcicada.handset;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import com.jalvovel.quickcheckcicada.handset.config.AppConfig;
import com.jalvovel.quickcheckcicada.handset.utils.HttpManager;
import com.jalvovel.quickcheckcicada.handset.utils.LogUtils;
import com.jalvovel.quickcheckcicada.handset.utils.QrCodeUtils;
import com.zikang.quickcheckcicada.R;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class EnableEquipmentActivity extends Activity {
    final String TAG = "EnableEquipmentActivity";

    /**
     * Built from AppConfig.siteUrl when the activity object is created, so a server change made
     * after that is not reflected.
     */
    String h5URL = AppConfig.siteUrl+"/openmachine/index.html";
    String mQRCodeContent;
    HandsetApplication mApplication;
    ImageView mQRCodeImageView;
    int mImageWide = 408, mImageHeight = 408;
    Handler mHandler = new Handler();
    /**
     * Written on the main thread by the timeout and onDestroy, and read inside the HTTP callbacks,
     * hence volatile.
     */
    volatile boolean isTimeOut;
    /**
     * 300 × 1000 ms = 300 000 ms, five minutes.
     */
    int timeOut  = 300 * 1000;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enable_equipment);

        LogUtils.logInfo(TAG, "onCreate");
        mApplication = ((HandsetApplication) getApplication());

        // With the production site URL selected, the QR page is served from a separate web host
        // instead of the site URL.
        if (AppConfig.siteUrl.equals("https://api.service.example")) {
            h5URL = "https://web.service.example/v1/openmachine/index.html";
        }
        // The QR code encodes the page URL with the serial as the sn query parameter, for example
        // index.html?sn=ABC for serial ABC.
        mQRCodeContent = h5URL + "?sn=" + mApplication.getSerialNum();
        setQRCodeImageView();
        mHandler.postDelayed(mRunnable, timeOut);
        isTimeOut = false;
        checkEquipmentEnable();
    }

    private void checkEquipmentEnable() {
        LogUtils.logInfo(TAG, "CheckEquipmentEnable, post data to server.");
        String SNKey = "machineSn";
        String SNValue = ((HandsetApplication) getApplication()).getSerialNum();

        HttpManager httpManager = HttpManager.getInstance();
        String URL = HttpManager.getJudgeMachinePopUpUrl();
        // Each retry is a new request started from inside the previous callback, one second after
        // it.
        httpManager.postContent(URL, SNKey, SNValue, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String getResponse = response.body().string();

                LogUtils.logDebug(TAG, "checkEquipmentEnable, http get response: " + getResponse);

                try {
                    JSONObject jsonObject = new JSONObject(getResponse);
                    // A missing data field or a non-JSON body throws into the catch below, which
                    // polls again as after a network failure.
                    Boolean data = jsonObject.getBoolean("data");
                    // False posts false on the EventBus and drops the pending timeout so it cannot
                    // start WelcomeActivity a second time. It then leaves for WelcomeActivity with
                    // this screen's tag as the activity extra.
                    if (!data) {
                        EventBus.getDefault().post(false);
                        mHandler.removeCallbacksAndMessages(null);
                        Intent intent = new Intent(EnableEquipmentActivity.this, WelcomeActivity.class);
                        intent.putExtra("activity", TAG);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        LogUtils.logInfo(TAG, "checkEquipmentEnable need to open");
                        // True is posted on every poll that returns true, not just the first.
                        EventBus.getDefault().post(true);
                        // 未超时则每秒重新查询一次
                        if (!isTimeOut) {
                            Thread.sleep(1000);
                            checkEquipmentEnable();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(call, new IOException(e));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.logDebug(TAG, "checkEquipmentEnable, http get error: " + e.toString());
                try {
                    if (!isTimeOut) {
                        Thread.sleep(1000);
                        checkEquipmentEnable();
                    }
                } catch (Exception ex) {
                }
            }
        });
    }

    public void setQRCodeImageView() {
        mQRCodeImageView = findViewById(R.id.qrcode_imageView);
        Bitmap bitmap = QrCodeUtils.encodeQrCode(mQRCodeContent, mImageWide, mImageHeight);
        LogUtils.logDebug(TAG, mQRCodeContent);
        mQRCodeImageView.setImageBitmap(bitmap);
    }

    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Set first so that a poll that completes after this point does not schedule another.
            isTimeOut = true;
            Intent intent = new Intent(EnableEquipmentActivity.this, WelcomeActivity.class);
            intent.putExtra("activity", TAG);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops polling and the pending timeout when the screen is left before either ends.
        isTimeOut = true;
        mHandler.removeCallbacksAndMessages(null);
    }
}
