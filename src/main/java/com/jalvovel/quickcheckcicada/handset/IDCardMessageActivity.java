/*
 * Reads an ID card through the IdCardManager singleton, shows the holder's name, gender and number
 * on both the serial port screen and this activity, then uploads the card data with its photo to
 * the server. Each of the three card steps is tried at most twice, and a failure at any step hands
 * over to IDCardReadErrorActivity. A successful server answer starts a once-per-second countdown
 * on the main-thread handler that opens LekangGuideActivity after five ticks. A cancel command
 * from the serial link stops that countdown and returns to WelcomeActivity.
 */
package com.jalvovel.quickcheckcicada.handset;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jalvovel.quickcheckcicada.handset.entity.IDCardMessageInfo;
import com.jalvovel.quickcheckcicada.handset.utils.IdCardManager;
import com.jalvovel.quickcheckcicada.handset.utils.LogUtils;
import com.jalvovel.quickcheckcicada.handset.utils.HttpManager;
import com.jalvovel.quickcheckcicada.handset.utils.SerialPortScreen;
import com.jalvovel.quickcheckcicada.handset.utils.SerialPortUtils;
import com.zikang.quickcheckcicada.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

public class IDCardMessageActivity extends Activity implements SerialPortUtils.CommandListener {

    static final String TAG = "IDCardMessageActivity";

    // The message structure of the ID card
    IDCardMessageInfo mIDCardMsg = new IDCardMessageInfo();

    SerialPortScreen mSerialPortScreenUtils;
    SerialPortUtils mSerialPortUtils;

    TextView mCountDownTextView;

    IdCardManager mIDCardManager;

    /**
     * Taken once in onCreate and stored in the application, from where postIDCardMsg reads it back
     * as the upload's times parameter.
     */
    Long mTimeStamp;

    /**
     * Photo file taken from the card manager after a successful read and uploaded alongside the
     * form parameters.
     */
    File mPhotoFile;

    /**
     * Written on the HTTP callback thread and true only when the server's success field reads
     * exactly "true"; volatile so the write is visible to other threads.
     */
    volatile Boolean mEquipmentValid = false;

    /** Set by a cancel command, which may come from the serial thread while the upload is in flight. */
    volatile boolean mCancelled = false;

