/*
 * Sets up process-wide services at app start and holds the session values that activities read and
 * write through getters and setters. In the app's main process, onCreate picks and opens the
 * serial port and asks the device for its SN with a short burst of retries. It then optionally
 * opens a second serial port for a screen, swaps the MONOSPACE font and starts location updates.
 * The serial callbacks and the upload after each location result run through one Handler on the
 * main thread, which stores the SN and hardware version in preferences and posts the latest
 * address to the server. getSerialNum and getVersionNum fall back to the stored values when
 * nothing has been received.
 */
package com.jalvovel.quickcheckcicada.handset;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import com.baidu.location.BDLocation;
import com.baidu.location.Poi;
import com.baidu.location.BDAbstractLocationListener;
import com.taobao.sophix.SophixManager;
import com.tencent.bugly.crashreport.CrashReport;
import com.jalvovel.quickcheckcicada.handset.config.AppConfig;
import com.jalvovel.quickcheckcicada.handset.entity.AddressInformation;
import com.jalvovel.quickcheckcicada.handset.utils.DeviceInfoPrefs;
import com.jalvovel.quickcheckcicada.handset.utils.HandsetSerialPort;
import com.jalvovel.quickcheckcicada.handset.utils.HexUtils;
import com.jalvovel.quickcheckcicada.handset.utils.HttpManager;
import com.jalvovel.quickcheckcicada.handset.utils.LocationService;
import com.jalvovel.quickcheckcicada.handset.utils.LogUtils;
import com.jalvovel.quickcheckcicada.handset.utils.LekangSerialPort;
import com.jalvovel.quickcheckcicada.handset.utils.SerialPortScreen;
import com.jalvovel.quickcheckcicada.handset.utils.SerialPortUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.jessyan.autosize.AutoSizeConfig;

import org.json.JSONObject;

public class HandsetApplication extends Application implements SerialPortUtils.SerialInfoListener {
    private static final String TAG = "HandsetApplication";

    private static final String PACKAGE_NAME="com.zikang.quickcheckcicada";
    private String mUserId;
    private String mExamId;
    String mSerialNum; // string of SN
    /**
     * Filled field by field by mListener and read by mRunnable for the upload;
     * getAddressInformation hands out this same object, so callers see later updates.
     */
    AddressInformation mAddressInformation = new AddressInformation();
    /**
     * Set true when a received SN is accepted; this stops the retry loop in mGetSNRunnalbe.
     */
    volatile boolean isSNGot = false;
    /**
     * Counts the retries sent by mGetSNRunnalbe, capped at 20; it is never reset, so the burst
     * happens once per process.
     */
    private int getSNRetryCount;
    /**
     * Query command built once in onCreate; getSerialNumFromSerialPort needs it to be non-null.
     */
    byte[] mGetSerialNumCmd;

    /**
     * 百度定位服务
     */
    public LocationService locationService;
    public Vibrator mVibrator;
    volatile Boolean mCopyReport = true;

    SerialPortUtils mSerialPortUtils;
    SerialPortScreen mSerialPortScreenUtils;
    /**
     * 硬件版本
     */
    String mVersionNum;

    Boolean mIdDeviceConnected = false;
    String mAddressMessage;
    String mTimeStamp;
    String mTmpSerialNum;

