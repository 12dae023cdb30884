/*
 * Runs one contact check and data upload on a handset. onCreate sends a start command through the
 * serial helper held by the application, registers this activity as its frame listener and starts
 * a one-second progress tick. onDataReceive gathers frames into a fixed buffer once a start frame
 * appears, and stops everything when a contact-result frame reports a fault. From the upload time
 * on, the tick calls UploadData, whose HTTP callback raises mIsDataUploaded; the next tick then
 * opens FinishedActivity. A timeout or error instead starts a countdown back to
 * LekangGuideActivity, and the volatile flags carry state between the listener, the HTTP callback
 * and the handler runnables.
 */
package com.jalvovel.quickcheckcicada.handset;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import com.jalvovel.quickcheckcicada.handset.config.AppConfig;
import com.jalvovel.quickcheckcicada.handset.utils.HashUtils;
import com.jalvovel.quickcheckcicada.handset.utils.HexCodec;
import com.jalvovel.quickcheckcicada.handset.utils.HexUtils;
import com.jalvovel.quickcheckcicada.handset.utils.HttpManager;
import com.jalvovel.quickcheckcicada.handset.utils.LogUtils;
import com.jalvovel.quickcheckcicada.handset.utils.NetworkUtils;
import com.jalvovel.quickcheckcicada.handset.utils.SerialPortUtils;
import com.zikang.quickcheckcicada.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives serial frames only between onCreate, which registers it as listener, and onPause, which
 * clears the listener.
 */
public class LekangProgressActivity extends Activity implements SerialPortUtils.DataListener {
    final String TAG = "LekangProgressActivity";
    ProgressBar mProgressBar;
    TextView mTextView_Process;
    Button testButton;
    LinearLayout mErrorLayout;
    TextView mTextView_Error;
    TextView mDownCountTextView;
    SerialPortUtils mSerialPortUtils;
    /**
     * Sent a single time, from onCreate, after the listener is in place.
     */
    byte[] startCheckCmdArray = {0x01, 0x31, 0x32, 0x30, 0x30, 0x04};//触点检测指令
    /**
     * The capacity caps collected data at 4096 bytes; dataSize counts the filled prefix, and
     * onDataReceive drops whatever no longer fits.
     */
    byte[] dataBuffer = new byte[4096];           //用于存储检测数据
    byte[] rawDataBuff;                           //用于存储处理后的数据
    int dataSize = 0;                             //检测到的数据大小
    /**
     * Stays false until the start frame arrives, so frames before it are not collected; onPause
     * sets it back to false.
     */
    boolean mStartReceiveData;
    /**
     * Read by both the progress tick and the frame listener; showErrorMessage and a faulty contact
     * frame clear it, and nothing here sets it true again.
     */
    volatile boolean mCheckPass = true;
    private String mSn;
    private String mTimeStamp;
    /**
     * Hex dump of each frame that onDataReceive accepts, one per line, saved to test.txt on every
     * upload attempt.
     */
    StringBuilder dataStringBuilder = new StringBuilder();

    private long elapsedMillis = 0;
    /**
     * These 30, 20 and 20 s defaults are replaced in onCreate before the first tick reads them.
     */
    private long maxTimeMillis = 30*1000;        //超时时间（毫秒）
    private long checkResultTime = 20*1000;        //毫秒
    private long upLoadDataTime = 20*1000;        //毫秒
    private long timeStep = 1000;                 //毫秒
    volatile boolean resultPass = false;
    boolean mCopyReport = true;

    volatile boolean mIsDataUploaded = false;      //检测结果上传成功
    volatile boolean mIsUploading = false;        //an upload request waits for its reply

    private Handler mHandler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // A successful upload jumps the bar to full, which also makes this tick the last one.
            if (mIsDataUploaded) {
                elapsedMillis = maxTimeMillis;
            }
            else {
                elapsedMillis += timeStep;
            }

            // The bar's max is 1000, so 5000 ms of a 25000 ms limit gives 5000*1000/25000 = 200,
            // and the text below shows 5000*100/25000 = 20%.
            mProgressBar.setProgress((int) ((elapsedMillis) * 1000 / maxTimeMillis));

            mTextView_Process.setText((int) ((elapsedMillis) * 100 / maxTimeMillis) + "%");
            /*
             * 数据上传成功后，跳转到下一个界面
             * */

