/*
 * Shows a QR code that encodes this device's serial number joined to the launch timestamp, then
 * waits for a user to bind to that session through three channels at once: a websocket login, a
 * STOMP client kept alive by ping/pong, and HTTP polling once a second. Whichever channel reports
 * a connection first stores the exam and user ids in the application and sends USER_CONNECTED to
 * the handler, which opens the guide screen once and clears every pending runnable. The same
 * handler schedules the timeout, keepalive, polling and network-status runnables. Pausing or
 * saving state drops all of them, and resuming restarts only the polling and network checks. A
 * serial-port cancel command or the back button closes the screen.
 */
package com.jalvovel.quickcheckcicada.handset;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jalvovel.quickcheckcicada.handset.config.AppConfig;
import com.jalvovel.quickcheckcicada.handset.entity.AddressInformation;
import com.jalvovel.quickcheckcicada.handset.utils.DeviceInfoPrefs;
import com.jalvovel.quickcheckcicada.handset.utils.HttpManager;
import com.jalvovel.quickcheckcicada.handset.utils.LogUtils;
import com.jalvovel.quickcheckcicada.handset.utils.QrCodeUtils;
import com.jalvovel.quickcheckcicada.handset.utils.SerialPortUtils;
import com.jalvovel.quickcheckcicada.handset.utils.StompClient;
import com.jalvovel.quickcheckcicada.handset.utils.WebSocketClient;
import com.zikang.quickcheckcicada.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the STOMP listener, passed to StompClient in onCreate, and the serial-port
 * command listener; onDestroy unregisters the latter only if it still points at this instance.
 */