    /**
     * Finds this process's name by matching its pid among the running processes; it returns null
     * if the list is unavailable or holds no named entry for the pid, which onCreate treats like
     * the main process.
     */
    private String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo proInfo : runningApps) {
            if (proInfo.pid == android.os.Process.myPid()) {
                if (proInfo.processName != null) {
                    return proInfo.processName;
                }
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Setup runs in the process named after the package, or where the process name can't be
        // read. Other processes keep every field here null.
        String processName = getProcessName(this);
        if (processName == null || processName.equals(PACKAGE_NAME)) {
            // 日志初始化
            LogUtils.init();
            LogUtils.logDebug(TAG, "HandsetApplication init");

            WindowManager window = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            window.getDefaultDisplay().getMetrics(displayMetrics);
            // Height decides the flag: a 1080x1920 display gives 1920 ≥ 1800, so isTallScreen is
            // true, while a 720x1280 display gives false.
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            if (screenHeight >= 1800) {
                AppConfig.isTallScreen = true;
            } else {
                AppConfig.isTallScreen = false;
            }

            // Above API level 23 the screen serial port is always off; at 23 or below the value
            // already in AppConfig stands. This must run before the check that opens that port.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
                AppConfig.useSerialPortScreen = false;
            }
            // 以高度为基准适配
            AutoSizeConfig.getInstance().setBaseOnWidth(false);

            // machineType is read once here to choose the serial port class; the object lives for
            // the whole process and activities get it through getSerialPortUtils.
            if (AppConfig.machineType == AppConfig.MachineType.HANDSET) {
                mSerialPortUtils = new HandsetSerialPort(); // 话机串口
            } else {
                mSerialPortUtils = new LekangSerialPort(); // 其他机型串口
            }

            // 串口相关
            mSerialPortUtils.openPort();
            // The info listener is registered before the SN query goes out so the reply reaches
            // onSerialNumReceive, and the command is stored before getSerialNumFromHardware reads
            // it.
            mSerialPortUtils.setInfoListener(this);
            mGetSerialNumCmd = mSerialPortUtils.getQueryCommand110();
            getSerialNumFromHardware();

            if (AppConfig.useSerialPortScreen) {
                mSerialPortScreenUtils = new SerialPortScreen();
                mSerialPortScreenUtils.openPort();
            }

            // Loaded from the app's assets; createFromAsset throws if the file is missing, which
            // would stop onCreate here.
            Typeface mTypeface = Typeface.createFromAsset(getAssets(), "fonts/SourceHanSansCN-Regular.otf");
            //通过反射，替换MONOSPACE字体
            try {
                // MONOSPACE is a static field, so setting it with a null target replaces the
                // monospace typeface for every later lookup in this process; if the field can't be
                // found or set, the stack trace is printed and the default font stays.
                Field f = Typeface.class.getDeclaredField("MONOSPACE");
                f.setAccessible(true);
                f.set(null, mTypeface);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                e.printStackTrace();
            }

            // 地址相关
            /***
             * 初始化定位sdk，建议在Application中创建
             */
            locationService = new LocationService(getApplicationContext());
            mVibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            com.baidu.mapapi.SDKInitializer.initialize(getApplicationContext());
            // The listener is registered before start so the first location result reaches
            // mListener.
            locationService.registerListener(mListener);
            locationService.start();

            // Bugly崩溃上报
            CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

            // 阿里云热更新。
            SophixManager.getInstance().queryAndLoadNewPatch();

            // Downloads go to a xiaoqi folder inside the app's external Downloads directory; the
            // path is kept in AppConfig for other code.
            AppConfig.downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/xiaoqi";
            LogUtils.logDebug(TAG, AppConfig.downloadDir);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        mSerialPortUtils.closePort();
        // Same flag that decided in onCreate whether the screen port was created.
        if (AppConfig.useSerialPortScreen) {
            mSerialPortScreenUtils.closePort();
        }
    }

    public String getVerName() {
        // Returns an empty string when the package can't be found; getVersionCode returns 0 in
        // that case.
        String verName = "";
        try {
            verName = this.getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    public int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = this.getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public AddressInformation getAddressInformation() {
        return mAddressInformation;
    }

    public String getExamId() {
        return mExamId;
    }

    /**
     * 返回话机的SN，为空时从本地缓存中读取。
     */
    public String getSerialNum() {
        // The stored SN is read while no SN is set. An empty result is stored back and read again
        // on the next call.
        if (mSerialNum == null || mSerialNum.isEmpty()) {
            mSerialNum = DeviceInfoPrefs.getDeviceSn(getApplicationContext());
        }
        return mSerialNum;
    }

    /**
     * 向话机发送指令获取SN。
     */
    public void getSerialNumFromHardware() {
        // One query goes out at once, then mGetSNRunnalbe keeps sending every 20 ms until an SN is
        // accepted or 20 retries are used.
        getSerialNumFromSerialPort();
        mHandler.postDelayed(mGetSNRunnalbe, 20);
    }

    public SerialPortScreen getSerialPortScreenUtils() {
        return mSerialPortScreenUtils;
    }

    public SerialPortUtils getSerialPortUtils() {
        return mSerialPortUtils;
    }

    public String getTimeStamp() {
        return mTimeStamp;
    }

    public String getTmpSerialNum() {
        return mTmpSerialNum;
    }

    public String getCurrentUserId() {
        return mUserId;
    }

    /**
     * 返回话机的硬件版本。
     */
    public String getVersionNum() {
        // Same fallback as getSerialNum: it reads the stored hardware version while the field is
        // null or empty, and the stored value comes from onVersionNumberReceive.
        if (mVersionNum == null || mVersionNum.isEmpty()) {
            mVersionNum = DeviceInfoPrefs.getDeviceVn(getApplicationContext());
        }
        return mVersionNum;
    }

    /**
     * 从串口获取话机的SN。
     */
    private void getSerialNumFromSerialPort() {
        // Logs the command as hex before sending; mGetSerialNumCmd is set in onCreate, so this
        // must not run before that.
        LogUtils.logDebug(TAG, HexUtils.bytesToHex(mGetSerialNumCmd, mGetSerialNumCmd.length));
        mSerialPortUtils.sendData(mGetSerialNumCmd);
    }

    /**
     * Created with the no-argument constructor while the Application object is built, so it posts
     * to the main thread's looper; every runnable this class posts runs there.
     */
    Handler mHandler = new Handler();

    /**
     * 向服务器上传地址信息。
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Uploads only when both coordinates are set; mListener fills missing ones with "0"
            // before posting this, so a run from there always sends, with 0,0 when no fix has
            // arrived.
            if (mAddressInformation.getLongitude() != null &&
                    mAddressInformation.getLatitude() != null) {
                HttpManager httpManager = HttpManager.getInstance();
                String url = HttpManager.getSendMachineLocationUrl();
                Map<String, String> params = new HashMap<>();
                // getSerialNum falls back to the stored SN when none has been received yet.
                params.put("machineSerialNo", getSerialNum());
                params.put("longitude", mAddressInformation.getLongitude());
                params.put("latitude", mAddressInformation.getLatitude());
                params.put("position", mAddressInformation.getPosition());
                params.put("country", mAddressInformation.getCountry());
                params.put("province", mAddressInformation.getProvince());
                params.put("city", mAddressInformation.getCity());
                params.put("district", mAddressInformation.getDistrict());
                params.put("street", mAddressInformation.getStreet());
                params.put("softwareVersionCode", "" + getVersionCode());
                params.put("softwareVersionName", getVerName());
                // Raw field, not getVersionNum, so it holds only a version received in this
                // process or one loaded earlier by getVersionNum.
                params.put("hardwareVersion", mVersionNum);

                // The map is turned into JSON text and passed under the name machineInfoDto; the
                // outcome is only logged, so a failed upload is not retried here.
                httpManager.postContent(url, "machineInfoDto", new JSONObject(params).toString(), new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        LogUtils.logDebug(TAG, e.toString());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        LogUtils.logDebug(TAG, "Post address information to server, http get response: " + response.body().string());
                    }
                });
            }
        }
    };

    /**
     * 从串口获取SN的Runnable。
     */
    Runnable mGetSNRunnalbe = new Runnable() {
        @Override
        public void run() {
            // Trace: the first send happens in getSerialNumFromHardware, and the runs with counts
            // 0 to 19 each send and repost. Up to 21 queries go out, the last about 400 ms after
            // the first, and the run at count 20 does nothing and ends the loop.
            if (!isSNGot && getSNRetryCount < 20) {
                getSerialNumFromSerialPort();
                mHandler.postDelayed(mGetSNRunnalbe, 20);
                getSNRetryCount++;
            }
        }
    };

    /**
     * 定位结果监听，保存地址信息。
     */
    private BDAbstractLocationListener mListener = new BDAbstractLocationListener() {

        @Override
        public void onReceiveLocation(BDLocation location) {
            LogUtils.logDebug(TAG, "BDAbstractLocationListener is listening.");
            // A null location or a server error skips the copy; every other result type, including
            // network or criteria failures, still overwrites the stored address fields with
            // whatever the SDK returns.
            if (location != null && location.getLocType() != BDLocation.TypeServerError) {
                StringBuffer sb = new StringBuffer(256);
                sb.append("time : ");
                sb.append(location.getTime());
                sb.append("\nlocType : ");// 定位类型
                sb.append(location.getLocType());
                sb.append("\nlocType description : ");// *****对应的定位类型说明*****
                sb.append(location.getLocTypeDescription());
                sb.append("\nlatitude : ");// 纬度
                sb.append(location.getLatitude());
                // Coordinates are stored as decimal text from String.valueOf(double); for example
                // 39.9 becomes "39.9".
                mAddressInformation.mLatitude = String.valueOf(location.getLatitude());
                sb.append("\nlontitude : ");// 经度
                sb.append(location.getLongitude());
                mAddressInformation.mLongitude = String.valueOf(location.getLongitude());
                sb.append("\nradius : ");// 半径
                sb.append(location.getRadius());
                sb.append("\nCountryCode : ");// 国家码
                sb.append(location.getCountryCode());
                sb.append("\nCountry : ");// 国家名称
                sb.append(location.getCountry());
                mAddressInformation.mCountry = location.getCountry();
                sb.append("\nProvince : ");// 省份名称
                sb.append(location.getProvince());
                mAddressInformation.mProvince = location.getProvince();
                sb.append("\ncitycode : ");// 城市编码
                sb.append(location.getCityCode());
                sb.append("\ncity : ");// 城市
                mAddressInformation.mCity = location.getCity();
                sb.append(location.getCity());
                sb.append("\nDistrict : ");// 区
                sb.append(location.getDistrict());
                mAddressInformation.mDistrict = location.getDistrict();
                sb.append("\nStreet : ");// 街道
                sb.append(location.getStreet());
                mAddressInformation.mStreet = location.getStreet();
                sb.append("\naddr : ");// 地址信息
                sb.append(location.getAddrStr());
                mAddressInformation.mPosition = location.getAddrStr();
                sb.append("\nUserIndoorState: ");// *****返回用户室内外判断结果*****
                sb.append(location.getUserIndoorState());
                sb.append("\nDirection(not all devices have value): ");
                sb.append(location.getDirection());// 方向
                sb.append("\nlocationdescribe: ");
                sb.append(location.getLocationDescribe());// 位置语义化信息
                sb.append("\nPoi: ");// POI信息
                // POI names are only logged, joined with semicolons.
                if (location.getPoiList() != null && !location.getPoiList().isEmpty()) {
                    for (int i = 0; i < location.getPoiList().size(); i++) {
                        Poi poi = location.getPoiList().get(i);
                        sb.append(poi.getName() + ";");
                    }
                }
                // The type-specific branches only add lines to the debug text; they don't change
                // the stored address.
                if (location.getLocType() == BDLocation.TypeGpsLocation) {// GPS定位结果
                    sb.append("\nspeed : ");// 速度 单位：公里每小时
                    sb.append(location.getSpeed());
                    sb.append("\nsatellite : ");// 卫星数目
                    sb.append(location.getSatelliteNumber());
                    sb.append("\nheight : ");// 海拔高度 单位：米
                    sb.append(location.getAltitude());
                    sb.append("\ngps status : ");// *****gps质量判断*****
                    sb.append(location.getGpsAccuracyStatus());
                    sb.append("\ndescribe : ");
                    sb.append("gps定位成功");
                } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {// 网络定位结果
                    if (location.hasAltitude()) {// *****如果有海拔高度*****
                        sb.append("\nheight : ");
                        sb.append(location.getAltitude());// 单位：米
                    }
                    sb.append("\noperationers : ");// 运营商信息
                    sb.append(location.getOperators());
                    sb.append("\ndescribe : ");
                    sb.append("网络定位成功");
                } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {// 离线定位结果
                    sb.append("\ndescribe : ");
                    sb.append("离线定位成功，离线定位结果也是有效的");
                } else if (location.getLocType() == BDLocation.TypeServerError) {
                    sb.append("\ndescribe : ");
                    sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
                } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                    sb.append("\ndescribe : ");
                    sb.append("网络不同导致定位失败，请检查网络是否通畅");
                } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                    sb.append("\ndescribe : ");
                    sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
                }

                LogUtils.logDebug(TAG, sb.toString());
            }
            // If either coordinate is still missing, both become "0", as when the first callback
            // is null or a server error; coordinates from an earlier fix are kept instead.
            if (mAddressInformation.mLongitude == null || mAddressInformation.mLatitude == null) {
                mAddressInformation.mLongitude = String.valueOf(0);
                mAddressInformation.mLatitude = String.valueOf(0);
            }
            // Every callback queues an upload, so each location update is sent to the server with
            // the current fields.
            mHandler.post(mRunnable);
        }
    };

    public void setExamId(String examId) {
        this.mExamId = examId;
    }

    public void setSerialNum(String serialNum) {
        // A value set here is returned by getSerialNum as it is; the stored SN is read only while
        // the field is null or empty.
        this.mSerialNum = serialNum;
    }

    public void setTimeStamp(String timeStamp) {
        // Read back by GuideActivity through getTimeStamp and sent as times in the cancel request.
        this.mTimeStamp = timeStamp;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    @Override
    public void onSerialNumReceive(final String serialNum) {
        // Posted to mHandler so the field, the flag and the preferences change on the main thread,
        // in order with the retry runnable.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // An SN already configured in preferences wins: the received one is then ignored,
                // isSNGot stays false, and the retry loop runs to its 20-send limit.
                if (!DeviceInfoPrefs.isSnConfigured(getApplicationContext()))
                {
                    mSerialNum = serialNum;
                    isSNGot = true;
                    // isSNGot is set even for a null value, which stops the retries, but only a
                    // non-null SN is saved with link type 1 and handed to LogUtils.
                    if (mSerialNum != null) {
                        DeviceInfoPrefs.setDeviceSn(getApplicationContext(), mSerialNum);
                        DeviceInfoPrefs.setLinkType(getApplicationContext(), 1);
                        LogUtils.setSerialNumber(mSerialNum);
                    }
                }

                LogUtils.logDebug(TAG, "onSerialNumReceive,mTmpSerialNum = " + mTmpSerialNum);
            }
        });
    }

    @Override
    public void onVersionNumberReceive(final String versionNumber) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mVersionNum = versionNumber;
                // Log the received versionNumber message for Debug
                // purpose
                LogUtils.logDebug(TAG, "Hardware version = " + mVersionNum);
                // Every received version is stored, replacing the earlier one, so getVersionNum
                // can return it after a restart.
                DeviceInfoPrefs.setDeviceVn(getApplicationContext(), mVersionNum);
                // V1.001 switches AppConfig.machineType to WSD for code that reads it afterwards;
                // the serial port object chosen in onCreate is not replaced.
                if (mVersionNum.equals("V1.001")) {
                    AppConfig.machineType = AppConfig.MachineType.WSD;
                }
            }
        });
    }
}