            if (mIsDataUploaded) {
                // Started once only, since this tick set elapsedMillis to the maximum and neither
                // branch below reposts the runnable.
                Intent intent = new Intent(LekangProgressActivity.this, FinishedActivity.class);
                startActivity(intent);
            }

            // Mirrors the same percentage on the serial screen.
            if (AppConfig.useSerialPortScreen) {
                ((HandsetApplication) getApplication()).getSerialPortScreenUtils().sendDisplayCommand(5, 1, (int) ((elapsedMillis) * 100 / maxTimeMillis));
            }

            // From upLoadDataTime until success or timeout, every tick with no request waiting for
            // its reply calls UploadData again. In copy-report mode that is the ticks from 20 s to
            // 25 s.
            if (elapsedMillis >= upLoadDataTime) {      //到达上传时间后上传数据
                if (!mIsDataUploaded && !mIsUploading) {
                    UploadData();
                }
            }
            // The runnable stops reposting itself at the timeout or once an error is shown.
            if (elapsedMillis >= maxTimeMillis && !mIsDataUploaded) {             //超时之后，提示错误信息
                LogUtils.logDebug(TAG, "Time out, resultPass = " + resultPass);
                showErrorMessage("数据上传失败，请重新检测！");
            }
            else if (elapsedMillis < maxTimeMillis && mCheckPass) {
                // A cleared mCheckPass ends ticking here without the timeout message, because the
                // error screen is already showing.
                mHandler.postDelayed(runnable, timeStep);
            }
        }
    };

    /**
     * Counts down from 15000: the first run, one second after the error, shows 14 and the run that
     * reaches 0 opens the guide, about 15 s after the error.
     */
    private int errorMaxTime = 15 * 1000;         //显示错误信息的最长时间
    private Runnable errorMessageDTRunnable = new Runnable() {
        @Override
        public void run() {
            errorMaxTime -= 1000;
            if (errorMaxTime > 0) {
                mDownCountTextView.setText("(" + errorMaxTime / 1000 + "秒后重新开始)");
                mHandler.postDelayed(errorMessageDTRunnable, 1000);
            }
            else {
                Intent intent = new Intent(LekangProgressActivity.this, LekangGuideActivity.class);
                startActivity(intent);
            }
        }
    };

    private Runnable returnToGuideRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtils.logDebug(TAG, "Start Guide Activity.");
            Intent intent = new Intent(LekangProgressActivity.this, LekangGuideActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing guide instance
            // instead of stacking a new one on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    };

    /**
     * Called from the progress tick on the main thread; it returns as soon as the asynchronous
     * post starts, and success is seen only through mIsDataUploaded set in the callback.
     */
    private void UploadData() {
        LogUtils.logInfo(TAG, "Upload data...");
        // With no network the error screen is shown, which clears mCheckPass and so stops further
        // ticks and retries.
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            String errorMessage = getResources().getString(R.string.network_error1);
            showErrorMessage(errorMessage);
            LogUtils.logError(TAG, errorMessage);
            return;
        }

        // Copies just the filled prefix (dataSize 1200 gives a 1200-byte array) before passing it
        // to HexCodec.decodeFrames.
        final byte[] collectedData = new byte[dataSize];
        if (dataSize != 0) {
            System.arraycopy(dataBuffer, 0, collectedData, 0, dataSize);
            rawDataBuff = HexCodec.decodeFrames(collectedData);
            try {
                // Base64.DEFAULT wraps lines, so the content field carries line breaks.
                String content = Base64.encodeToString(rawDataBuff, Base64.DEFAULT);
                String timestamp = ((HandsetApplication) getApplication()).getTimeStamp();
                String exam_id = ((HandsetApplication) getApplication()).getExamId();
                // The signature is timestamp, exam id and a fixed string, run through sha1Hex,
                // then md5Hex of that hex text, then uppercased.
                String sign = timestamp + exam_id + "YOUR_SIGN_SALT";
                sign = HashUtils.sha1Hex(sign);
                sign = HashUtils.md5Hex(sign);
                sign = sign.toUpperCase();

                LogUtils.logDebug(TAG, "content  = " + content);
                LogUtils.logDebug(TAG, HexUtils.bytesToHex(collectedData, dataSize));
                LogUtils.logDebug(TAG, HexUtils.bytesToHex(rawDataBuff, rawDataBuff.length));

                HttpManager httpManager = HttpManager.getInstance();
                String url = HttpManager.getTestReportOriginalUrl();
                Map<String, String> map = new HashMap<>();
                map.put("timestamp", timestamp);
                map.put("exam_id", ((HandsetApplication) getApplication()).getExamId());
                map.put("user_no", ((HandsetApplication) getApplication()).getCurrentUserId());
                map.put("content", content);
                map.put("sign", sign);

                LogUtils.logDebug(TAG, "timestamp= " + timestamp + ", exam_id = " + ((HandsetApplication) getApplication()).getExamId() +
                        ", user_no = " + ((HandsetApplication) getApplication()).getCurrentUserId());

                // Set before posting so the next tick does not send a second request while this
                // one waits.
                mIsUploading = true;
                httpManager.postForm(url, map, new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        mIsUploading = false;
                        // A failure clears only mIsUploading, so a later tick before the timeout
                        // tries again.
                        LogUtils.logDebug(TAG, "Upload data fail, examId = " + mTimeStamp + mSn + ", " + e.toString());
                    }

                    @Override
                    public void onResponse(final Call call, final Response response) throws IOException {
                        // body().string() reads the whole reply; a reply that is not JSON or lacks
                        // an integer code is logged and counts as not uploaded.
                        final String responseBody = response.body().string();
                        LogUtils.logDebug(TAG, "Upload data response, examId = " + mTimeStamp + mSn + ", http get response: " + responseBody);
                        // This flag is written from the HTTP callback and read by the progress
                        // runnable on its next tick, which is why it is volatile. Only a reply with
                        // code 200 sets it; after any other the next tick tries again.
                        try {
                            if (new JSONObject(responseBody).getInt("code") == 200) {
                                mIsDataUploaded = true;
                            }
                        } catch (JSONException e) {
                            LogUtils.logDebug(TAG, e.toString());
                        }
                        // Cleared after the success flag, so a tick running in between can never
                        // see both flags false and send again.
                        mIsUploading = false;
                    }
                });

                // Written on each attempt right after the post starts, not after its reply, and it
                // replaces the previous file; the hex text is ASCII, so its byte count equals
                // dataStringBuilder.length().
                String fineName = Environment.getExternalStorageDirectory() + "/test.txt";
                writeFileData(fineName, dataStringBuilder.toString().getBytes(), dataStringBuilder.length());
            }
            catch (Exception e) {
                LogUtils.logDebug(TAG, e.toString());
            }
            return;
        }

        // Reached only when nothing was collected, for example when no start frame arrived or
        // onPause reset dataSize.
        showErrorMessage("采集数据错误，请重新检测");
        LogUtils.logError(TAG, "采集数据错误，请重新检测");
    }


    /**
     * Clearing mCheckPass makes onDataReceive drop all later frames. The countdown then returns to
     * the guide screen; a further error keeps that one countdown.
     */
    private void showErrorMessage(final String message) {
        mCheckPass = false;
        mHandler.removeCallbacks(errorMessageDTRunnable);
        mHandler.postDelayed(errorMessageDTRunnable, 1000);
        // runOnUiThread posts the view changes to the main thread, or runs them at once when
        // already on it, so callers on any thread can use this method.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mErrorLayout.setVisibility(View.VISIBLE);
                mTextView_Error.setText(message);
                if (AppConfig.useSerialPortScreen) {
                    ((HandsetApplication) getApplication()).getSerialPortScreenUtils().sendGbkText(4, 2, mErrorInfor == null ? message : mErrorInfor + "接触异常");
                    ((HandsetApplication) getApplication()).getSerialPortScreenUtils().sendSingleParamCommand(4);
                }
            }
        });
        LogUtils.logDebug(TAG, "mErrorInfor = " + mErrorInfor);
    }

    /**
     * Holds the pair name from the last faulty contact frame; while it is null the serial screen
     * shows the plain message instead.
     */
    String mErrorInfor;
    /**
     * Bytes 5 and 6 of a contact-result frame select the electrode pair. The frame must hold at
     * least 7 bytes, and an unlisted combination returns an empty name.
     */
    public String getErrorInfor(byte[] temByteArray) {

        if (temByteArray[5] == 49 && temByteArray[6] == 54) {
            return "右额-右手";
        }
        else if (temByteArray[5] == 49 && temByteArray[6] == 53) {
            return "左额-右额";
        }
        else if (temByteArray[5] == 49 && temByteArray[6] == 52) {
            return "左手-左额";
        }
        else if (temByteArray[5] == 49 && temByteArray[6] == 51) {
            return "右手-左手";
        }
        else if (temByteArray[5] == 49 && temByteArray[6] == 50) {
            return "右脚-右手";
        }
        else if (temByteArray[5] == 49 && temByteArray[6] == 49) {
            return "左脚-右脚";
        }
        else if (temByteArray[5] == 49 && temByteArray[6] == 48) {
            return "左手-左脚";
        }
        else if (temByteArray[5] == 48 && temByteArray[6] == 63) {
            return "右额-左手";
        }
        else if (temByteArray[5] == 48 && temByteArray[6] == 62) {
            return "右手-左额";
        }
        else if (temByteArray[5] == 48 && temByteArray[6] == 61) {
            return "左脚-右手";
        }
        else if (temByteArray[5] == 48 && temByteArray[6] == 60) {
            return "左手-右脚";
        }
        else if (temByteArray[5] == 48 && temByteArray[6] == 59) {
            return "右手-右额";
        }
        else if (temByteArray[5] == 48 && temByteArray[6] == 58) {
            return "右额-左额";
        }
        else if (temByteArray[5] == 48 && temByteArray[6] == 57) {
            return "左额-左手";
        }
        else if (temByteArray[5] == 48 && temByteArray[6] == 56) {
            return "左手-右手";
        }
        else if (temByteArray[5] == 48 && temByteArray[6] == 55) {
            return "右手-右脚";
        }
        else if (temByteArray[5] == 48 && temByteArray[6] == 54) {
            return "右脚-左脚";
        }
        else if (temByteArray[5] == 48 && temByteArray[6] == 53) {
            return "左脚-左手";
        }
        else if (temByteArray[5] == 48 && temByteArray[6] == 52) {
            return "左手-右额";
        }
        else if (temByteArray[5] == 48 && temByteArray[6] == 51) {
            return "左额-右手";
        }
        else if (temByteArray[5] == 48 && temByteArray[6] == 50) {
            return "右手-左脚";
        }
        else if (temByteArray[5] == 48 && temByteArray[6] == 49) {
            return "右脚-左手";
        }

        return "";
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lekang_progress);

        LogUtils.logInfo(TAG, "onCreate()");

        // The serial helper belongs to the application; this activity only attaches its listener
        // here and detaches it in onPause.
        mSerialPortUtils = ((HandsetApplication) getApplication()).getSerialPortUtils();
        mSerialPortUtils.setDataListener(this);
        // Sent after setDataListener so that replies to this command reach onDataReceive.
        mSerialPortUtils.sendData(startCheckCmdArray);              //开始准备接触

        mCopyReport = ((HandsetApplication) getApplication()).mCopyReport;
        // Copy-report mode times out at 25 s and uploads from 20 s; otherwise the timeout is 50 s,
        // with uploads from 22 s.
        if (mCopyReport) {
            maxTimeMillis = 25 * 1000;        //25s后提示超时
            checkResultTime = 20 * 1000;
            upLoadDataTime = 20 * 1000;        //20s后上传数据
        }
        else {
            maxTimeMillis = 50 * 1000;
            checkResultTime = 35 * 1000;
            upLoadDataTime = 22 * 1000;
        }

        LogUtils.logDebug(TAG, "mCopyReport = " + mCopyReport + ", maxTimeMillis = " + maxTimeMillis);

        mProgressBar = findViewById(R.id.progressBar2);
        // A max of 1000 gives tenth-of-percent steps, matching the *1000 in the tick.
        mProgressBar.setMax(1000);
        mProgressBar.setProgress(0);
        mTextView_Process = findViewById(R.id.textView_progress);
        mErrorLayout = findViewById(R.id.progress_error_layout);
        mTextView_Error = findViewById(R.id.textView_error);
        mDownCountTextView = findViewById(R.id.textView30);
        // The first tick comes one second after creation.
        mHandler.postDelayed(runnable, timeStep);

        if (AppConfig.useSerialPortScreen) {
            ((HandsetApplication) getApplication()).getSerialPortScreenUtils().sendDisplayCommand(5, 1, (int) ((elapsedMillis) * 100 / maxTimeMillis));
            ((HandsetApplication) getApplication()).getSerialPortScreenUtils().sendSingleParamCommand(5);
        }

        // Both values are used only to tag the upload log lines.
        mSn = ((HandsetApplication) getApplication()).getSerialNum();
        mTimeStamp = ((HandsetApplication) getApplication()).getTimeStamp();

        testButton = findViewById(R.id.button2);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fineName = Environment.getExternalStorageDirectory() + "/test.bin";
                LogUtils.logDebug(TAG, "testButton, dataSize = " + dataSize);
                // test.bin gets the raw collected bytes as they arrived, before any decoding.
                writeFileData(fineName, dataBuffer, dataSize);

                String fineName2 = Environment.getExternalStorageDirectory() + "/test2.bin";
                LogUtils.logDebug(TAG, "testButton, dataSize = " + dataSize);
                // rawDataBuff is set only after UploadData has decoded collected frames; until
                // then only test.bin is written.
                if (rawDataBuff != null) {
                    writeFileData(fineName2, rawDataBuff, rawDataBuff.length);
                }
            }
        });
    }

    @Override
    public void onDataReceive(byte[] buffer, int size) {
        // Once an error is shown, frames are ignored entirely, including the hex log.
        if (!mCheckPass || buffer == null) {
            return;
        }

        // Guards against a size larger than the array that was passed in.
        int length = Math.min(size, buffer.length);
        if (length <= 0) {
            return;
        }

        boolean hasHeader = length >= 3;

        // The flag is set before the copy below, so the start frame itself is the first thing
        // stored.
        if (hasHeader && buffer[0] == 1 && buffer[1] == 57 && buffer[2] == 50) {
            mStartReceiveData = true;               //开始传送检测数据
        }

        //如果是接触检测结果帧，则不记录
        if (mStartReceiveData && !(hasHeader && buffer[0] == 1 && buffer[1] == 56 && buffer[2] == 50)) {
            // Copies only what still fits: with dataSize 4000 and a 200-byte frame, 96 bytes are
            // kept and dataSize reaches 4096, after which later frames add nothing.
            int copyLength = Math.min(length, dataBuffer.length - dataSize);
            if (copyLength > 0) {
                System.arraycopy(buffer, 0, dataBuffer, dataSize, copyLength);
                dataSize += copyLength;
            }
        }

        // length > 8 keeps bytes 5, 6 and 8 in range for this check and for getErrorInfor; a
        // contact-result frame whose byte 8 is not 48 counts as a fault.
        if (length > 8 && buffer[0] == 1 && buffer[1] == 56 && buffer[2] == 50 && buffer[8] != 48) {
            //收到了错误信息，在界面显示错误信息
            mCheckPass = false;
            mErrorInfor = getErrorInfor(buffer);
            showErrorMessage(mErrorInfor + "接触不到位");
        }

        // Logs every frame that passed the first check, including those before the start frame and
        // the faulty frame just handled.
        dataStringBuilder.append(HexUtils.bytesToHex(buffer, length)).append("\n");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.logInfo(TAG, "onDestroy()");
        // A null token removes every pending runnable, stopping the tick and the error countdown.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.logInfo(TAG, "onPause()");
        // Discards collected data and stops receiving; the tick keeps running, so an upload from a
        // later tick would find dataSize 0 and show the collection error.
        mStartReceiveData = false;
        dataSize = 0;
        mSerialPortUtils.setDataListener(null);
    }

    /**
     * Reads test5.bin from external storage, sizing the array from available(), and returns null
     * on any exception.
     */
    public byte[] readFileData() {
        String fileName = Environment.getExternalStorageDirectory() + "/test5.bin";

        try {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(fileName));
            int size = in.available();
            byte[] fileContent = new byte[size];
            in.read(fileContent, 0, size);
            in.close();
            return fileContent;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * FileOutputStream truncates an existing file, so each call replaces its contents with the
     * first writeLenght bytes; errors are printed and not passed on.
     */
    public void writeFileData(String fileName, byte[] writeBytes, int writeLenght) {

        try {
            File file = new File(fileName);
            FileOutputStream out = new FileOutputStream(file);
            out.write(writeBytes, 0, writeLenght);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
