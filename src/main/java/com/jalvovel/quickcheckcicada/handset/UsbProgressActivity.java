/*
 * Runs one measurement on a handset: it finds a USB HID device whose vendor and product IDs come
 * from resources, opens it (asking for permission by broadcast if needed), sends one request byte
 * and reads 64-byte packets on a background AsyncTask. Contact-error packets (command 0x82) are
 * sorted per body side and summed up by checkError, data packets from 0x92 through a 0x00 command
 * are collected into baos, and UploadData posts those bytes to a server. The mCopyReport flag from
 * the application picks the flow: in copy mode the read task drives the progress bar and uploads
 * at once; otherwise a one-second Handler timer drives the progress, uploads from 22 s, polls
 * checkResult and opens FinishedActivity at 50 s. Any error goes through showErrorMessage, which
 * stops the timer and goes back to the guide screen 15 s later.
 */
package com.jalvovel.quickcheckcicada.handset;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import com.jalvovel.quickcheckcicada.handset.utils.HexUtils;
import com.jalvovel.quickcheckcicada.handset.utils.LogUtils;
import com.jalvovel.quickcheckcicada.handset.utils.NetworkUtils;
import com.jalvovel.quickcheckcicada.handset.utils.HttpManager;
import com.jalvovel.quickcheckcicada.handset.utils.ByteUtils;
import com.zikang.quickcheckcicada.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its state is shared by the main thread, the read AsyncTask, the writer thread and OkHttp
 * callback threads; the flags the timer reads from those threads (dataReady, resultPass,
 * mCheckPass) are volatile.
 */
public class UsbProgressActivity extends Activity {

    private UsbDevice myUsbDevice;
    private UsbInterface myInterface;
    /**
     * Filled by assignEndpoint from the claimed interface; transfers use only the interrupt pair,
     * IN in ReadDataTask and OUT in sendMessageToPoint.
     */
    private UsbEndpoint epControl;
    private UsbEndpoint epBulkOut;        //  write
    private UsbEndpoint epBulkIn;        //   read
    private UsbEndpoint epIntEndpointOut;        //  write
    private UsbEndpoint epIntEndpointIn;        //   read
    private UsbManager myUsbManager;
    private UsbDeviceConnection myDeviceConnection;

    private static final String TAG = "UsbProgressActivity";
    /**
     * Both take the first element of the vendor_id and product_id integer arrays in initData and
     * stay 0 until then.
     */
    private int VendorID = 0;       // vid pid 读取本地xml数据
    private int ProductID = 0;

    ProgressBar mProgressBar;
    TextView mTextView_Process;
    LinearLayout mErrorLayout;
    TextView mTextView_Error;
    HandsetApplication application;

    /**
     * The 1-based position of the next 0x82 packet: count - 1 indexes detecterrors, and it
     * advances on every 0x82 packet, whether it reports an error or not.
     */
    private int count = 1;
    private String[] detecterrors;

    /**
     * Counts successful reads; ReadDataTask maps it onto 0 to 100 against countMax.
     */
    private int progessNum = 0;
    private boolean haserror; //是否有检测问题
    /**
     * Each list gets one detect_errors entry per failing 0x82 packet, chosen by the entry's
     * two-character prefix; checkError compares their sizes against fixed totals.
     */
    private List<String> leftHead = new ArrayList<>();
    private List<String> leftHand = new ArrayList<>();
    private List<String> leftFoot = new ArrayList<>();

    private List<String> rightHead = new ArrayList<>();
    private List<String> rightHand = new ArrayList<>();
    private List<String> rightFoot = new ArrayList<>();

    /**
     * Holds the data stream from the first 0x92 packet through the closing 0x00 packet, 62 bytes
     * per packet once the first two are dropped; ReadDataTask writes it and UploadData reads it,
     * and initData replaces it with a fresh stream.
     */
    private ByteArrayOutputStream baos = new ByteArrayOutputStream();
    /**
     * Set only together with Isfinshread, when the closing 0x00 packet arrives.
     */
    private boolean readend;
    /** Set by ReadDataTask in normal mode once the stream is complete; the timer uploads it. */
    volatile boolean dataReady = false;

