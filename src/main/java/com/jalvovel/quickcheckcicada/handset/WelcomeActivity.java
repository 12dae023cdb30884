/*
 * Home screen of the device app, which leads into the QR-scan flow. onCreate hides the navigation
 * bar and registers with EventBus. It wires the buttons that open ScanQRCodeActivity and shows the
 * serial and version numbers from HandsetApplication. It fills the title and left-hand texts from
 * a stored JSON home config, loads the right-hand image with Glide, and warns when no network is
 * available. The activity registers itself as the serial-port command listener in onCreate and
 * again in onResume, so a start command from the serial port also opens ScanQRCodeActivity with
 * the current mExamType. EventBus registration in onCreate is paired with unregister in onDestroy.
 */
package com.jalvovel.quickcheckcicada.handset;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jalvovel.quickcheckcicada.handset.config.AppConfig;
import com.jalvovel.quickcheckcicada.handset.utils.LogUtils;
import com.jalvovel.quickcheckcicada.handset.utils.NetworkUtils;
import com.jalvovel.quickcheckcicada.handset.utils.SerialPortUtils;
import com.jalvovel.quickcheckcicada.handset.utils.QrCodeUtils;
import com.jalvovel.quickcheckcicada.handset.utils.DeviceInfoPrefs;
import com.zikang.quickcheckcicada.R;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends Activity implements SerialPortUtils.CommandListener {
    final String TAG = "WelcomeActivity";
    ImageView imageView;
    Bitmap mBitmapBg;
    Bitmap mBitmapLogo;
    ImageView mSQRCodeImageView;
    /**
     * Content shown as a QR code, both on the serial-port screen in onResume and in
     * setQRCodeImageView.
     */
    String mQRCodeContent;
    TextView mSNTextView;
    TextView mVNTextView;
    HandsetApplication mApplication;
    Handler mHandler = new Handler();
    SharedPreferences mExamTypeSettingsSP;
    Button testButton;
    Button mEntryNextButton;
    ConstraintLayout mLayout;
    TextView testText;

    final String EXAM_TYPE_SETTING_FILE_NAME = "SNSettings";
    /**
     * Set to "1" only by the entry button. Until it is tapped, the serial start command passes
     * null as the exam type.
     */
    private String mExamType;

    boolean equipmentNeedOpen = false;
    boolean fromEnableEquipmentActivity = false;

    /**
     * The dialog cannot be cancelled by back or an outside tap; only its button dismisses it.
     */
    private void showDialog() {
        new AlertDialog.Builder(this)
                .setTitle(null)
                .setMessage("无网络连接, 请检查网络设置。")
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the navigation bar. IMMERSIVE_STICKY lets a swipe show it briefly, after which it
        // hides again.
        WindowManager.LayoutParams params = getWindow().getAttributes();  //隐藏虚拟按键
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().setAttributes(params);

        // Registered before anything else, so the two @Subscribe handlers receive posts for the
        // whole life of the activity. Both handlers only log.
        EventBus.getDefault().register(this);

        setContentView(R.layout.activity_wsd_welcome);
        mLayout = findViewById(R.id.layout);
        mApplication = (HandsetApplication) getApplication();
        // button3 gets a listener only for the WSD machine type, or for HANDSET with enableFlagH;
        // otherwise tapping it does nothing.
        if (AppConfig.machineType.equals(AppConfig.MachineType.WSD) ||
                (AppConfig.machineType.equals(AppConfig.MachineType.HANDSET) && AppConfig.enableFlagH)
                ) {
            mEntryNextButton = findViewById(R.id.button3);
            mEntryNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mExamType = "1";
                    Intent intent = new Intent(WelcomeActivity.this, ScanQRCodeActivity.class);
                    intent.putExtra("examType", mExamType);
                    startActivity(intent);
                }
            });
        }

        LogUtils.logInfo(TAG, "onCreate()");
        testButton = findViewById(R.id.button);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the entry button, this starts the scan without an examType extra.
                startActivity(new Intent(WelcomeActivity.this, ScanQRCodeActivity.class));
            }
        });

        mSNTextView = findViewById(R.id.textView_sn);
        mVNTextView = findViewById(R.id.textView_vn);

        String serialNum = ((HandsetApplication) getApplication()).getSerialNum();
        // With no serial number, a toast asks for a restart and the SN label keeps its layout
        // text.
        if (serialNum != null) {
            mSNTextView.setText("SN(设备号):" + mApplication.getSerialNum().toUpperCase());
        } else {
            Toast.makeText(this, "获取SN(设备号)失败, 请重启设备。", Toast.LENGTH_LONG).show();
        }
        mVNTextView.setText("VN(版本号):" + mApplication.getVerName());
        ((HandsetApplication) getApplication()).getSerialPortUtils().setCommandListener(this);

        mQRCodeContent = "http://weixin.qq.com/r/EXAMPLE_QR_ID";
        mExamTypeSettingsSP = getSharedPreferences(EXAM_TYPE_SETTING_FILE_NAME, MODE_PRIVATE);


        imageView = findViewById(R.id.quite);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves the whole task to the background instead of finishing, so this activity
                // stays alive.
                moveTaskToBack(true);
            }
        });
        try {
            // With no stored config, every view keeps its layout text and image.
            String jsStr = DeviceInfoPrefs.getHomeConfig(mApplication);
            if (jsStr != null) {
                // A missing key, or a leftText array shorter than six entries, throws
                // JSONException. Views set before the failure keep the new text, and later ones
                // keep their layout values.
                JSONObject config = new JSONObject(jsStr);
                String topText = config.getString("topText");
                ((TextView) findViewById(R.id.textView_title)).setText(topText);
                LogUtils.logDebug(TAG, topText);
                JSONArray leftTextArray = config.getJSONArray("leftText");
                ((TextView) findViewById(R.id.leftText1)).setText(leftTextArray.getString(0));
                ((TextView) findViewById(R.id.leftText2)).setText(leftTextArray.getString(1));
                ((TextView) findViewById(R.id.leftText3)).setText(leftTextArray.getString(2));
                ((TextView) findViewById(R.id.leftText4)).setText(leftTextArray.getString(3));
                String fifthText = leftTextArray.getString(4);
                // The fifth entry is split across two views at 20 characters. A 25-character text
                // gives 20 and 5; an 8-character text gives all 8 and an empty second line.
                int split = Math.min(20, fifthText.length());
                ((TextView) findViewById(R.id.leftText5)).setText(fifthText.substring(0, split));
                ((TextView) findViewById(R.id.leftText6)).setText(fifthText.substring(split));
                ((TextView) findViewById(R.id.leftText7)).setText(leftTextArray.getString(5));
                String rightImgUrl = config.getString("rightImgUrl");
                ImageView iv = findViewById(R.id.imageView7);
                // The bundled drawable is shown while loading and if loading fails.
                // DiskCacheStrategy.ALL caches the image on disk.
                Glide.with(this).load(rightImgUrl).placeholder(R.drawable.welcome_qrcode)
                        .error(R.drawable.welcome_qrcode).diskCacheStrategy(DiskCacheStrategy.ALL).into(iv);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only a warning: the screen still works after the dialog is dismissed.
        if (!NetworkUtils.isNetworkAvailable(this)){
            showDialog();
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.logInfo(TAG, "onDestroy()");
        // Pairs with the register call in onCreate, so EventBus holds no reference once the
        // activity is destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEquipmentEvent(Boolean needOpen) {
        LogUtils.logDebug(TAG, "Receive eventbus equipment need open: " + needOpen);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String str) {
        LogUtils.logDebug(TAG, "Receive eventbus message: " + str);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtils.logInfo(TAG, "onNewIntent()");
        LogUtils.logDebug(TAG, "From activity: " + intent.getStringExtra("activity"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.logInfo(TAG, "onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.logInfo(TAG, "onResume()");
        // Set on every resume, not only in onCreate, so serial commands reach this activity
        // whenever it is in front, even if the listener was changed while it was hidden.
        mApplication.getSerialPortUtils().setCommandListener(this);
        if (AppConfig.useSerialPortScreen) {
            mApplication.getSerialPortScreenUtils().sendSingleParamCommand(0);//刷新二维码
            mApplication.getSerialPortScreenUtils().sendUtf8Text(0, 1, mQRCodeContent);
        }
        if (AppConfig.logToFile) {//上传log
            // Logs are uploaded each time the home screen resumes, but only when file logging is
            // on.
            LogUtils.uploadLogs();
        }
        LogUtils.logDebug("Robin", "WelcomeActivity " + AppConfig.siteUrl);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.logInfo(TAG, "onStart()");
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onStartCommandReceive() {
        LogUtils.logDebug(TAG, "WelcomeActivity receive start command");
        Intent intent = new Intent(WelcomeActivity.this, ScanQRCodeActivity.class);
        intent.putExtra("examType", mExamType);
        startActivity(intent);
    }

    @Override
    public void onCancelCommandReceive() {

    }

    /**
     * Builds a QR bitmap from mQRCodeContent with mBitmapLogo embedded, layers it over mBitmapBg,
     * and shows the result. Any exception, for example from encoding or a null view, is only
     * logged.
     */
    public void setQRCodeImageView() {
        try {
            Bitmap qrCodeBitmap = QrCodeUtils.encodeQrCodeWithLogo(mQRCodeContent, mBitmapLogo);

            BitmapDrawable bgDraw = new BitmapDrawable(mBitmapBg);
            BitmapDrawable qrCodeDrawable = new BitmapDrawable(qrCodeBitmap);
            Drawable[] layers = new Drawable[]{bgDraw, qrCodeDrawable};
            LayerDrawable layerDrawable = new LayerDrawable(layers);
            // The background fills the whole drawable, while the QR layer is inset 25 px on each
            // side, leaving a border of background around it.
            layerDrawable.setLayerInset(0, 0, 0, 0, 0);
            layerDrawable.setLayerInset(1, 25, 25, 25, 25);
            mSQRCodeImageView.setImageDrawable(layerDrawable);

        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString());
        }

    }
}
