/*
 * Keeps a STOMP-over-WebSocket session with the server and reports its events to a StompListener.
 * connect creates the underlying client, opens it, and subscribes to three streams: lifecycle
 * events, the device's notify topic and the server heartbeat topic. All three are delivered on the
 * Android main thread. sendPing and disconnect use the client that connect created, so they must
 * not be called before it. A successful notify message also triggers an HTTP post through
 * HttpManager.
 */
package com.jalvovel.quickcheckcicada.handset.utils;

import android.content.Context;
import android.widget.Toast;

import okhttp3.Response;

import com.jalvovel.quickcheckcicada.handset.ScanQRCodeActivity;
import com.jalvovel.quickcheckcicada.handset.config.AppConfig;

import ua.naiksoftware.stomp.Stomp;

import java.io.IOException;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;
import org.json.JSONTokener;

public class StompClient {
    StompListener listener;
    Context context;
    private ua.naiksoftware.stomp.StompClient stompClient;
    /**
     * This is set by the last notify message and stays false until one arrives whose success value
     * is "true".
     */
    boolean equipmentValid;

    public interface StompListener {
        void onStompOpened();
        void onStompClosed();
        void onUserConnected();
        void onPongReceived();
    }

    public StompClient(Context context, StompListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * 保存考试号到Cloud Server
     *
     * @param examId
     */
    private void postExamId(String examId) {
        // The callback runs on an OkHttp thread, and its outcome is only logged, never reported to
        // the listener.
        HttpManager.getInstance().postContent(HttpManager.getSendAlreadyReceivedUrl(),"examId", examId, new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        LogUtils.logDebug("STOMPUtils", e.toString());
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, Response response) throws IOException {
                        LogUtils.logDebug("STOMPUtils", "http get response: " + response.body().string());
                    }
                }
        );
    }

    public void disconnect() {
        stompClient.disconnect();
    }

    /**
     * Send a STOMP echo
     * @param msg
     */
    public void sendPing(String msg) {
        LogUtils.logDebug("STOMPUtils", "Send ping message, SN = " + msg);
        // The send is subscribed with both a success and an error handler, so a failed send is
        // logged rather than thrown.
        stompClient.send("/heartbeat", msg).subscribe(() -> {
            LogUtils.logDebug("STOMPUtils", "STOMP echo send successfully");
        }, throwable -> {
            LogUtils.logError("STOMPUtils", "Error send STOMP echo: " + throwable);
        });
    }

    /**
     * Connect to stomp server
     * @param SN
     */
    public void connect(String SN, String serverSn) {
        // Each call builds a new client and new subscriptions, using AppConfig.socketUrl with
        // "/ws/websocket" appended.
        stompClient = Stomp.over(Stomp.ConnectionProvider.OKHTTP, AppConfig.socketUrl + "/ws/websocket");
        LogUtils.logDebug("STOMPUtils", "Server domain: " + AppConfig.socketUrl);
        stompClient.connect();
        // Only OPENED and CLOSED reach the listener; ERROR is only logged.
        stompClient.lifecycle().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(lifecycleEvent -> {
            switch (lifecycleEvent.getType()) {
                case OPENED:
                    LogUtils.logDebug("STOMPUtils", "Stomp connection opened");
                    listener.onStompOpened();
                    break;

                case ERROR:
                    LogUtils.logError("STOMPUtils", "Stomp connection error:" + lifecycleEvent.getException());
                    break;

                case CLOSED:
                    listener.onStompClosed();
                    LogUtils.logDebug("STOMPUtils", "Stomp connection closed");
                    break;
            }
        });

        // User message
        stompClient.topic("/user/" + SN + "/notify").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(topicMessage -> {
            LogUtils.logDebug("STOMPUtils", "Received user connected from STOMP: " + topicMessage.getPayload());
            String jsonString = topicMessage.getPayload();
            JSONTokener jsonParser = new JSONTokener(jsonString);
            JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
            // The payload must be a JSON object whose "success" value, read as a string, equals
            // "true". Any other value counts as a rejection, and the "error" string is shown.
            equipmentValid = jsonObject.getString("success").equals("true");
            if (equipmentValid) {
                listener.onUserConnected();
                // The SN passed to connect is what gets posted under the form field examId.
                postExamId(SN);
            } else {
                String message = jsonObject.getString("error");
                Toast.makeText(context, message,
                        Toast.LENGTH_LONG).show();
                // When the hosting screen is the QR scan activity, it is closed after the toast;
                // other contexts stay open.
                if (context instanceof ScanQRCodeActivity) {
                    // 扫一扫界面
                    ((ScanQRCodeActivity)context).finish();
                }
                LogUtils.logDebug("STOMPUtils", "mEquipmentValid = " + equipmentValid + message);
            }
        });

        // Replies arrive on a topic keyed by serverSn, not SN, and each one only calls
        // onPongReceived.
        stompClient.topic("/user/" + serverSn + "/heartbeat").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(topicMessage -> {
            LogUtils.logDebug("STOMPUtils", "Received heartbeat response" + topicMessage.getPayload());
            listener.onPongReceived();
        });
    }
}