    /**
     * Holds either a body-part label set by checkError or checkResult, which is shown with a
     * suffix, or a full message; showErrorMessage compares against it to pick the serial-screen
     * text.
     */
    private String errmsg; //检测信息，有任何检测问题都会有提示
    /**
     * Set on the checkResult callback thread when the server answers data 1; the timer then jumps
     * to 100%.
     */
    volatile boolean resultPass = false;
    /**
     * Cleared by showErrorMessage and by the read task on errors; once false, the timer stops
     * reposting itself and the progress freezes.
     */
    volatile boolean mCheckPass = true;
    /**
     * Replaced in onCreate by the application's value: true is the copy flow driven by the read
     * task, false is the timed flow.
     */
    boolean mCopyReport = true;
    /**
     * Timer schedule in milliseconds: the run ends at 50 s, the upload may start at 22 s, polling
     * begins after 35 s, and each tick adds 1 s.
     */
    private long maxTimeMillis = 50000L;
    private long checkResultTime = 35000L;
    private long upLoadDataTime = 22000L;
    private long elapsedMillis = 0;
    private long timeStep = 1 * 1000;
    /**
     * Read once in onCreate and sent with the upload; checkResult builds its examId again from the
     * application, timestamp followed by serial number.
     */
    private String mSn;
    private String mTimeStamp;

    /**
     * Created as a field initializer on the main thread, so its runnables run on the main looper
     * even when posted from the read task or callback threads.
     */
    private Handler mHandler = new Handler();
    /**
     * One tick of the timed flow; it reposts itself every timeStep until the run ends or
     * mCheckPass turns false.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Once resultPass is set, the tick jumps straight to 50000, so the bar shows 100% and
            // the end branch below opens FinishedActivity on that same tick.
            if (resultPass == false) {
                // 没有收到成功信息前，进度自增
                elapsedMillis += timeStep;
            } else {
                // 收到成功信息后，直接显示100%即可
                elapsedMillis = maxTimeMillis;
            }
            // 22000 ms shows 22000 * 100 /
            // 50000 = 44%.
            mProgressBar.setProgress((int) (elapsedMillis * 100.0 / maxTimeMillis));
            // Each tick adds 2%, since 1000 * 100 / 50000 = 2; the same percentage goes to the
            // serial-port screen.
            mTextView_Process.setText((int) (elapsedMillis * 100 / maxTimeMillis) + "%");
            ((HandsetApplication) getApplication()).getSerialPortScreenUtils().sendDisplayCommand(5, 1, (int) (elapsedMillis * 100 / maxTimeMillis));

            // From 22 s on, the first tick after ReadDataTask has the whole stream uploads it once.
            if (elapsedMillis >= upLoadDataTime && dataReady) {
                // 22 s的时候，开始上传数据
                dataReady = false;
                // dataReady was cleared first, so later ticks cannot start a second upload.
                UploadData();
            }
            // Polling starts at 36 s and runs on even seconds only (36000, 38000, ...), since the
            // test is strictly greater than 35000 and needs (elapsedMillis / 1000) % 2 == 0.
            if (elapsedMillis > checkResultTime && resultPass == false && (elapsedMillis / 1000) % 2 == 0) {
                // 每隔两秒，查询是否返回成功
                if (mCopyReport == false) {
                    checkResult();
                } else {
                    resultPass = true;
                }
            }

            // At 50 s FinishedActivity opens and nothing is reposted; when mCheckPass is false the
            // timer just stops, and returnToGuideRunnable leaves the screen.
            if (elapsedMillis >= maxTimeMillis) {
                // 50s结束
                startActivity(new Intent(UsbProgressActivity.this, FinishedActivity.class));
            } else if (elapsedMillis < maxTimeMillis && mCheckPass == true) {
                // 未结束且检测未出错时继续计时
                mHandler.postDelayed(runnable, timeStep);
            }
        }
    };

    /**
     * Posted 15 s after an error by showErrorMessage; with CLEAR_TOP, if the guide activity is
     * already in the task, the activities above it are closed.
     */
    private Runnable returnToGuideRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtils.logDebug(TAG, "Start Guide Activity.");
            startActivity(new Intent(UsbProgressActivity.this, LekangGuideActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    };

    /**
     * True only after getUsbPromission has registered mUsbReceiver, so onDestroy unregisters only
     * what was registered.
     */
    private boolean isRegister = false;
    /**
     * Kept so onDestroy can cancel it; cancel(true) also interrupts the worker thread, and the
     * read loop checks isCancelled between reads.
     */
    private AsyncTask<Void, Integer, Boolean> mReadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.logInfo(TAG, "onCreate");
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Hides the navigation bar in sticky immersive mode, so it shows only briefly after a
        // swipe.
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().setAttributes(params);
        setContentView(R.layout.activity_usb_progress);

        application = (HandsetApplication) getApplication();
        mCopyReport = application.mCopyReport;
        LogUtils.logDebug(TAG, "mCopyReport : " + mCopyReport);

        if (mCopyReport == false) {
            // Posting instead of calling delays the first tick until onCreate returns, and by then
            // initView has set the views the tick writes to.
            mHandler.post(runnable);
        }

        mSn = ((HandsetApplication) getApplication()).getSerialNum();
        mTimeStamp = ((HandsetApplication) getApplication()).getTimeStamp();
        // Resets the upload retry budget for this run.
        mUploadDataRetryCount = 0;

        initView();
        initData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.logInfo(TAG, "onPause()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes both the timer and any pending return to the guide, so neither runs after the
        // activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        if (isRegister) {
            unregisterReceiver(mUsbReceiver);
        }
        if (null != mReadTask) {
            mReadTask.cancel(true);
        }
        if (null != myDeviceConnection) {
            // myDeviceConnection is set only after claimInterface succeeds, so releasing the
            // interface before closing matches that claim.
            myDeviceConnection.releaseInterface(myInterface);
            myDeviceConnection.close();
        }
    }

