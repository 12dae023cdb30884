/*
 * Shows how to fix poor contact at one electrode, chosen by the "touch point" extra: 0 head, 1
 * hand, 2 foot. That value indexes the three string arrays and picks the matching image and note.
 * A seven-second countdown runs on mHandler, updates the text each second and then returns to
 * LekangGuideActivity with CLEAR_TOP. When AppConfig.useSerialPortScreen is set, the serial port
 * screen also gets the contact message.
 */
package com.jalvovel.quickcheckcicada.handset;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvovel.quickcheckcicada.handset.config.AppConfig;
import com.jalvovel.quickcheckcicada.handset.utils.LogUtils;
import com.jalvovel.quickcheckcicada.handset.utils.SerialPortUtils;
import com.zikang.quickcheckcicada.R;

public class LekangCorrectionActivity extends Activity {

    final String TAG = "LKCorrectionActivity";
    ImageView mImageView;
    TextView mTextView_dc_des;
    TextView mTextView_dis;

    TextView mTitle;

    /**
     * The three arrays share the index order head, hand, foot, so mTouchPoint must stay in 0..2;
     * any other value throws on the first array lookup in onCreate.
     */
    String[] mPositionTitle = {"头部电极", "手部电极", "脚部电极"};
    String[] mDisString = {"佩戴眉头正前方", "双手紧握金属手柄", "双脚放采集板区域内"};
    String[] mPositionDownCountDes = {"头", "手", "脚"};
    private int mTouchPoint;
    SerialPortUtils mSerialPortUtils;

    ConstraintLayout mLayout;

    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Immersive sticky mode with a hidden navigation bar keeps the system bars off this
        // screen; it is set on the window attributes before the layout is inflated.
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        getWindow().setAttributes(params);
        setContentView(R.layout.activity_lekang_correction);

        mLayout = findViewById(R.id.correctActivityId);

        LogUtils.logInfo(TAG, "onCreate()");

        // A missing extra defaults to 0, the head electrode.
        mTouchPoint = getIntent().getIntExtra("touch point", 0);

        LogUtils.logDebug(TAG, "Touch point " + mTouchPoint);

        mTitle = findViewById(R.id.textView_title);

        mTitle.setText(mPositionTitle[mTouchPoint] + "接触不良，请按图示接触好");

        mImageView = findViewById(R.id.imageView);
        mTextView_dis = findViewById(R.id.textView_dis);
        if(mTouchPoint == 0) {
            mImageView.setImageDrawable(getResources().getDrawable(R.drawable.guide_head));
            mTextView_dis.setText("注意：擦去额头化妆品、用湿巾轻轻擦拭、头电极戴紧");
        }
        else if(mTouchPoint == 1) {
            mImageView.setImageDrawable(getResources().getDrawable(R.drawable.guide_hand));
            mTextView_dis.setText("注意：手掌心平放在电极板上，贴紧");
        }
        else if(mTouchPoint == 2) {
            mImageView.setImageDrawable(getResources().getDrawable(R.drawable.guide_food));
            mTextView_dis.setText("注意：脚掌全部踩在电极板内，脚掌心平放在电极板上，贴紧 ");
        }

        mTextView_dc_des = findViewById(R.id.textView_dc_ds);
        // 7000 / 1000 shows 7. Field
        // initializers run before onCreate, so the value is already set here.
        mTextView_dc_des.setText(mPositionDownCountDes[mTouchPoint] + "部采集点接触异常，" + maxTimeMillis / 1000 + "秒后重新开始...");

        // The first tick runs one second after onCreate and replaces the displayed 7 with 6.
        mHandler.postDelayed(runnable, 1000);

        // Only the contact message goes to the serial screen; the countdown appears only in this
        // activity's own view.
        if(AppConfig.useSerialPortScreen) {
            ((HandsetApplication)getApplication()).getSerialPortScreenUtils()
                    .sendGbkText(8, 2, mPositionDownCountDes[mTouchPoint] + "部采集点接触异常");
            ((HandsetApplication)getApplication()).getSerialPortScreenUtils().sendSingleParamCommand(8);
        }
    }

    private Handler mHandler = new Handler();

    /**
     * Milliseconds. remainingMillis counts down from here in steps of 1000.
     */
    private int maxTimeMillis = 7000;
    /**
     * Field initializers run in declaration order, so this reads maxTimeMillis after it is set and
     * starts at 7000.
     */
    private int remainingMillis = maxTimeMillis;
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // Trace: 7000→6000 shows 6, and so on down to 2000→1000, which shows 1; the tick that
            // takes 1000→0 opens the guide, about seven seconds after onCreate.
            remainingMillis -= 1000;

            if(remainingMillis > 0) {
                mTextView_dc_des.setText(mPositionDownCountDes[mTouchPoint] + "部采集点接触异常，" + remainingMillis / 1000 + "秒后重新开始...");

                mHandler.postDelayed(this, 1000);
            }
            else {
                // With CLEAR_TOP, if LekangGuideActivity is already in the task, this screen and
                // any others above it are closed.
                Intent intent = new Intent(LekangCorrectionActivity.this,
                        LekangGuideActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing only logs; the countdown is not stopped here and keeps running.
        LogUtils.logInfo(TAG, "onPause()");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen destroyed before the countdown ends opens no guide screen.
        mHandler.removeCallbacks(runnable);
    }
}
