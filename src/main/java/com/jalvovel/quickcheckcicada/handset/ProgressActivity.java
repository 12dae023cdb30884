/*
 * Drives a timed capture from the shared serial port. onCreate takes SerialPortUtils from
 * HandsetApplication, registers this activity as its listener, sends query command 120 and starts
 * a one-second tick that fills a progress bar over 20 seconds. Received bytes accumulate in a 1
 * MiB buffer and are searched for the port's placeholder bytes; a match sets an error flag that
 * the tick turns into an error panel and a five-second countdown to CorrectionActivity. When time
 * runs out, the tick sends command 130, uploads the capture as a signed form post and opens
 * FinishedActivity. onPause stops the port and pending ticks, and onRestart resets the counters
 * and starts again.
 */
package com.jalvovel.quickcheckcicada.handset;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import com.jalvovel.quickcheckcicada.handset.utils.HashUtils;
import com.jalvovel.quickcheckcicada.handset.utils.HttpManager;
import com.jalvovel.quickcheckcicada.handset.utils.KmpMatcher;
import com.jalvovel.quickcheckcicada.handset.utils.LogUtils;
import com.jalvovel.quickcheckcicada.handset.utils.SerialPortUtils;
import com.zikang.quickcheckcicada.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ProgressActivity extends Activity
        implements SerialPortUtils.DataListener{

    HandsetApplication mApplication;
    private final String TAG = "ProgressActivity";
    boolean mIsFirstTouch = true;
    SerialPortUtils mSerialPortUtils;
    byte[] rawDataBuff;
    private Handler mHandler = new Handler();
    /**
     * Set by onDataReceive when the placeholder bytes appear; only the next tick reads it.
     */
    private boolean isTouchError = false;
    private long elapsedMillis = 0;

    /**
     * Length of the capture. The tick adds 1000 per second, so progress reaches 100% on the
     * twentieth tick.
     */
    private long maxTimeMillis = 20000;//20*1000;


    TextView mTextView_Process;
    private ProgressBar mProgressBar;
    LinearLayout mErrorLayout;
    TextView mDownCountTextView;

    byte[] mDataBuffer = new byte[1024 * 1024];
    int mDataBufferSize = 0;

    /**
     * Each tick adds one second and shows elapsed/max as a percentage, for example 5000 * 100 /
     * 20000 = 25. An error ends the chain because the tick is not reposted. Reaching the limit
     * finishes the run even if the error flag was set.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            elapsedMillis += 1000;
            mProgressBar.setProgress((int)(elapsedMillis * 100 / maxTimeMillis));
            mTextView_Process.setText((int)(elapsedMillis * 100 / maxTimeMillis)+"%");

            if (elapsedMillis < maxTimeMillis) {
                if(isTouchError == false ) {
                    mHandler.postDelayed(this, 1000);
                }else{
                    showErrorMessage();
                }
            }else
            {
                stopReceiveData();

                UploadData();

                //结束之后，需要跳转到 完成界面
                ProgressActivity.this.startActivity(new Intent(ProgressActivity.this, FinishedActivity.class));
            }
        }
    };

    int i;
    private int mUploadRetryCount = 0;
    /**
     * Takes a snapshot of the captured bytes at call time; each retry builds a fresh snapshot and
     * signature.
     */
    private void UploadData() {
        byte[] buf = new byte[mDataBufferSize];
        System.arraycopy(mDataBuffer,0,buf,0,mDataBufferSize);

        try {
            // ISO-8859-1 maps every byte to exactly one char from 0 to 255, so the content string
            // has one character per captured byte.
            String contentStr = new String(buf, "iso8859-1");

            String timestamp = ((HandsetApplication) getApplication()).getTimeStamp();

            // The signature is the uppercased md5Digits of the sha1Hex of the timestamp followed
            // by the content. The appended empty string adds nothing.
            String sign = HashUtils.sha1Hex(timestamp + contentStr + "");
            sign = HashUtils.md5Digits(sign);
            sign = sign.toUpperCase();

            HttpManager httpManager = HttpManager.getInstance();
            String url = HttpManager.getTestReportOriginalUrl();
            Map<String, String> params = new HashMap<>();

            params.put("timestamp", timestamp);
            params.put("exam_id", ((HandsetApplication) getApplication()).getExamId());
            // mApplication is only assigned at the end of onCreate; the upload runs no sooner than
            // the twentieth tick, after that assignment.
            params.put("user_no", mApplication.getCurrentUserId());
            params.put("content", contentStr);
            params.put("sign", sign);

            httpManager.postForm(url, params, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogUtils.logDebug(TAG, e.toString());
                    // Three more attempts; after that the user is told that the data was not sent.
                    if (mUploadRetryCount < 3) {
                        mUploadRetryCount++;
                        UploadData();
                    } else {
                        // The Toast is posted with runOnUiThread so that it is shown on the UI
                        // thread, whichever thread reports the failure.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "数据上传失败，请您重新检测", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    LogUtils.logDebug(TAG, "http get response: " + response.body().string());
                }
            });
        } catch (Exception e) {
            LogUtils.logDebug(TAG, e.toString());
        }
    }

    private int errorMaxTime = 5000;
    /**
     * Counts down from 5000 in steps of 1000, showing 4, 3, 2 and 1 seconds. On the fifth tick the
     * value reaches 0 and CorrectionActivity opens.
     */
    private Runnable errorMessageDTRunnable = new Runnable() {
        @Override
        public void run() {
            errorMaxTime -= 1000;
            if (errorMaxTime > 0) {
                mDownCountTextView.setText("(" + errorMaxTime / 1000 + "秒后重新开始)");
                mHandler.postDelayed(errorMessageDTRunnable, 1000);
            } else {
                ProgressActivity.this.startActivity(new Intent(ProgressActivity.this, CorrectionActivity.class));
            }
        }
    };


    private void showErrorMessage() {
        mErrorLayout.setVisibility(View.VISIBLE);
        mHandler.postDelayed(errorMessageDTRunnable, 1000);
    }

    /**
     * Sends query command 130; it runs both when the capture completes and on pause.
     */
    private void stopReceiveData()
    {
        mSerialPortUtils.sendData(mSerialPortUtils.getQueryCommand130());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_progress);

        LogUtils.logDebug(TAG, "onCreate");

        mSerialPortUtils = ((HandsetApplication) getApplication()).getSerialPortUtils();
        mSerialPortUtils.setDataListener(this);

        // The listener is set first, so this activity receives whatever the port reports after
        // command 120 is sent.
        mSerialPortUtils.sendData(mSerialPortUtils.getQueryCommand120());

        mTextView_Process = findViewById(R.id.textView_progress);
        mProgressBar = findViewById(R.id.progressBar2);
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);

        mHandler.postDelayed(runnable, 1000);

        mErrorLayout = findViewById(R.id.progress_error_layout);
        mDownCountTextView = findViewById(R.id.textView30);

        mApplication = (HandsetApplication)getApplication();
    }


    @Override
    public void onDataReceive(byte[] buffer, int size) {
        int position = KmpMatcher.indexOf(buffer, mSerialPortUtils.getPlaceholderBytes(), size);
        // A result above -1 marks a match of the placeholder bytes in the received chunk. The flag
        // stays set until onRestart clears it.
        if(position > -1)
        {
            isTouchError = true;
        }

        // Capped append into the capture: once 1 MiB is stored, later bytes are dropped.
        int copySize = Math.min(Math.min(size, buffer.length), mDataBuffer.length - mDataBufferSize);
        if (copySize > 0) {
            System.arraycopy(buffer,0,mDataBuffer,mDataBufferSize,copySize);
            mDataBufferSize += copySize;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the listener only if it is still this activity, so a listener registered by a
        // later screen stays attached.
        if (mSerialPortUtils.dataListener == this) {
            mSerialPortUtils.setDataListener(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopReceiveData();
        // Passing null removes every pending callback, cancelling both the progress tick and the
        // error countdown.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtils.logDebug(TAG, "onRestart");

        mSerialPortUtils.setDataListener(this);

        mSerialPortUtils.sendData(mSerialPortUtils.getQueryCommand120());
        // Resets the capture, retry count, error state, countdown and progress before the tick
        // restarts, so the new run starts from zero.
        mDataBufferSize = 0;
        mUploadRetryCount = 0;
        isTouchError = false;
        errorMaxTime = 5000;
        mErrorLayout.setVisibility(View.GONE);

        mProgressBar.setProgress(0);
        elapsedMillis = 0;
        mHandler.postDelayed(runnable, 1000);
    }


    /**
     * Writes size bytes of message to fileName. Any exception is printed and nothing is reported
     * to the caller.
     */
    public void writeFileData(String fileName, byte[] message, int size){
        try{
            File file = new File(fileName);
            FileOutputStream fout = new FileOutputStream(file);
            fout.write(message,0,size);
            fout.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