    private void initView() {
        mProgressBar = findViewById(R.id.progressBar2);
        mTextView_Process = findViewById(R.id.textView_progress);
        mErrorLayout = findViewById(R.id.progress_error_layout);
        mTextView_Error = findViewById(R.id.textView_error);
    }

    private void initData() {
        detecterrors = getResources().getStringArray(R.array.detect_errors);
        baos = new ByteArrayOutputStream();
        VendorID = getResources().getIntArray(R.array.vendor_id)[0];
        ProductID = getResources().getIntArray(R.array.product_id)[0];
        myUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        //枚举设备
        enumerateDevice();
        // With no matching device nothing opens and the toast below appears; with a device but no
        // permission, setup goes on in mUsbReceiver.
        if (null != myUsbDevice) {
            //判断US设备是否打开
            if (!myUsbManager.hasPermission(myUsbDevice)) {
                getUsbPromission(myUsbDevice);
            } else {
                findInterface();    //获取USB设备端口
                assignEndpoint(myInterface);   //给端点分配UsbEndpoint
                openDevice();  //打开设备，建立与端口的连接
            }
        }

        // Reading and the request write start here if a connection already exists; after a
        // permission request, mUsbReceiver starts them once it is granted.
        if (null != myDeviceConnection) {
            mReadTask = new ReadDataTask().execute();
            // The writer thread sends the request byte while the read task is already polling.
            new Thread(writeRunnable).start();
        } else {
            Toast.makeText(getApplicationContext(), "检测设备连接异常，请重启检测软件", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 枚举设备
     */
    private void enumerateDevice() {
        if (null == myUsbManager) {
            return;
        }

        HashMap<String, UsbDevice> deviceList = myUsbManager.getDeviceList();

        if (!deviceList.isEmpty()) {
            // If several attached devices match, the last one seen in the map's iteration is kept.
            for (UsbDevice device : deviceList.values()) {
                if ((device.getVendorId() == VendorID) && (device.getProductId() == ProductID)) {
                    myUsbDevice = device;
                }
            }
        }
    }

    /**
     * 接口USB接口
     */
    private void findInterface() {
        if (null != myUsbDevice) {
            // Takes the first HID interface whose subclass and protocol are both 0; if none
            // matches, myInterface stays null and assignEndpoint and openDevice do nothing.
            for (int i = 0; i < myUsbDevice.getInterfaceCount(); i++) {
                UsbInterface usbInterface = myUsbDevice.getInterface(i);
                if ((usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID)
                        && (usbInterface.getInterfaceSubclass() == 0)
                        && (usbInterface.getInterfaceProtocol() == 0)) // HID
                {
                    myInterface = usbInterface;
                    break;
                }
            }
        }
    }

    /**
     * 取得端点
     */
    private UsbEndpoint assignEndpoint(UsbInterface mInterface) {
        // Checks the field rather than the parameter; both callers pass myInterface, so the two
        // are the same.
        if (myInterface == null) {
            return null;
        }
        // A later endpoint of the same type and direction overwrites an earlier one.
        for (int i = 0; i < mInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = mInterface.getEndpoint(i);
            // look for bulk endpoint  //批量端点
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT)    //方向
                {
                    epBulkOut = ep;
                } else {
                    epBulkIn = ep;
                }
            }
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_CONTROL)      //控制端点
            {
                epControl = ep;
            }
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)       //中断端点
            {
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    epIntEndpointOut = ep;
                }
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    epIntEndpointIn = ep;
                }
            }
        }


        // Throws only when the interface yields none of the five kinds.
        if (epBulkOut == null && epBulkIn == null && epControl == null && epIntEndpointOut == null && epIntEndpointIn == null) {
            throw new IllegalArgumentException("not endpoint is founded!");
        }

        return epIntEndpointIn;   //只监听输入
    }

    /**
     * 获取USB权限偿
     */
    private void getUsbPromission(UsbDevice usbDevice) {
        if (usbDevice != null) {
            // The broadcast carries the custom action that the filter below matches, so the answer
            // arrives in mUsbReceiver; the receiver is registered before the request is sent, so a
            // reply cannot come while nothing listens.
            PendingIntent permissionintent = PendingIntent.getBroadcast(UsbProgressActivity.this, 0,
                    new Intent("com.jalvovel.USB_PERMISSION"), 0);
            IntentFilter filter = new IntentFilter("com.jalvovel.USB_PERMISSION");
            registerReceiver(mUsbReceiver, filter);
            isRegister = true;
            myUsbManager.requestPermission(usbDevice, permissionintent);
        }
    }

    /**
     * BroadcastReceiver 获取USB设备使用权限偿
     */
    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalvovel.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    // A grant repeats the setup from initData and starts the same read task and
                    // writer; a refusal closes the activity.
                    if (permission) {
                        if (null != myUsbDevice) {
                            findInterface();    //获取USB设备端口
                            assignEndpoint(myInterface);   //给端点分配UsbEndpoint
                            openDevice();  //打开设备，建立与端口的连接
                            if (null != myDeviceConnection) {
                                mReadTask = new ReadDataTask().execute();
                                new Thread(writeRunnable).start();
                            }
                        }
                    } else {
                        finish();
                    }
                }
            }
        }
    };

    /**
     * 打开设备，建立所连接
     */
    private void openDevice() {
        if (null != myInterface) {
            // If the device cannot be opened, myDeviceConnection stays null and no read task
            // starts.
            UsbDeviceConnection connection = myUsbManager.openDevice(myUsbDevice);
            if (connection == null) {
                return;
            }
            // With force true Android may detach a kernel driver bound to the interface; when the
            // claim still fails, the connection is closed and not kept.
            if (connection.claimInterface(myInterface, true)) {
                myDeviceConnection = connection; //与设备端口建立了连接

            } else {
                connection.close();
            }
        }
    }

    private Runnable writeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // One request byte 0x12 goes out once, one second after the read task was started,
                // so the reader is already polling.
                byte[] sendbyte = {(byte) 0x12};
                Thread.sleep(1000);
                sendMessageToPoint(sendbyte);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * 读取USB数据，并更新进度
     */
    private class ReadDataTask extends AsyncTask<Void, Integer, Boolean> {

        private byte[] buffer;
        private boolean readDataBegin = false; //记录是否已开始第一次收集到数据
        private boolean Isfinshread = false; //是否读完
        /**
         * The progress scale: after 11 reads progress is 11 * 100 / 22 = 50%, and from the 22nd
         * read on it stays at 100.
         */
        private int countMax = 22;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each read fills at most 64 bytes; the buffer is cleared before every read, so a
            // short packet leaves zeros behind.
            buffer = new byte[64];
            readDataBegin = false;
            Isfinshread = false;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Each pass either finishes the run once Isfinshread is set, stops on cancellation, or
            // reads one packet and sorts it by its command token.
            while (true) {
                if (Isfinshread) {   //是否读完
                    try {
                        // Contact errors from 0x82 packets do not stop reading; they are reported
                        // only after the data stream ends. Where checkError clears haserror, the
                        // data goes on as a stream without errors.
                        if (haserror) {
                            checkError();  //检查是否有错误
                        }
                        if (haserror) {
                            mCheckPass = false;
                        } else {
                            if (readend) {    //是否读取数据
                                LogUtils.logDebug(TAG, "Collect data sucess.");

                                byte[] data = baos.toByteArray();
                                // Fewer than 300 bytes counts as a failed read: at 62 bytes per
                                // packet, four packets give 248 and fail, five give 310 and pass.
                                if (data.length < 300) {
                                    errmsg = "数据获取错误";
                                    mCheckPass = false;
                                    showErrorMessage(errmsg);
                                    return false;
                                }

                                LogUtils.logDebug(TAG, HexUtils.bytesToHex(data, data.length));
                                // In copy mode the upload runs right here on the background
                                // thread; otherwise the flag hands it to the timer, which waits
                                // until 22 s.
                                if (mCopyReport) {
                                    UploadData();   //读取到数据后立即上传数据
                                } else {
                                    dataReady = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // The exception's message goes to errmsg and break leaves the loop, which
                        // also ends with false.
                        errmsg = e.getMessage();    //数据传输错误
                        break;
                    }
                    // The finish branch returns false after one pass, whatever the outcome.
                    return false;
                }
                if (isCancelled()) {
                    return null;
                }

                //没有读完就继续读
                ByteUtils.clearBytes(buffer);
                // A negative status means the 1000 ms read timed out or failed; the loop retries
                // without counting progress.
                int status = myDeviceConnection.bulkTransfer(epIntEndpointIn, buffer, buffer.length, 1000);

                if (status < 0) {
                    continue;
                }

                // Progress counts before parsing, so packets that are later skipped still move the
                // bar.
                progessNum++;      //现实进度条的进度
                int progress = progessNum * 100 / countMax;
                if (progress > 100) {
                    progress = 100;
                }
                /*  Call onProgressUpdate */
                publishProgress(progress);

                // ByteUtils sets the token format; the code below expects comma-separated tokens
                // such as 0x82, compared without regard to case.
                String dataStr = ByteUtils.toHexString(buffer);    //转换成16进制

                if (TextUtils.isEmpty(dataStr)) {
                    continue;
                }

                LogUtils.logDebug(TAG, "USB----> " + dataStr + " <----");
                String[] dataAry = dataStr.split(",");     //按规定的数据格式拆分
                // Fewer than four tokens ends the loop with haserror set, and the task returns
                // false without reaching checkError.
                if (dataAry == null || dataAry.length <= 3) {
                    haserror = true;
                    errmsg = "数据格式错误";
                    break;
                }
                String command = dataAry[0];     //命令码
                String codeZone = dataAry[2];    //机构码

                if (command.equalsIgnoreCase("0x82")) {   //检测传来的数据
                    // A zone of 0x00 skips the error check but still advances count, so entries
                    // stay aligned with packet order.
                    if (!codeZone.equalsIgnoreCase("0x00")) {
                        String error = dataAry[3];        //错误码
                        // The number of 0x82 packets must stay within the length of detect_errors,
                        // since count - 1 indexes it.
                        String detecterror = detecterrors[count - 1];
                        // An entry that matches none of the six prefixes still sets haserror but
                        // joins no list, which can leave checkError with its generic label.
                        if (!error.equalsIgnoreCase("0x00")) {
                            //根据错误提示归类到对应部位
                            if (detecterror.startsWith("左额")) {
                                leftHead.add(detecterror);
                            }
                            if (detecterror.startsWith("右额")) {
                                rightHead.add(detecterror);
                            }
                            if (detecterror.startsWith("左手")) {
                                leftHand.add(detecterror);
                            }
                            if (detecterror.startsWith("右手")) {
                                rightHand.add(detecterror);
                            }
                            if (detecterror.startsWith("左脚")) {
                                leftFoot.add(detecterror);
                            }
                            if (detecterror.startsWith("右脚")) {
                                rightFoot.add(detecterror);
                            }
                            haserror = true;
                        }

                    }
                    count++;
                    continue;
                }

                // Only the first 0x92 starts collection; bytes 0 and 1 of each packet are dropped
                // and the other 62 kept.
                if (command.equalsIgnoreCase("0x92") && !readDataBegin) { //数据开始
                    readDataBegin = true;
                    baos.write(buffer, 2, buffer.length - 2);     //数据
                    continue;
                }

                // Once collection has started, every packet whose command is not 0x00 is appended,
                // a later 0x92 included; before that, packets other than 0x82 and 0x92 match no
                // branch and are dropped.
                if (readDataBegin && !command.equalsIgnoreCase("0x00")) { //数据还在写入中
                    baos.write(buffer, 2, buffer.length - 2);
                    continue;
                }

                // The closing 0x00 packet is appended too, and the next pass enters the finish
                // branch.
                if (readDataBegin && command.equalsIgnoreCase("0x00")) {  //数据接受完整

                    Isfinshread = true;
                    readend = true;
                    baos.write(buffer, 2, buffer.length - 2);
                    try {
                        // Closing a ByteArrayOutputStream has no effect, so UploadData can still
                        // read its bytes.
                        baos.close();

                    } catch (Exception ee) {
                        Isfinshread = true;
                        haserror = true;
                        errmsg = "数据获取错误";
                        break;
                    }
                }
            }

            return false;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            int progress = values[0];
            // Only copy mode shows this progress; in the other mode the timer owns the bar, so the
            // two never write it together.
            if (mProgressBar != null && mCopyReport == true) {
                mProgressBar.setProgress(progress);
                mTextView_Process.setText(progress + "%");
                ((HandsetApplication) getApplication()).getSerialPortScreenUtils().sendDisplayCommand(5, 1, progress);
            }
        }
    }

    private boolean sendMessageToPoint(byte sendbytes[]) {
        // Writes to the interrupt OUT endpoint; a timeout of 0 waits without limit, and a negative
        // result is only logged.
        int sendint = myDeviceConnection.bulkTransfer(epIntEndpointOut, sendbytes, sendbytes.length, 0);
        if (sendint < 0) {
            LogUtils.logDebug(TAG, "sendMessageToPoint false");
            return false;
        } else {
            LogUtils.logDebug(TAG, "sendMessageToPoint success");
            return true;
        }
    }

    public void checkError() {
        // The list sizes are compared with full counts (6 for both head sides, 10 for both hands,
        // 6 for both feet, and 3, 5 and 3 for one side), and the first rule that matches names the
        // part. For example leftHead 3, rightHead 3 and four hand entries with no feet give 头部,
        // while leftHead 3, rightHead 0 and leftHand 5 give 左手.
        if (haserror) {
            //头部有问题、手部有问题、 脚部
            if (leftHead.size() + rightHead.size() == 6) {
                if (leftHand.size() + rightHand.size() == 10) {
                    errmsg = "手部";
                } else if (leftFoot.size() + rightFoot.size() == 6) {
                    errmsg = "脚部";
                } else {
                    errmsg = "头部";
                }
            } else if (leftHand.size() + rightHand.size() == 10) {
                errmsg = "手部";
            } else if (leftFoot.size() + rightFoot.size() == 6) {
                if (leftHand.size() == 5) {
                    errmsg = "左手";
                } else if (rightHand.size() == 5) {
                    errmsg = "右手";
                } else {
                    errmsg = "脚部";
                }

            } else if (leftHead.size() == 3 || rightHead.size() == 3) {
                if (leftHand.size() == 5) {
                    errmsg = "左手";
                } else if (rightHand.size() == 5) {
                    errmsg = "右手";
                } else {
                    if (leftFoot.size() == 3) {
                        errmsg = "左脚";
                    } else if (rightFoot.size() == 3) {
                        errmsg = "右脚";
                    } else {
                        // This is the only path that clears haserror: one head side full with no
                        // full hand or foot side. In that case nothing is shown and the data is
                        // uploaded.
                        haserror = false;
                    }
                }
            } else if (leftHand.size() == 5) {
                errmsg = "左手";
            } else if (rightHand.size() == 5) {
                errmsg = "右手";
            } else if (leftFoot.size() == 3) {
                errmsg = "左脚";
            } else if (rightFoot.size() == 3) {
                errmsg = "右脚";
            } else {
                // For example, a single 左手 entry and nothing else ends here with the generic
                // label.
                errmsg = "头、手或者脚";
            }

            // A message appears only while haserror is still set; it carries the suffix that
            // showErrorMessage swaps for the serial screen.
            if (haserror) {
                showErrorMessage(errmsg + "接触不到位");
                LogUtils.logDebug(TAG, errmsg + "   leftHead=" + leftHead.size() + "rightHead=" + rightHead.size() +
                        "leftHand=" + leftHand.size() + "rightHand=" + rightHand.size() + "leftFoot=" + leftFoot.size() + "rightFoot=" + rightFoot.size());
            }

        }
    }

    /**
     * Counted from 0 per run; onFailure retries while it is below 3, so if each retry fails in
     * turn, the fourth failure shows the error.
     */
    private volatile int mUploadDataRetryCount;

    private void UploadData() {
        // Without a network the error shows at once and no retry is made.
        if (NetworkUtils.isNetworkAvailable(getApplicationContext()) == false) {
            // If network is not available, show err and let the user to do the test again
            showErrorMessage(getResources().getString(R.string.network_error1));
            return;
        }
        byte[] data = baos.toByteArray();
        try {
            // ISO-8859-1 maps each byte to one char, so the form field carries the raw bytes one
            // for one and originalData.length() equals the byte count.
            String originalData = new String(data, "iso8859-1");
            LogUtils.logDebug(TAG, "originalData size = " + originalData.length());
            LogUtils.logDebug(TAG, HexUtils.bytesToHex(data, data.length));

            HttpManager httpManager = HttpManager.getInstance();

            String url = HttpManager.getTestReportOriginalUrl();
            Map<String, String> params = new HashMap<String, String>();

            // Timestamp and serial number go as separate fields here; checkResult later joins them
            // as examId.
            params.put("examTimestamp", mTimeStamp);
            params.put("machineSerialNo", mSn);
            params.put("originalData", originalData);

            httpManager.postForm(url, params, new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    LogUtils.logDebug(TAG, "Upload data fail, examId = " + mTimeStamp + mSn + ", " + e.toString());
                    // The retry calls UploadData before the increment and posts the whole stream
                    // again with the same fields.
                    if (mUploadDataRetryCount < 3) {
                        UploadData();
                        mUploadDataRetryCount++;
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showErrorMessage("数据上传失败，请您重新检测");
                                LogUtils.logDebug(TAG, "数据上传失败");
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String rspStr = response.body().string();
                    LogUtils.logDebug(TAG, "Upload data success, examId = " + mTimeStamp + mSn + ", http get response: " + rspStr);
                    // Only copy mode leaves on the upload response; the timed flow leaves when
                    // checkResult reports success or 50 s pass.
                    if (mCopyReport) {
                        UsbProgressActivity.this.startActivity(new Intent(UsbProgressActivity.this, FinishedActivity.class));
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions while building or posting the request are only logged, and the user sees
            // no message.
            LogUtils.logDebug(TAG, e.toString());
        }

    }

    private void showErrorMessage(final String err) {
        // Clearing mCheckPass stops the timer after its current tick, and the guide screen returns
        // 15 s later, whichever thread called this.
        mCheckPass = false;     // 出现错误信息，checkPass为false
        mHandler.postDelayed(returnToGuideRunnable, 15 * 1000);

        runOnUiThread(new Runnable() {     // 在UI线程中修改界面
            @Override
            public void run() {
                mErrorLayout.setVisibility(View.VISIBLE);
                // When err is errmsg plus 接触不到位, the serial screen gets errmsg plus 接触异常 instead;
                // any other text is sent unchanged.
                mTextView_Error.setText(err);
                ((HandsetApplication) getApplication()).getSerialPortScreenUtils().sendGbkText(4, 2, err.equals(errmsg + "接触不到位") ? errmsg + "接触异常" : err);
                ((HandsetApplication) getApplication()).getSerialPortScreenUtils().sendSingleParamCommand(4);
            }
        });
        LogUtils.logDebug(TAG, "mErrorInfor = " + errmsg);

    }

    private void checkResult() {
        // The timer calls this every 2 s from 36 s on while resultPass is false; each call posts
        // the examId, timestamp followed by serial number.
        HttpManager httpManager = HttpManager.getInstance();
        String url = HttpManager.getQueryDataCheckUrl();
        Map<String, String> params = new HashMap<>();
        params.put("examId", ((HandsetApplication) getApplication()).getTimeStamp() + ((HandsetApplication) getApplication()).getSerialNum());
        LogUtils.logDebug(TAG, "examId: " + ((HandsetApplication) getApplication()).getTimeStamp() + ((HandsetApplication) getApplication()).getSerialNum());
        httpManager.postForm(url, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request is only logged; the next even-second tick asks again.
                LogUtils.logDebug(TAG, e.toString());
            }

            @Override
            public void onResponse(Call call, Response res) throws IOException {
                String rspStr = res.body().string();
                LogUtils.logDebug(TAG, "check result get response: " + rspStr);
                try {
                    JSONObject obj = new JSONObject(rspStr);
                    String resultCode = obj.getString("code");
                    // Any code other than 200 ends this poll without a message.
                    if (!resultCode.equals("200")) {
                        LogUtils.logError(TAG, "ResultCode error: " + resultCode);
                        return;
                    }

                    String data = obj.getString("data");
                    // -1 ends the run with a head contact error, 1 lets the timer jump to 100% and
                    // finish, and any other value leaves polling to go on until 50 s.
                    if (data.equals("-1")) {
                        LogUtils.logInfo(TAG, "Check data invalid.");
                        mCheckPass = false;
                        errmsg = "头部";
                        showErrorMessage(errmsg + "接触不到位");
                        return;
                    } else if (data.equals("1")) {
                        resultPass = true;
                        return;
                    }
                } catch (JSONException e) {
                    // A malformed response is only printed, and polling goes on at the next even
                    // second.
                    e.printStackTrace();
                }
            }
        });
    }
}
