/*
 * Wraps OkHttp to open a WebSocket, send text frames and close it with the normal-closure code
 * 1000.
 */
package com.jalvovel.quickcheckcicada.handset.utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import com.jalvovel.quickcheckcicada.handset.config.AppConfig;

/**
 * WebSocket 客户端
 */
public class WebSocketClient {
    public static final String SOCKET_URL = AppConfig.socketUrl + "/ws/websocket";
    private static boolean connected = false;
    private OkHttpClient client;
    private WebSocket webSocket;

    public WebSocket connect(String url, WebSocketListener listener) {
        client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        webSocket = client.newWebSocket(request, listener);
        // Shutting down the dispatcher's executor stops this client taking new tasks; each connect
        // builds a fresh client.
        client.dispatcher().executorService().shutdown();

        return webSocket;
    }

    public void disconnect() {
        if (webSocket != null) {
            webSocket.close(1000, "Goodbye !");
            connected = false;
        }
    }

    public void sendMessage(String json){
        // Before connect has run, webSocket is null and this throws a NullPointerException.
        webSocket.send(json);
    }
}