    /**
     * Seconds left before the guide opens; it starts at 5, as first shown on the screen, and drops
     * by one on each tick.
     */
    int countDown = 5;
    /**
     * Created with the activity on the main thread, so runnables posted here, including those
     * posted from the network callback, run on the main thread and may touch views.
     */
    Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idcard_message);

        LogUtils.logInfo(TAG, "IDCardMessageActivity onCreate");
        mCountDownTextView = findViewById(R.id.countdown);

        // The timestamp is pushed into the application because postIDCardMsg reads it from there
        // rather than from this field.
        mTimeStamp = System.currentTimeMillis();

        ((HandsetApplication)getApplication()).setTimeStamp(mTimeStamp.toString());

        mIDCardManager = IdCardManager.getInstance();

        // The && chain short-circuits, so the card is selected only after it is found and read
        // only after it is selected; the read fills mIDCardMsg in place.
        if (findIDCard() && selectIDCard() && readIDCardMsg(mIDCardMsg)) {
            mSerialPortScreenUtils = ((HandsetApplication)getApplication()).getSerialPortScreenUtils();
            mSerialPortScreenUtils.sendSingleParamCommand(10);
            mSerialPortScreenUtils.sendGbkText(10, 1, "姓名：" + mIDCardMsg.getIdName());

            // A gender code of 1 shows 男 and any other value shows 女.
            mSerialPortScreenUtils.sendGbkText(10, 2, "性别：" +
                        (mIDCardMsg.getGender().shortValue() == 1 ? "男" : "女"));

            mSerialPortScreenUtils.sendGbkText(10, 3, "身份证号码：" + mIDCardMsg.getCitizenIdNo());

            // The runnable rewrites this text with the same arguments (10, 4) on every tick.
            mSerialPortScreenUtils.sendGbkText(10, 4, countDown + "秒后准备开始检测...");

            postIDCardMsg();
        } else {
            // On any card failure the upload and countdown are never started; the serial listener
            // below is still registered before the activity goes away.
            showIDCardReadErrorActivity();
            finish();
        }

        // register callback handler
        mSerialPortUtils = ((HandsetApplication)getApplication()).getSerialPortUtils();
        // Registered on both branches, so start and cancel commands from the serial link reach
        // this activity while it is alive.
        mSerialPortUtils.setCommandListener(this);
    }

    /**
     * Serializes the read card with Gson and posts it with the machine number, timestamp, exam
     * type "1" and the photo file. OkHttp delivers the result on its own callback thread, so UI
     * work goes back through runOnUiThread or mHandler.
     */
    private void postIDCardMsg() {
        Gson gson = new Gson();
        String idCardInfo = gson.toJson(mIDCardMsg);

        String serialNum = ((HandsetApplication)getApplication()).getSerialNum();
        String timeStamp = ((HandsetApplication)getApplication()).getTimeStamp();

        HashMap<String, String> params = new HashMap<>();
        params.put("machineNo", serialNum);
        params.put("times", timeStamp);
        params.put("examType", "1");
        params.put("idCardInfo", idCardInfo);

        LogUtils.logDebug(TAG, idCardInfo);

        mPhotoFile = mIDCardManager.getPhotoFile();

        HttpManager.getInstance().uploadPhoto(
            params,
            mPhotoFile,
            new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogUtils.logDebug(TAG, e.toString());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "无法连接服务器！",
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        // Any parse problem, or a missing success or error field, throws into the
                        // catch below, which only logs, so no countdown starts.
                        String httpResponse = response.body().string();
                        LogUtils.logDebug(TAG, "http get response: " + httpResponse);
                        JSONObject responseObject = (JSONObject) new JSONTokener(httpResponse).nextValue();
                        String success = responseObject.getString("success");
                        // Only the exact string "true" counts; for example "false" or "TRUE" takes
                        // the error branch.
                        mEquipmentValid = success.equals("true");

                        if(!mEquipmentValid) {
                            final String errorMessage = responseObject.getString("error");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(),
                                            errorMessage,
                                            Toast.LENGTH_LONG).show();
                                }
                            });

                            LogUtils.logDebug(TAG, "mEquipmentValid = " + mEquipmentValid + errorMessage);

                            // Returning here skips the countdown post, so a rejected device never
                            // reaches the guide screen from this activity.
                            return;
                        }

                        // The first tick runs one second after the success answer, on the main
                        // thread through mHandler.
                        mHandler.postDelayed(runnable,1000);
                    } catch (Exception e) {
                        LogUtils.logError(TAG, e.toString());
                    }
                }
            });
    }

    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // A tick posted by a success answer that came after a cancel command does nothing.
            if (mCancelled) return;
            // Trace: 5→4 shows "4秒", then 3, 2 and 1; the tick that takes 1→0 opens the guide, so
            // the guide opens on the fifth tick.
            countDown--;

            if(countDown > 0) {
                mCountDownTextView.setText(countDown + "秒后准备开始检测...");
                mSerialPortScreenUtils.sendGbkText(10, 4, countDown + "秒后准备开始检测...");

                // Reposting keeps the chain alive; removing the runnable on cancel or in onDestroy
                // ends it.
                mHandler.postDelayed(this, 1000);
            }
            else {
                Intent intent = new Intent(IDCardMessageActivity.this,
                        LekangGuideActivity.class);
                startActivity(intent);
            }
        }
    };

    private boolean findIDCard() {
        boolean findIDCard = false;
        // A start of 1 allows two calls: the loop runs at 1 and at 0 and stops at -1, or earlier
        // once the card is found.
        int retryTime = 1;

        while(!findIDCard && retryTime >= 0) {
            retryTime--;
            // 159 is the status code for a found card
            if(159 == mIDCardManager.findCard())
                findIDCard = true;
        }

        return findIDCard;
    }

    private boolean selectIDCard() {
        boolean selectIDCard = false;
        int retryTime = 1;

        // Same two-attempt loop as findIDCard, here around selectCard.
        while(!selectIDCard && retryTime >= 0) {
            retryTime--;
            // 144 is the status code for success
            if(144 == mIDCardManager.selectCard())
                selectIDCard = true;
        }

        return selectIDCard;
    }

    private boolean readIDCardMsg(IDCardMessageInfo idCardMsg) {
        boolean readIDCardSuccess = false;
        int retryTime = 1;

        // Same two-attempt loop, with each attempt reading into the caller's idCardMsg.
        while(!readIDCardSuccess && retryTime >= 0) {
            retryTime--;
            // 144 is the status code for success
            if(144 == mIDCardManager.readCard(idCardMsg))
                readIDCardSuccess = true;
        }

        return readIDCardSuccess;
    }

    private void showIDCardReadErrorActivity() {
        LogUtils.logError(TAG, "ID Card read not successful.");
        Intent intent = new Intent(IDCardMessageActivity.this,
                IDCardReadErrorActivity.class);
        startActivity(intent);

        this.finish();

        // In the onCreate failure path no tick has been posted yet, because the upload only runs
        // after a successful read.
        mHandler.removeCallbacks(runnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A closed screen leaves no tick behind to open the guide.
        mHandler.removeCallbacks(runnable);
    }

    @Override
    public void onStartCommandReceive() {

    }

    @Override
    public void onCancelCommandReceive() {
        LogUtils.logDebug(TAG, "onCancelCommandReceive");
        // Marks the cancel and removes the pending tick first so the guide does not open after
        // returning to the welcome screen, even if the server's success answer is still to come.
        mCancelled = true;
        mHandler.removeCallbacks(runnable);

        // With CLEAR_TOP, if WelcomeActivity is already in the task, the activities above it, this
        // one included, are closed.
        Intent intent = new Intent(this, WelcomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