public class ScanQRCodeActivity extends Activity
        implements StompClient.StompListener, SerialPortUtils.CommandListener{

    private final static String TAG = "ScanQRCodeActivity";

    private static final int NORMAL_CLOSURE_STATUS = 1000;

    Button mBack;

    ImageView imageView;

    /**
     * Message code sent by the HTTP poll, the websocket start_request path and the STOMP
     * user-connected path; all three end in the same handler case.
     */
    private static final int USER_CONNECTED = 1;

    /**
     * Pixel size of the generated QR bitmap; setQRCodeImageView then draws it inset 25 px on each
     * side over the background layer.
     */
    final int mImageWide = 310;
    final int mImageHeight = 310;

    String mAddressMessage;
    boolean mUpdateLocation = false;
    final String SETTING_FILE_NAME = "LocationSettings";
    final String LONGITUDE = "Longitude";
    final String LATITUDE = "Latitude";
    Long mTimeStamp;

    String mPosition;
    String mLongitude;
    String mLatitude;

    HandsetApplication mApplication;
    SharedPreferences mLocationSettings;

    String mQRCodeContent;
    ImageView mQRCodeImageView;
    String mSerialNum;

    /**
     * Milliseconds between pings and also the window for a pong: a ping sent at 0 ms needs a pong
     * by 2000 ms, or the STOMP link is rebuilt.
     */
    long pingPongTimeOut = 2000;
    /**
     * Guard that lets the guide screen start only once, even when more than one channel reports
     * the same connection.
     */
    volatile boolean isUserConnected = false;

    Activity mActivity;

    Button testButton;
    TextView textView;
    TextView mSQRCodeScanHint;
    Dialog mNetworkStatusDialog;

    /**
     * Session id in the form serial-timestamp, e.g. serial "A1" and timestamp 1234 give "A1-1234";
     * it is the QR content, the STOMP connect id and the sn_time poll field.
     */
    String mId;

    /**
     * The no-argument Handler binds to the looper of the creating thread, the main thread here, so
     * every runnable and USER_CONNECTED message below runs on the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case USER_CONNECTED:
                    // The first USER_CONNECTED wins; later ones from the other channels hit this
                    // check and do nothing.
                    if (isUserConnected == false) {
                        isUserConnected = true;
                        LogUtils.logDebug(TAG, "user connected.");
                        // Clears polling, keepalive, timeout and network checks so none fire after
                        // handing off to the guide screen.
                        handler.removeCallbacksAndMessages(null);
                        startActivity(new Intent(ScanQRCodeActivity.this, LekangGuideActivity.class));
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Posted 60 s after onCreate; because onPause clears all callbacks and onResume does not
     * repost it, it fires only if the screen stays in the foreground that long.
     */
    Runnable timeoutRunnable = new Runnable() {
        public void run() {
            mWebSocketClient.disconnect();
            finish();
        }

    };

    /**
     * Written by onPongReceived and read and reset by pingPongRunnable on the main thread; being
     * static, it is shared by every instance of this activity.
     */
    static volatile boolean mPongReceived;

    /**
     * Each tick requires a pong since the previous ping: it clears the flag, pings, and
     * reschedules itself. On a miss it reconnects without rescheduling, and the next onStompOpened
     * restarts the cycle.
     */
    Runnable pingPongRunnable = new Runnable() {
        public void run() {
            if (mPongReceived) {
                mPongReceived = false;
                try {
                    mStompClient.sendPing(mSerialNum);
                } catch (Exception e) {
                    LogUtils.logError(TAG, e.toString());
                }
                handler.postDelayed(this, pingPongTimeOut);
            } else {
                LogUtils.logDebug(TAG, "************Time out, reconnect stomp.***********");
                mStompClient.disconnect();
                mStompClient.connect(mId, mSerialNum);
            }
        }
    };

    /**
     * First posted 1 s after onResume, it then reposts itself every second until the handler is
     * cleared.
     */
    Runnable httpCheckUserConnectionRunnable = new Runnable() {
        public void run() {
            checkUserConnectionStatus();
            LogUtils.logDebug(TAG, "httpCheckUserConnectionRunnable");
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Set to true only when a poll response arrives, never reset, so one successful response stops
     * the weak-network dialog for good.
     */
    volatile boolean mIsNetworkStautsGood = false;
    /**
     * Checks every 3 s. mNetworkStatusDialog is never cleared after dismissal, so the dialog is
     * created and shown at most once per activity instance.
     */
    Runnable networkStatusRunnable = new Runnable() {
        public void run() {
            if (!mIsNetworkStautsGood) {
                if (null == mNetworkStatusDialog) {
                    showDialog();
                }
            }
            handler.postDelayed(this, 3000);
        }
    };


    /**
     * Non-cancelable alert that says the signal is weak and asks for another network; only its
     * confirm button dismisses it.
     */
    private void showDialog() {
        mNetworkStatusDialog = new AlertDialog.Builder(mActivity)
                .setTitle(null)
                .setMessage("网络信号弱, 请更换网络。")
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        mNetworkStatusDialog.show();
    }

    /**
     * Sends the machine location and version info as one JSON body, only when the application
     * holds both a longitude and a latitude; the response is only logged.
     */
    private void uploadLocationMessage() {
        AddressInformation addressInformation = mApplication.getAddressInformation();

        if (addressInformation.getLongitude() != null && addressInformation.getLatitude() != null) {
            HttpManager httpManager = HttpManager.getInstance();
            String url = HttpManager.getSendMachineLocationUrl();
            Map<String, String> map = new HashMap<>();
            map.put("machineSerialNo", mSerialNum);
            map.put("longitude", addressInformation.getLongitude());
            map.put("latitude", addressInformation.getLatitude());
            map.put("position", addressInformation.getPosition());
            map.put("country", addressInformation.getCountry());
            map.put("province", addressInformation.getProvince());
            map.put("city", addressInformation.getCity());
            map.put("district", addressInformation.getDistrict());
            map.put("street", addressInformation.getStreet());

            // Concatenating with "" turns the version code into a string because the map holds
            // strings only.
            map.put("softwareVersionCode", "" + mApplication.getVersionCode());
            map.put("softwareVersionName", mApplication.getVerName());
            map.put("hardwareVersion", mApplication.mVersionNum);

            // The map is converted to a JSON string, which postContent sends under the name
            // machineInfoDto.
            final String content = new JSONObject(map).toString();

            httpManager.postContent(url, "machineInfoDto", content, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogUtils.logDebug(TAG, e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String result = response.body().string();
                    LogUtils.logDebug(TAG, "Post address information to server, http get response: " + result);
                }
            });
        }
    }


    /**
     * Posts sn_time=mId to the wait-report URL; a non-empty data field means a user has joined
     * this session, and the result reaches the UI through the handler.
     */
    public void checkUserConnectionStatus() {
        HttpManager httpManager = HttpManager.getInstance();
        String url = HttpManager.getWaitReportUrl();
        Map<String, String> map = new HashMap<String, String>();
        map.put("sn_time", mId);
        LogUtils.logDebug(TAG, "checkUserConnectionStatus, examId: " + mId);
        httpManager.postForm(url, map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.logDebug(TAG, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any response, even one with an error code, counts as a working network for
                // networkStatusRunnable.
                mIsNetworkStautsGood = true;
                String result = response.body().string();
                LogUtils.logDebug(TAG, "HTTP check user connection get response: " + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String resultCode = jsonObject.getString("code");
                    // An empty data field means nobody has scanned yet; nothing is sent and the
                    // next poll tries again.
                    if (resultCode.equals("200")) {
                        String data = jsonObject.getString("data");
                        if (data != null && !data.isEmpty()) {
                            // data holds a nested object, e.g.
                            // {"code":"200","data":{"serial_no":"E1","user_no":"U1"}} yields
                            // examId E1 and userNo U1.
                            JSONObject detailValueObject = new JSONObject(data);
                            String examId = detailValueObject.getString("serial_no");
                            String userNo = detailValueObject.getString("user_no");

                            mApplication.setExamId(examId);
                            mApplication.setUserId(userNo);
                            Message message = new Message();
                            message.what = USER_CONNECTED;
                            handler.sendMessage(message);
                            LogUtils.logDebug(TAG, "User connected, check from https, examId = " + examId
                                    + ", user_no = " + userNo);
                        }
                    } else {
                        LogUtils.logError(TAG, "HTTP check user connection resultCode error: " + resultCode);
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing key lands here; polling continues because the
                    // runnable reschedules itself separately.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.logInfo(TAG, "onCreate()");

        //界面全屏显示
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Hides the navigation bar; sticky immersive mode hides it again after the user swipes it
        // in.
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().setAttributes(params);

        setContentView(R.layout.activity_scan_qrcode);
        mApplication = (HandsetApplication) getApplication();
        mActivity = this;

        imageView = findViewById(R.id.quite);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveTaskToBack(true);
            }
        });

        // The timestamp is taken once and shared with the application and LogUtils, so the session
        // id and log tagging use the same value.
        mTimeStamp = System.currentTimeMillis();
        mApplication.setTimeStamp(mTimeStamp.toString());

        mSerialNum = mApplication.getSerialNum();
        mId = mSerialNum + "-" + mTimeStamp.toString();
        LogUtils.logDebug(TAG, "SerialNum + TimeStamp = " + mId);

        LogUtils.setExamId(mTimeStamp.toString());

        String examType = getIntent().getStringExtra("examType");
        try {
            mQRCodeContent = mId;
        } catch (Exception e) {
            LogUtils.logDebug(TAG, e.toString());
        }

        // Must come after mQRCodeContent is set, since the bitmap is encoded from it.
        setQRCodeImageView();
        // Starts the 60 s session timeout described at timeoutRunnable.
        handler.postDelayed(timeoutRunnable, 60 * 1000);


        // Both the websocket and the STOMP client connect immediately; either can report the user
        // connection.
        mWebSocketClient = new WebSocketClient();
        mWebSocketClient.connect(AppConfig.socketUrl, createListener());
        mStompClient = new StompClient(this, this);
        mStompClient.connect(mId, mSerialNum);

        // Routes serial-port cancel and start commands to this screen until onDestroy unregisters
        // it.
        mApplication.getSerialPortUtils().setCommandListener(this);

        // result of the machine type check is not used
        AppConfig.machineType.equals(AppConfig.MachineType.HANDSET);

        //显示左上角的返回按钮
        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Optional JSON that overrides the top text and right image. Both topText and rightImgUrl
        // must be present, or the JSONException leaves the layout defaults.
        String scanConfig = DeviceInfoPrefs.getScanConfig(mApplication);
        if (null != scanConfig){
            try {
                JSONObject json = new JSONObject(scanConfig);
                String topText = json.getString("topText");
                TextView textTop = findViewById(R.id.textView2);
                textTop.setText(topText);
                String rightImgUrl = json.getString("rightImgUrl");
                ImageView imageRight = findViewById(R.id.option_iphone_view);
                // Glide shows the bundled image while loading and when the URL fails, and caches
                // all forms on disk.
                Glide.with(this).load(rightImgUrl)
                        .placeholder(R.drawable.option_iphone)
                        .error(R.drawable.option_iphone)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(imageRight);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.logInfo(TAG, "onResume()");
        // Polling starts 1 s and the network check 3 s after each resume; the session timeout is
        // not restarted here.
        handler.postDelayed(httpCheckUserConnectionRunnable, 1000);
        handler.postDelayed(networkStatusRunnable, 3000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.logInfo(TAG, "onPause()");
        // Drops every pending runnable and message, including the timeout and the ping/pong cycle;
        // the cycle restarts only on the next onStompOpened.
        handler.removeCallbacksAndMessages(null);

        // result of the machine type check is not used
        AppConfig.machineType.equals(AppConfig.MachineType.HANDSET);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.logInfo(TAG, "onSaveInstanceState()");
        // Clears handler work the same way as onPause.
        handler.removeCallbacksAndMessages(null);

        // result of the machine type check is not used
        AppConfig.machineType.equals(AppConfig.MachineType.HANDSET);
    }

    @Override
    public void onStompOpened() {
        LogUtils.logDebug(TAG, "Stomp opened.");
        mPongReceived = false;
        try {
            mStompClient.sendPing(mSerialNum);
        } catch (Exception e) {
            LogUtils.logError(TAG, "onStompOpened send ping error: " + e);
        }
        handler.postDelayed(pingPongRunnable, pingPongTimeOut);
    }

    @Override
    public void onStompClosed() {
        LogUtils.logDebug(TAG, "Stomp closed.");
        // Stops keepalive checks until the link opens again.
        handler.removeCallbacks(pingPongRunnable);
    }

    @Override
    public void onUserConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacksAndMessages(null);
                // Closes the websocket before the handoff, since the STOMP channel has already
                // reported the user.
                mWebSocketClient.disconnect();
                LogUtils.logDebug(TAG, "User connected from STOMP.");
                Message message = new Message();
                message.what = USER_CONNECTED;
                handler.sendMessage(message);
            }
        });
    }


    @Override
    public void onPongReceived() {
        LogUtils.logDebug(TAG, "Receive pong message.");
        // The next pingPongRunnable tick reads this flag and resets it.
        mPongReceived = true;
    }

    /**
     * Holds the socket from onOpen; outgoing messages are sent through mWebSocketClient.
     */
    WebSocket mWebSocket;
    WebSocketClient mWebSocketClient;
    StompClient mStompClient;

    /**
     * On open it logs in with {"action":"login","sn":serial}. Text messages must carry status and
     * code: a failed login shows data as a toast and closes the screen, and start_request with
     * code 200 stores the ids and sends USER_CONNECTED.
     */
    private WebSocketListener createListener() {
        return new WebSocketListener() {

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                LogUtils.logDebug(TAG, "Websocket receive closing");
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                LogUtils.logDebug(TAG, "Websocket receive cloed, reason:" + reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                LogUtils.logDebug(TAG, "Websocket connect failed");
            }

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                LogUtils.logDebug(TAG, "open:" + response.toString());
                Map<String, String> map = new HashMap<>();
                map.put("action", "login");
                map.put("sn", mSerialNum);
                String result = new JSONObject(map).toString();
                LogUtils.logDebug(TAG, "Websocket send message: " + result);
                mWebSocket = webSocket;
                mWebSocketClient.sendMessage(result);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                LogUtils.logDebug(TAG, "Websocket receive message:" + text);


                try {
                    JSONObject jsonObject = new JSONObject(text);
                    // A missing status or code throws JSONException, which is only logged below.
                    String action = jsonObject.getString("status");
                    int code = jsonObject.getInt("code");
                    LogUtils.logDebug(TAG, "status = " + action + ", result code = " + code);
                    switch (action) {
                        case "login":
                            if (code != 200) {
                                String data = jsonObject.getString("data");
                                // Toast and finish must run on the UI thread, so the message text
                                // is carried into the runnable.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), data, Toast.LENGTH_LONG).show();
                                        LogUtils.logDebug(TAG, "Connect error: " + data);
                                        mActivity.finish();
                                    }
                                });
                            }

                            break;

                        case "start_request":
                            if (code == 200) {

                                String examId = jsonObject.getString("serial_no");
                                String userNo = jsonObject.getString("user_no");
                                mApplication.setExamId(examId);
                                mApplication.setUserId(userNo);

                                // Same handoff as the HTTP poll; the isUserConnected guard
                                // prevents a second start.
                                Message message = new Message();
                                message.what = USER_CONNECTED;
                                handler.sendMessage(message);
                                LogUtils.logDebug(TAG, "User connected, check from websocket");

                            }
                            break;

                        default:
                            break;
                    }

                } catch (JSONException e) {
                    LogUtils.logDebug(TAG, e.toString());
                }


            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);

            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.logInfo(TAG, "onDestroy()");
        mWebSocketClient.disconnect();
        // Clears the listener only if no other screen has replaced it, so a newer listener is left
        // in place.
        if (mApplication.getSerialPortUtils().commandListener == this) {
            mApplication.getSerialPortUtils().setCommandListener(null);
        }
    }

    @Override
    public void onCancelCommandReceive() {
        LogUtils.logDebug(TAG, "Receive cancel command");
        LogUtils.logError(TAG, "onCancelCommandReceive");
        mWebSocketClient.disconnect();
        finish();
    }

    @Override
    public void onStartCommandReceive() {

    }

    /**
     * Stacks the QR bitmap over a background image in a LayerDrawable; layer 0 fills the view and
     * layer 1 is shrunk by 25 px on every side.
     */
    public void setQRCodeImageView() {
        mQRCodeImageView = findViewById(R.id.qrcode_imageView);

        // The cast requires scan_qrcode_bg to be a bitmap resource; any other drawable type throws
        // ClassCastException.
        Bitmap bg = ((BitmapDrawable) getResources().getDrawable(R.drawable.scan_qrcode_bg)).getBitmap();
        Bitmap qrCodeBitmap = QrCodeUtils.encodeQrCode(mQRCodeContent, mImageWide, mImageHeight);
        LogUtils.logDebug(TAG, mQRCodeContent);

        Drawable[] layers = new Drawable[2];
        layers[0] = new BitmapDrawable(bg);
        layers[1] = new BitmapDrawable(qrCodeBitmap);

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        // 设置内边距; 对应相应图层设置.

        layerDrawable.setLayerInset(0, 0, 0, 0, 0);
        layerDrawable.setLayerInset(1, 25, 25, 25, 25);
        mQRCodeImageView.setImageDrawable(layerDrawable);
    }
}
