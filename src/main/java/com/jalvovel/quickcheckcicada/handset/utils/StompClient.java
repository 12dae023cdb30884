package com.jalvovel.quickcheckcicada.handset.utils;

import android.content.Context;
import android.widget.Toast;

import b.ac;

import com.jalvovel.quickcheckcicada.handset.ScanQRCodeActivity;
import com.jalvovel.quickcheckcicada.handset.config.AppConfig;

import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

public class StompClient {
    StompListener listener;
    Context context;
    private d.a.a.a.a_2 stompClient;
    boolean equipmentValid;

    public interface StompListener {
        void onStompOpened();
        void onStompClosed();
        void onUserConnected();
        void onPongReceived();
    }

    /**
     * 保存考试号到Cloud Server
     *
     * @param examId
     */
    private void postExamId(String examId) {
        HttpManager.getSendAlreadyReceivedUrl();
        HttpManager.getInstance().postContent(HttpManager.getSendAlreadyReceivedUrl(),"examId", examId, new b.f() {
                    @Override
                    public void a(b.e call, IOException e) {
                        LogUtils.logDebug("STOMPUtils", e.toString());
                    }

                    @Override
                    public void a(b.e call, ac response) throws IOException {
                        LogUtils.logDebug("STOMPUtils", "http get response: " + response.f().e());
                    }
                }
        );
    }

    public void disconnect() {
        stompClient.c();
    }

    /**
     * Send a STOMP echo
     * @param msg
     */
    public void sendPing(String msg) {
        LogUtils.logDebug("STOMPUtils", "Send ping message, SN = " + msg);
        stompClient.a("/heartbeat", msg).a(() -> {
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
        stompClient = d.a.a.h.a(d.a.a.h.a_2.OKHTTP, AppConfig.socketUrl + "/ws/websocket");
        LogUtils.logDebug("STOMPUtils", "Server domain: " + AppConfig.socketUrl);
        stompClient.a();
        stompClient.b().b(a.a.i.a_2.a()).a(a.a.a.b.a_2.a()).b(lifecycleEvent -> {
            switch (lifecycleEvent.a()) {
                case OPENED:
                    LogUtils.logDebug("STOMPUtils", "Stomp connection opened");
                    listener.onStompOpened();
                    break;

                case ERROR:
                    LogUtils.logError("STOMPUtils", "Stomp connection error:" + lifecycleEvent.b());
                    break;

                case CLOSED:
                    listener.onStompClosed();
                    LogUtils.logDebug("STOMPUtils", "Stomp connection closed");
                    break;
            }
        });

        // User message
        stompClient.a("/user/" + SN + "/notify").b(a.a.i.a_2.a()).a(a.a.a.b.a_2.a()).b(topicMessage -> {
            LogUtils.logDebug("STOMPUtils", "Received user connected from STOMP: " + topicMessage.a());
            String jsonString = topicMessage.a();
            JSONTokener jsonParser = new JSONTokener(jsonString);
            JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
            equipmentValid = jsonObject.getString("success").equals("true");
            if (equipmentValid) {
                listener.onUserConnected();
                postExamId(SN);
            } else {
                String message = jsonObject.getString("error");
                Toast.makeText(context, message,
                        Toast.LENGTH_LONG).show();
                if (context instanceof ScanQRCodeActivity) {
                    // 扫一扫界面
                    ((ScanQRCodeActivity)context).finish();
                }
                LogUtils.logDebug("STOMPUtils", "mEquipmentValid = " + equipmentValid + message);
            }
        });

        stompClient.a("/user/" + serverSn + "/heartbeat").b(a.a.i.a_2.a()).a(a.a.a.b.a_2.a()).b(topicMessage -> {
            LogUtils.logDebug("STOMPUtils", "Received heartbeat response" + topicMessage.a());
            listener.onPongReceived();
        });
    }
}
