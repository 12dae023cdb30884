/*
 * Splash screen that picks the next screen and collects the device serial number while it shows.
 * onCreate reads an encrypted serial from a hidden file on external storage, starts an update
 * check and a dynamic-content request through HttpManager, may open the ID-card reader on a
 * background thread, and may look for a configured USB HID device to read its serial. The update
 * check writes mIntent and sets mCheckVersionResponsed, and the ID-card thread sets
 * mCheckIDcardResponsed. Two seconds after onCreate, a thread waits until both flags are true and
 * then starts mIntent. USB permission comes back through a broadcast receiver, which onDestroy
 * unregisters.
 */
package com.jalvovel.quickcheckcicada.handset;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Response;
import okhttp3.Callback;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jalvovel.quickcheckcicada.handset.config.AppConfig;
import com.jalvovel.quickcheckcicada.handset.entity.UpdateInfo;
import com.jalvovel.quickcheckcicada.handset.utils.AesDecryptor;
import com.jalvovel.quickcheckcicada.handset.utils.DeviceInfoPrefs;
import com.jalvovel.quickcheckcicada.handset.utils.HttpManager;
import com.jalvovel.quickcheckcicada.handset.utils.IdCardManager;
import com.jalvovel.quickcheckcicada.handset.utils.LogUtils;
import com.zikang.quickcheckcicada.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends Activity {
    static final String TAG = "StartActivity";
    HandsetApplication application;

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    Activity mActivity;
    private String versionURL = "http://download.vendor-one.example/auto/app/version.txt";
    private String serverURL = "http://download.vendor-one.example/auto/app/version.txt";
    String mFileName = Environment.getExternalStorageDirectory() + "/.1103";
    TextView mTextView;
    ImageView mImageView;

    final String VERSION_SETTING_FILE_NAME = "versionSettings";
    final String IGNORE_VERSION = "IgnoreVersion";
    String mIgnoreVersion;
    /**
     * Written from OkHttp callback threads and read by the launch thread, so volatile keeps the
     * latest value visible. onCreate first sets it to the welcome screen, and checkVersion may
     * replace it with the update-confirmation screen.
     */
    volatile Intent mIntent;
    volatile Boolean mCheckVersionResponsed = false;
    /**
     * Starts true, so on machines other than IDCARD only the version check holds back the launch.
     * onCreate sets it to false just before starting connectIDCardDevice.
     */
    volatile Boolean mCheckIDcardResponsed = true;

    SharedPreferences mVersionSettings;
    HttpManager mHttpManager;
    IdCardManager mIDCardManager;

    /**
     * Bytes sent to the serial port in onCreate unless the application's version number is null,
     * V1.001 or V1.002.
     */
    byte[] checkHeadTouchCmdA = {0x01, 0x31, 0x32, 0x30, 0x3a, 0x04};
    Map<String, String> serverURLMap = new HashMap<String, String>();

    private final int OPENUSBERROR = 1; // 如果打开USB出错，则向Handler发送1
    private final int OPENUSBOK = 2; // 如果打开USB成功，则向Handler发送2
    private UsbDevice myUsbDevice;
    private UsbManager myUsbManager;
    private int VendorID;
    private int ProductID;
    private UsbInterface myInterface;
    private UsbDeviceConnection myDeviceConnection;
    /**
     * Set only after getUsbPromission registers broadcastReceiver, so onDestroy never unregisters
     * a receiver that was never registered.
     */
    private boolean isRegister = false;
    /**
     * Set when the two-second countdown ends. After that point, a USB permission grant that
     * arrives late also starts mIntent from the receiver.
     */
    private boolean timeOut = false;

    /**
     * 检查APP版本
     */
    private void checkVersion() {
        // The installed version code and the serial number go in as query parameters. The reply is
        // handled on an OkHttp callback thread.
        String url = HttpManager.getCheckUpdateUrl() + "?ver=" + this.application.getVersionCode() + "&sn=" + this.application.getSerialNum();
        LogUtils.logDebug(TAG, url);
        this.mHttpManager.get(url, new Callback() {
            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                String responseStr = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(responseStr);
                    UpdateInfo info = new UpdateInfo();
                    LogUtils.logDebug(TAG, "onResponse: " + responseStr);
                    String code = jsonObject.getString("code");
                    String message = jsonObject.getString("message");
                    // Data is parsed only when both the code and the message match. Otherwise info
                    // stays empty, versionTemp is null, and the welcome screen is chosen.
                    if (code.equals("1000") && message.equals("success")) {
                        String dataStr = jsonObject.getString("data");
                        if (dataStr != null) {
                            // The data value is taken as text with getString and parsed a second
                            // time as its own JSON object.
                            JSONObject dataJsonObject = new JSONObject(dataStr);
                            String version = dataJsonObject.getString("version");
                            String content = dataJsonObject.getString("content");
                            String policy = dataJsonObject.getString("policy");
                            String url = dataJsonObject.getString("downloadUrl");
                            // The same server value serves as the numeric version code compared
                            // below and as the version string shown to the user.
                            info.setVersionCode(version);
                            info.setVersion(version);
                            info.setMandatory(policy);
                            info.setDescription(content);
                            info.setUrl(url);
                            LogUtils.logDebug(TAG, "Version code onResponse: " + info.getVersionCode());
                            LogUtils.logDebug(TAG, "Version onResponse: " + info.getVersion());
                            LogUtils.logDebug(TAG, "Mandatory onResponse: " + info.getMandatory());
                            LogUtils.logDebug(TAG, "Release note onResponse: " + info.getDescription());
                            LogUtils.logDebug(TAG, "apk url onResponse: " + info.getUrl());
                        }
                    }
                    String versionTemp = info.getVersionCode();
                    int currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

                    // Example: installed 12, server "13", no ignored version gives the update
                    // screen; if "13" was saved as ignored, or the server says "12", the welcome
                    // screen is used. A non-numeric version makes parseInt throw, and the generic
                    // catch below handles it.
                    if ((versionTemp == null) || (Integer.parseInt(versionTemp) <= currentVersion) || info.getVersion().equals(StartActivity.this.mIgnoreVersion)) {
                        mIntent = new Intent(StartActivity.this, WelcomeActivity.class);
                    } else {
                        StartActivity.this.mIntent = new Intent(StartActivity.this, VersionUpdateConfirmActivity.class);
                        mIntent.putExtra("version", info.getVersion());
                        mIntent.putExtra("releaseNote", info.getDescription());
                        mIntent.putExtra("mandatory", info.getMandatory());
                        mIntent.putExtra("url", info.getUrl());
                    }
                } catch (PackageManager.NameNotFoundException | JSONException e) {
                    e.printStackTrace();
                } catch (Exception exception) {
                    LogUtils.logDebug(TAG, exception.toString());
                    mIntent = new Intent(StartActivity.this, WelcomeActivity.class);
                }
                // Reached after every branch of onResponse, so the launch thread is never left
                // waiting on this request.
                mCheckVersionResponsed = true;
            }

            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                LogUtils.logDebug(TAG, e.toString());
                mIntent = new Intent(StartActivity.this, WelcomeActivity.class);
                // A network failure still releases the launch thread, with the welcome screen as
                // the target.
                mCheckVersionResponsed = true;
            }
        });
    }

    /**
     * Tries openPort on a background thread. The loop runs while times is 10 down to 0, so at most
     * 11 attempts, each followed by a 300 ms sleep (about 3.3 s in the worst case). A return of
     * 0x90 counts as success.
     */
    private void connectIDCardDevice() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HandsetApplication application = (HandsetApplication) getApplication();
                boolean connected = false;
                int times = 10;
                while (!connected && (times >= 0)) {
                    times--;
                    if (mIDCardManager.openPort() == 0x90) {
                        application.mIdDeviceConnected = true;
                        connected = true;
                    }
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        LogUtils.logDebug(TAG, String.valueOf(e));
                    }
                }
                if (!connected) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "打开身份证识别设备失败，请重启机器！", Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    AppConfig.machineType = AppConfig.MachineType.IDCARD;
                }
                // Set whether or not the reader opened, so a failed reader shows the toast but
                // does not block the launch.
                mCheckIDcardResponsed = true;
            }
        }).start();
    }

    // 枚举设备函数
    private void enumerateDevice() {
        // Leaves myUsbDevice unchanged when the manager is missing or nothing matches. If several
        // devices match, the last one in the map wins.
        if (myUsbManager == null)
            return;
        HashMap<String, UsbDevice> deviceList = myUsbManager.getDeviceList();
        if (!deviceList.isEmpty()) {
            for (UsbDevice device : deviceList.values()) {
                if (device.getVendorId() == VendorID && device.getProductId() == ProductID) {
                    myUsbDevice = device;
                }
            }
        }
    }

    /**
     * Each line of the reply must be "key|value". The key is lowercased and trimmed before it goes
     * into serverURLMap, so the lookup by serial number below only matches a lowercase serial.
     */
    private void getServerURL() {
        this.mHttpManager.get(serverURL, new Callback() {
            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                String responseStr = response.body().string();
                StringBuffer stringBuffer = new StringBuffer();
                LogUtils.logDebug(TAG, "onResponse: " + responseStr);
                BufferedReader bufferedReader = new BufferedReader(new StringReader(responseStr));

                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    String[] configs = line.split("\\|");
                    serverURLMap.put(configs[0].toLowerCase().trim(), configs[1].trim());
                }

                String serialNum = StartActivity.this.application.getSerialNum();
                String siteUrl = StartActivity.this.serverURLMap.get(serialNum);
                if (siteUrl != null) {
                    LogUtils.logDebug("Robin", AppConfig.siteUrl);
                }
            }

            @Override
            public void onFailure(okhttp3.Call call, IOException exception) {
                LogUtils.logDebug(TAG, "check server url fail: " + exception.toString());
            }
        });
    }

    /**
     * With permission already granted, the interface is found and opened right away. Otherwise the
     * work continues in broadcastReceiver once the user answers. Does nothing when no matching
     * device was enumerated.
     */
    private void getServialNum() {
        LogUtils.logDebug(TAG, "usb get serial num");
        if (myUsbDevice != null) {
            if (myUsbManager.hasPermission(myUsbDevice)) {
                findInterface();
                openDevice();
            } else
                getUsbPromission(myUsbDevice);
        }
    }

    private void getUsbPromission(UsbDevice usbDevice) {
        if (usbDevice != null) {
            // The PendingIntent broadcasts ACTION_USB_PERMISSION back to this app. The receiver is
            // registered before requestPermission so the answer cannot arrive unheard.
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            registerReceiver(broadcastReceiver, filter);
            isRegister = true;
            myUsbManager.requestPermission(usbDevice, mPermissionIntent);
        }
    }

    /**
     * 获取版本更新文件的下载地址
     */
    private void getVersionFileUrl() {
        // Chooses the version config file for the current machine type. Any other type leaves
        // versionURL as it was.
        switch (AppConfig.machineType) {
            case HANDSET:
                versionURL = "http://download.vendor-two.example/AutoUpdate/handssmall/version_config.txt";
                break;
            case IDCARD:
                versionURL = "http://download.vendor-two.example/AutoUpdate/idcard/version_config.txt";
                break;
            case TLC:
                versionURL = "http://download.vendor-two.example/AutoUpdate/tlc/version_config.txt";
                break;
            case WSD:
                versionURL = "http://download.vendor-two.example/AutoUpdate/wsd/version_config.txt";
                break;
            case LECON:
                versionURL = "http://download.vendor-two.example/AutoUpdate/lecon/version_config.txt";
                break;
            default:
                break;
        }
    }

    /**
     * Created with the no-argument constructor during activity construction, so messages posted
     * from background threads (waitPromissionRunnable) are handled on the main thread.
     */
    private Handler usbHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case OPENUSBERROR:
                    LogUtils.logDebug(TAG, "Open usb error");
                    break;
                case OPENUSBOK:
                    LogUtils.logDebug(TAG, "Open usb ok");
                    // The connection is closed once the serial has been read, so the device is not
                    // held after this point.
                    if (myDeviceConnection != null) {
                        myDeviceConnection.close();
                    }
                    // Link type 2 marks a serial read over USB. The SN-file path in onCreate
                    // stores 1 instead.
                    DeviceInfoPrefs.setLinkType(getApplicationContext(), 2);
                    String serialNum = (String) msg.obj;
                    // openDevice sends "" + serial, so a null serial arrives here as the text
                    // "null", not as null.
                    serialNum = serialNum.toLowerCase();
                    DeviceInfoPrefs.setUsbPort(getApplicationContext(), true);
                    DeviceInfoPrefs.setLinkType(getApplicationContext(), 2);
                    DeviceInfoPrefs.setDeviceSn(getApplicationContext(), serialNum);
                    LogUtils.setSerialNumber(serialNum);
                    LogUtils.logDebug(TAG, "USB device serial num: " + serialNum);
                    break;
            }
        }

    };


    /**
     * Only the first entry of each resource array is used as the vendor and product ID to match.
     * When nothing matches, an error message is posted and the rest is skipped.
     */
    private void initPermission() {
        // Set the VendorID and ProductID here
        VendorID = getResources().getIntArray(R.array.vendor_id)[0];
        ProductID = getResources().getIntArray(R.array.product_id)[0];
        myUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        enumerateDevice();

        if (myUsbDevice == null) {
            usbHandler.sendEmptyMessage(OPENUSBERROR);
            return;
        }

        LogUtils.logDebug(TAG, "UsbManager.hasPermission(myUsbDevice) ? " + myUsbManager.hasPermission(myUsbDevice));
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
                // When the activity was started by an accessory-attached intent, no permission is
                // requested and the interface is opened on a background thread.
                new Thread(waitPromissionRunnable).start();
            } else
                getServialNum();
        } else
            getServialNum();
        // Only reached when a matching USB device was found, because of the early return above.
        DeviceInfoPrefs.setDeviceVn(getApplicationContext(), this.application.getVerName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mActivity = this;

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Hides the navigation bar. With sticky immersive mode, a swipe shows it only briefly.
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().setAttributes(params);

        setContentView(R.layout.activity_start);
        this.mTextView = findViewById(R.id.textView);
        this.mImageView = findViewById(R.id.imageView);

        // Storage access is needed for readSN on Android 6 and later. requestPermissions is
        // asynchronous and answers in onRequestPermissionsResult under code 100, so readSN below
        // runs without waiting for the user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(StartActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(StartActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(StartActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            }
        }

        LogUtils.logInfo(TAG, "onCreate()");
        this.application = (HandsetApplication) getApplication();
        LogUtils.logDebug(TAG, "Version config file url: " + versionURL);

        String versionNum = ((HandsetApplication) this.getApplication()).getVersionNum();
        if (versionNum != null && !versionNum.equals("V1.001") && !versionNum.equals("V1.002")) {
            // 发送指令开始识别手掌识别
            ((HandsetApplication) this.getApplication()).getSerialPortUtils().sendData(checkHeadTouchCmdA);
            LogUtils.logDebug(TAG, "Send check hand command.");
        }

        // 检查本地是否有sn文件
        String encryptedSn = this.readSN();
        // readSN returns null when the file is missing or cannot be read.
        if (encryptedSn == null) {
            DeviceInfoPrefs.setSnConfigured(getApplicationContext(), false);
        } else {
            DeviceInfoPrefs.setSnConfigured(getApplicationContext(), true);
            // The decrypted serial is pushed to the application, the preferences and logging. Link
            // type 1 makes onCreate skip the USB lookup below.
            String sn = AesDecryptor.decrypt(AesDecryptor.defaultKey, encryptedSn);
            this.application.setSerialNum(sn);
            DeviceInfoPrefs.setDeviceSn(getApplicationContext(), sn);
            DeviceInfoPrefs.setLinkType(getApplicationContext(), 1);
            LogUtils.setSerialNumber(sn);
        }

        // 版本更新
        this.mHttpManager = HttpManager.getInstance();
        this.mVersionSettings = getSharedPreferences(VERSION_SETTING_FILE_NAME, MODE_PRIVATE);
        this.mIgnoreVersion = this.mVersionSettings.getString(IGNORE_VERSION, null);
        // Default target, so the launch has somewhere to go even if the version reply never sets
        // mIntent.
        this.mIntent = new Intent(this, WelcomeActivity.class);
        this.checkVersion();

        // Only ID-card machines wait for the reader; the flag is cleared before the thread starts
        // so the launch cannot go ahead first.
        if (AppConfig.machineType == AppConfig.MachineType.IDCARD) {
            this.mCheckIDcardResponsed = false;
            mIDCardManager = IdCardManager.getInstance();
            mIDCardManager.init(getApplicationContext());
            this.connectIDCardDevice();
        }
        LogUtils.logDebug(TAG, "DeviceType = " + DeviceInfoPrefs.getLinkType(getApplicationContext()));
        // 1 is the value the SN-file branch just stored. Any other stored link type leads to the
        // USB serial lookup.
        if (DeviceInfoPrefs.getLinkType(getApplicationContext()) != 1) {
            initPermission();
        }

        getContent();//由接口获取app当前配置内容
        // Starts the two-second countdown, so the next screen never opens sooner than that.
        leaveAcition.start();

        this.serverURLMap.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Nulling the field after unregistering stops a second unregister attempt. Failures
            // are only logged.
            if (broadcastReceiver != null && isRegister) {
                unregisterReceiver(broadcastReceiver);
                broadcastReceiver = null;
            }
        } catch (Exception e) {
            LogUtils.logDebug(TAG, e.toString());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // A denial shows a dialog whose OK button asks again with the same code, so the user
            // keeps being asked until the permission is granted. A grant needs no action.
            case 100: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                } else {
                    new AlertDialog.Builder(this)
                            .setTitle("权限管理")
                            .setMessage("请接受授权申请，否则APP将无法正常工作。")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(mActivity,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                                }
                            }).create().show();
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.logInfo(TAG, "onResume()");
    }

    /**
     * findInterface must run first, because nothing happens while myInterface is null. The
     * interface is claimed with force set to true. On success the serial goes to usbHandler as
     * OPENUSBOK. On failure an error is posted and the connection is closed.
     */
    public void openDevice() {
        if (myInterface != null) {
            UsbDeviceConnection conn = null;
            if (myUsbDevice != null)
                conn = myUsbManager.openDevice(myUsbDevice);
            if (conn == null) {
                return;
            }
            if (conn.claimInterface(myInterface, true)) {
                myDeviceConnection = conn;
                String serial = myDeviceConnection.getSerial();
                Message msg = new Message();
                msg.what = OPENUSBOK;
                msg.obj = "" + serial;
                usbHandler.sendMessage(msg);
            } else {
                usbHandler.sendEmptyMessage(OPENUSBERROR);
                conn.close();
            }
        }
    }

    @SuppressLint("NewApi")
    public void findInterface() {
        if (myUsbDevice != null) {
            for (int i = 0; i < myUsbDevice.getInterfaceCount(); i++) {
                UsbInterface intf = myUsbDevice.getInterface(i);
                // 找到HID接口
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID && intf.getInterfaceSubclass() == 0 && intf.getInterfaceProtocol() == 0) {
                    myInterface = intf;
                    break;
                }
            }
        } else {
            usbHandler.sendEmptyMessage(OPENUSBERROR);
        }
    }


    //获取app当前配置内容
    public void getContent() {
        HttpManager manager = HttpManager.getInstance();
        // Sends the same version and serial parameters as checkVersion. The reply arrives on an
        // OkHttp callback thread.
        String url = HttpManager.getDynamicContentUrl() + "?ver=" + this.application.getVersionCode() + "&sn=" + this.application.getSerialNum();
        LogUtils.logDebug(TAG, url);
        manager.get(url, new Callback() {
            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                String responseStr = response.body().string();
                LogUtils.logDebug(TAG, "http get content response: " + responseStr);

                try {
                    JSONObject jsonObject = new JSONObject(responseStr);
                    String code = jsonObject.getString("code");
                    if (!code.equals("1000")) {
                        LogUtils.logError(TAG, "get content error: " + responseStr);
                        return;
                    }

                    String dataStr = jsonObject.getString("data");
                    // Home-page and detection-page settings are saved to preferences. The "start"
                    // value is parsed again as a nested object that holds the bottom text and logo
                    // address.
                    if (dataStr != null && dataStr != "") {
                        JSONObject dataJsonObject = new JSONObject(dataStr);
                        String index = dataJsonObject.getString("index");
                        DeviceInfoPrefs.setHomeConfig(application, index);
                        String scanPage = dataJsonObject.getString("detectionPage");
                        DeviceInfoPrefs.setScanConfig(application, scanPage);
                        String startUp = dataJsonObject.getString("start");
                        JSONObject startUpJsonObject = new JSONObject(startUp);
                        final String bottomText = startUpJsonObject.getString("bottomText");
                        final String logoUrl = startUpJsonObject.getString("logoUrl");
                        // The views may only be touched on the UI thread. Glide shows the bundled
                        // logo while loading and again if loading fails, and caches every version
                        // of the image on disk.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mTextView.setText(bottomText);
                                Glide.with(StartActivity.this.mActivity).load(logoUrl).placeholder(R.drawable.start_activity_logo).error(R.drawable.start_activity_logo).diskCacheStrategy(DiskCacheStrategy.ALL).into(mImageView);
                            }
                        });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(okhttp3.Call call, IOException exception) {
                LogUtils.logDebug(TAG, exception.toString());
            }

        });
    }

    // 查找接口并打开USB设备
    private Runnable waitPromissionRunnable = new Runnable() {

        @Override
        public void run() {
            findInterface();
            openDevice();
        }
    };

    private static final String ACTION_USB_PERMISSION = "com.jalvovel.USB_PERMISSION";

    /**
     * On a grant, reads the serial through getServialNum, and if the countdown has already
     * finished, starts mIntent as well. A denial only shows a toast.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.logDebug(TAG, intent.getAction());
            if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
                boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                LogUtils.logDebug(TAG, "" + granted);
                if (granted) {
                    getServialNum();
                    if (timeOut) {
                        startActivity(mIntent);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "请授权USB权限", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * 读取SN文件
     */
    public String readSN() {
        // Reads the whole file in 1024-byte chunks, turning each chunk into text with the platform
        // default charset. Any IOException, including a missing file, gives null.
        try {
            StringBuffer sb = new StringBuffer();
            FileInputStream is = new FileInputStream(this.mFileName);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = is.read(buffer)) > 0) {
                sb.append(new String(buffer, 0, len));
            }
            is.close();
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs for 2000 ms with a tick every 1000 ms, and the ticks are ignored. onFinish runs on the
     * UI thread and moves the wait for both flags to a new thread, then starts mIntent from there.
     */
    private CountDownTimer leaveAcition = new CountDownTimer(2000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            timeOut = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Loops until both the version check and the ID-card check have reported. The
                    // volatile fields make their updates visible to this thread.
                    while (true) {
                        if (mCheckVersionResponsed && mCheckIDcardResponsed)
                            break;
                    }
                    startActivity(mIntent);
                }
            }).start();
        }
    };


}
