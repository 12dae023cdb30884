// Stand-in for the STOMP client library (ua.naiksoftware.stomp), written from its caller.
package ua.naiksoftware.stomp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.processors.FlowableProcessor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import ua.naiksoftware.stomp.dto.LifecycleEvent;
import ua.naiksoftware.stomp.dto.StompMessage;

public class StompClient {
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final AtomicInteger IDS = new AtomicInteger();

    private final String uri;
    private final FlowableProcessor<LifecycleEvent> lifecycle = BehaviorProcessor.<LifecycleEvent>create().toSerialized();
    private final Map<String, Sub> subs = new LinkedHashMap<>();
    private WebSocket ws;
    private boolean connected;

    private static class Sub {
        final String destination;
        final FlowableEmitter<StompMessage> emitter;

        Sub(String destination, FlowableEmitter<StompMessage> emitter) {
            this.destination = destination;
            this.emitter = emitter;
        }
    }

    StompClient(String uri) {
        this.uri = uri;
    }

    public synchronized void connect() {
        if (ws != null) return;
        Request request = new Request.Builder().url(uri).build();
        ws = HTTP.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                webSocket.send(frame("CONNECT", null, "accept-version", "1.2", "host", request.url().host()));
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                for (String f : text.split("\0")) receive(webSocket, f);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, null);
                if (closed(webSocket)) emit(LifecycleEvent.Type.CLOSED, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                if (closed(webSocket)) emit(LifecycleEvent.Type.CLOSED, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                if (closed(webSocket)) emit(LifecycleEvent.Type.ERROR, t instanceof Exception ? (Exception) t : new Exception(t));
            }
        });
    }

    public Flowable<LifecycleEvent> lifecycle() {
        return lifecycle;
    }

    public Flowable<StompMessage> topic(String destination) {
        return Flowable.create(emitter -> {
            String id = String.valueOf(IDS.incrementAndGet());
            synchronized (this) {
                subs.put(id, new Sub(destination, emitter));
                if (connected) ws.send(frame("SUBSCRIBE", null, "id", id, "destination", destination));
            }
            emitter.setCancellable(() -> {
                synchronized (this) {
                    if (subs.remove(id) != null && connected) ws.send(frame("UNSUBSCRIBE", null, "id", id));
                }
            });
        }, BackpressureStrategy.BUFFER);
    }

    public Completable send(String destination, String text) {
        return Completable.fromAction(() -> {
            synchronized (this) {
                // Throws at once when not connected, while the library's send first waits for the
                // connection to open.
                if (!connected || !ws.send(frame("SEND", text, "destination", destination,
                        "content-type", "text/plain;charset=UTF-8"))) {
                    throw new IllegalStateException("STOMP not connected");
                }
            }
        });
    }

    public void disconnect() {
        WebSocket socket;
        synchronized (this) {
            socket = ws;
            if (socket == null) return;
            if (connected) socket.send(frame("DISCONNECT", null));
            socket.close(1000, null);
        }
        if (closed(socket)) emit(LifecycleEvent.Type.CLOSED, null);
    }

    private void receive(WebSocket webSocket, String text) {
        String f = text.replaceFirst("^[\r\n]+", "");
        if (f.isEmpty()) return;
        int end = f.indexOf("\n\n");
        String head = end < 0 ? f : f.substring(0, end);
        String body = end < 0 ? "" : f.substring(end + 2);
        String[] lines = head.replace("\r", "").split("\n");
        Map<String, String> headers = new LinkedHashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && !headers.containsKey(lines[i].substring(0, colon))) {
                headers.put(lines[i].substring(0, colon), unescape(lines[i].substring(colon + 1)));
            }
        }
        if ("CONNECTED".equals(lines[0])) {
            synchronized (this) {
                if (webSocket != ws) return;
                connected = true;
                for (Map.Entry<String, Sub> e : subs.entrySet()) {
                    ws.send(frame("SUBSCRIBE", null, "id", e.getKey(), "destination", e.getValue().destination));
                }
            }
            emit(LifecycleEvent.Type.OPENED, null);
        } else if ("MESSAGE".equals(lines[0])) {
            String id = headers.get("subscription");
            List<Sub> targets = new ArrayList<>();
            synchronized (this) {
                for (Map.Entry<String, Sub> e : subs.entrySet()) {
                    if (id != null ? id.equals(e.getKey()) : e.getValue().destination.equals(headers.get("destination"))) {
                        targets.add(e.getValue());
                    }
                }
            }
            for (Sub sub : targets) sub.emitter.onNext(new StompMessage(body));
        } else if ("ERROR".equals(lines[0])) {
            emit(LifecycleEvent.Type.ERROR, new Exception(headers.containsKey("message") ? headers.get("message") : body));
        }
    }

    private void emit(LifecycleEvent.Type type, Exception error) {
        lifecycle.onNext(new LifecycleEvent(type, error));
    }

    private synchronized boolean closed(WebSocket webSocket) {
        if (webSocket != ws) return false;
        ws = null;
        connected = false;
        return true;
    }

    private static String frame(String command, String body, String... headers) {
        StringBuilder sb = new StringBuilder(command).append('\n');
        for (int i = 0; i < headers.length; i += 2) {
            String value = "CONNECT".equals(command) ? headers[i + 1] : headers[i + 1].replace("\\", "\\\\")
                    .replace("\r", "\\r").replace("\n", "\\n").replace(":", "\\c");
            sb.append(headers[i]).append(':').append(value).append('\n');
        }
        return sb.append('\n').append(body == null ? "" : body).append('\0').toString();
    }

    private static String unescape(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                c = value.charAt(++i);
                sb.append(c == 'n' ? '\n' : c == 'r' ? '\r' : c == 'c' ? ':' : c);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
