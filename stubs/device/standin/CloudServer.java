// Stand-in for the vendor's cloud server (HTTP API, log upload, websocket and STOMP), on okhttp's MockWebServer at 127.0.0.1.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer extends Dispatcher {
    /** The sign salt the report upload is signed with. */
    public static final String SIGN_SALT = "YOUR_SIGN_SALT";

    /** An app version the update check offers. */
    public static class AppVersion {
        public final int code;
        public final String content;
        public final String policy;
        public final byte[] apk;

        public AppVersion(int code, String content, String policy, byte[] apk) {
            this.code = code;
            this.content = content;
            this.policy = policy;
            this.apk = apk;
        }
    }

    /** A form or multipart request the app sent, with its path. */
    public static class Sent {
        public final String path;
        public final Map<String, String> fields;
        public final Map<String, byte[]> files;

        Sent(String path, Map<String, String> fields, Map<String, byte[]> files) {
            this.path = path;
            this.fields = fields;
            this.files = files;
        }
    }

    private final MockWebServer server = new MockWebServer();

    // What a run sets up.
    public final Set<String> machines = ConcurrentHashMap.newKeySet();
    public final Map<Integer, AppVersion> versions = new ConcurrentHashMap<>();
    public final Map<String, String[]> homeTexts = new ConcurrentHashMap<>();
    public final Map<String, String[]> userScans = new ConcurrentHashMap<>();
    public final Set<String> machinesToOpen = ConcurrentHashMap.newKeySet();
    public final Map<String, String> dataChecks = new ConcurrentHashMap<>();
    public final Set<String> unreachable = ConcurrentHashMap.newKeySet();
    /** Paths the server takes and answers with an error status (HTTP and code 500). */
    public final Set<String> failing = ConcurrentHashMap.newKeySet();
    public volatile boolean answerPings = true;

    // What the app sent.
    public final List<Sent> sent = new CopyOnWriteArrayList<>();
    public final Map<String, byte[]> reports = new ConcurrentHashMap<>();
    public final List<String> logLines = new CopyOnWriteArrayList<>();
    public final List<String> stompFrames = new CopyOnWriteArrayList<>();

    private final Map<String, WebSocket> loggedIn = new ConcurrentHashMap<>();
    private final Map<WebSocket, Map<String, String>> stompSubscriptions = new ConcurrentHashMap<>();

    public CloudServer() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** http://127.0.0.1:port, without a trailing slash. */
    public String baseUrl() {
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    public String socketUrl() {
        return "ws" + baseUrl().substring(4);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** Every request the app sent to a path ending with the suffix. */
    public List<Sent> sentTo(String suffix) {
        List<Sent> list = new CopyOnWriteArrayList<>();
        for (Sent s : sent) {
            if (s.path.endsWith(suffix)) list.add(s);
        }
        return list;
    }

    /** A phone user scans the QR code "SN-timestamp"; the app learns of it by polling getWaitReport. */
    public void scanForPolling(String snTime, String examId, String userNo) {
        userScans.put(snTime, new String[]{examId, userNo});
    }

    /** A phone user scans; the server pushes start_request on the websocket the machine logged in with. */
    public boolean scanOverWebsocket(String sn, String examId, String userNo) throws JSONException {
        WebSocket socket = loggedIn.get(sn);
        return socket != null && socket.send(new JSONObject().put("status", "start_request").put("code", 200)
                .put("serial_no", examId).put("user_no", userNo).toString());
    }

    /** A phone user scans; the server tells the machine over STOMP at /user/{SN-timestamp}/notify. */
    public int scanOverStomp(String snTime) throws JSONException {
        String sn = snTime.substring(0, snTime.lastIndexOf('-'));
        JSONObject body = machines.contains(sn) ? new JSONObject().put("success", true)
                : new JSONObject().put("success", false).put("error", "设备未注册");
        return stompSend("/user/" + snTime + "/notify", body.toString());
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        try {
            for (String suffix : unreachable) {
                if (path.endsWith(suffix)) return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
            }
            if (path.equals("/ws/websocket")) return new MockResponse().withWebSocketUpgrade(stompListener);
            if (path.equals("/") && "websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
                return new MockResponse().withWebSocketUpgrade(loginListener);
            }
            if (path.startsWith("/apk/")) return apk(path.substring(5));
            if (path.startsWith("/img/")) return new MockResponse().setBody(new Buffer().write(png(path)));
            if (path.endsWith("/app/checkupdate")) return checkUpdate(request);
            if (path.endsWith("/app/dynamic/content")) return content(request);
            Sent s = record(path, request);
            for (String suffix : failing) {
                if (path.endsWith(suffix)) return json(new JSONObject().put("code", 500).put("message", "server error")).setResponseCode(500);
            }
            if (path.endsWith("/judgeMachinePopUpOpenQRCode")) {
                return json(new JSONObject().put("data", machinesToOpen.contains(s.fields.get("machineSn"))));
            }
            if (path.endsWith("/getWaitReport")) return waitReport(s);
            if (path.endsWith("/getTestReportOriginal")) return report(s);
            if (path.endsWith("/queryDataCheck")) return dataCheck(s);
            if (path.endsWith("/scanidentitycard")) return idCard(s);
            if (path.endsWith("/equipment/log")) {
                for (byte[] file : s.files.values()) {
                    Collections.addAll(logLines, new String(file, StandardCharsets.UTF_8).split("\n"));
                }
            }
            return json(new JSONObject().put("code", 200).put("message", "success"));
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(500).setBody(e.toString());
        }
    }

    private MockResponse checkUpdate(RecordedRequest request) throws JSONException {
        int ver = Integer.parseInt(request.getRequestUrl().queryParameter("ver"));
        AppVersion newest = null;
        for (AppVersion v : versions.values()) {
            if (v.code > ver && (newest == null || v.code > newest.code)) newest = v;
        }
        JSONObject reply = new JSONObject().put("code", "1000").put("message", "success");
        if (newest != null) {
            reply.put("data", new JSONObject().put("version", String.valueOf(newest.code))
                    .put("content", newest.content).put("policy", newest.policy)
                    .put("downloadUrl", baseUrl() + "/apk/app-" + newest.code + ".apk"));
        }
        return json(reply);
    }

    private MockResponse apk(String name) {
        Matcher m = Pattern.compile("app-(\\d+)\\.apk").matcher(name);
        AppVersion v = m.matches() ? versions.get(Integer.parseInt(m.group(1))) : null;
        if (v == null) return new MockResponse().setResponseCode(404);
        return new MockResponse().setBody(new Buffer().write(v.apk));
    }

    /** The home texts set up for an SN: topText, six left lines, then the scan page's topText and the start bottomText. */
    private MockResponse content(RecordedRequest request) throws JSONException {
        String sn = request.getRequestUrl().queryParameter("sn");
        String[] t = sn == null ? null : homeTexts.get(sn);
        if (t == null) return json(new JSONObject().put("code", "1004").put("message", "unknown machine " + sn));
        JSONArray left = new JSONArray();
        for (int i = 1; i <= 6; i++) left.put(t[i]);
        JSONObject index = new JSONObject().put("topText", t[0]).put("leftText", left)
                .put("rightImgUrl", baseUrl() + "/img/home-" + sn + ".png");
        JSONObject page = new JSONObject().put("topText", t[7]).put("rightImgUrl", baseUrl() + "/img/scan-" + sn + ".png");
        JSONObject start = new JSONObject().put("bottomText", t[8]).put("logoUrl", baseUrl() + "/img/logo-" + sn + ".png");
        return json(new JSONObject().put("code", "1000").put("message", "success").put("data", new JSONObject()
                .put("index", index.toString()).put("detectionPage", page.toString()).put("start", start.toString())));
    }

    private MockResponse waitReport(Sent s) throws JSONException {
        String[] scan = userScans.get(String.valueOf(s.fields.get("sn_time")));
        JSONObject data = scan == null ? null : new JSONObject().put("serial_no", scan[0]).put("user_no", scan[1]);
        return json(new JSONObject().put("code", "200").put("data", data == null ? JSONObject.NULL : data));
    }

    /** Lekang (Base64 content, signed with the salt), handset (ISO-8859-1 content) and USB (originalData) uploads. */
    private MockResponse report(Sent s) throws JSONException {
        Map<String, String> f = s.fields;
        if (f.containsKey("originalData")) {
            reports.put(f.get("examTimestamp") + f.get("machineSerialNo"), f.get("originalData").getBytes(StandardCharsets.ISO_8859_1));
            return json(new JSONObject().put("code", 200).put("message", "success"));
        }
        String ts = f.get("timestamp"), examId = f.get("exam_id"), content = String.valueOf(f.get("content"));
        boolean lekang = hex("MD5", hex("SHA-1", ts + examId + SIGN_SALT)).toUpperCase().equals(f.get("sign"));
        boolean handset = digits(digest("MD5", hex("SHA-1", ts + content))).toUpperCase().equals(f.get("sign"));
        if (!lekang && !handset) return json(new JSONObject().put("code", 401).put("message", "sign error"));
        reports.put(String.valueOf(examId), lekang ? Base64.getMimeDecoder().decode(content) : content.getBytes(StandardCharsets.ISO_8859_1));
        return json(new JSONObject().put("code", 200).put("message", "success"));
    }

    private MockResponse dataCheck(Sent s) throws JSONException {
        String examId = s.fields.get("examId");
        String result = dataChecks.containsKey(examId) ? dataChecks.get(examId) : reports.containsKey(examId) ? "1" : "0";
        return json(new JSONObject().put("code", "200").put("data", result));
    }

    private MockResponse idCard(Sent s) throws JSONException {
        if (machines.contains(s.fields.get("machineNo"))) return json(new JSONObject().put("success", true));
        return json(new JSONObject().put("success", false).put("error", "设备未注册: " + s.fields.get("machineNo")));
    }

    private Sent record(String path, RecordedRequest request) {
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        String type = String.valueOf(request.getHeader("Content-Type"));
        byte[] body = request.getBody().readByteArray();
        if (type.startsWith("multipart/")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (split < 0 || !name.find()) continue;
                String value = part.substring(split + 4, part.length() - 2);
                if (part.substring(0, split).contains("filename=")) {
                    files.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        } else if (body.length > 0) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                try {
                    fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new AssertionError(e);
                }
            }
        }
        Sent s = new Sent(path, fields, files);
        sent.add(s);
        return s;
    }

    private final WebSocketListener loginListener = new WebSocketListener() {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                if (!"login".equals(message.optString("action"))) return;
                String sn = message.optString("sn");
                if (machines.contains(sn)) {
                    loggedIn.put(sn, webSocket);
                    webSocket.send(new JSONObject().put("status", "login").put("code", 200).toString());
                } else {
                    webSocket.send(new JSONObject().put("status", "login").put("code", 404)
                            .put("data", "设备未注册: " + sn).toString());
                }
            } catch (JSONException ignored) {
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, null);
        }
    };

    /** STOMP 1.2 frames: COMMAND, headers, blank line, body, NUL. */
    private final WebSocketListener stompListener = new WebSocketListener() {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            for (String frame : text.split("\u0000")) {
                frame = frame.replaceAll("^[\r\n]+", "");
                if (frame.isEmpty()) continue;
                int blank = frame.indexOf("\n\n");
                String[] head = (blank < 0 ? frame : frame.substring(0, blank)).split("\n");
                String body = blank < 0 ? "" : frame.substring(blank + 2);
                stompFrames.add(frame);
                Map<String, String> headers = new HashMap<>();
                for (int i = 1; i < head.length; i++) {
                    int colon = head[i].indexOf(':');
                    if (colon > 0) headers.put(head[i].substring(0, colon), head[i].substring(colon + 1));
                }
                switch (head[0]) {
                    case "CONNECT":
                    case "STOMP":
                        stompSubscriptions.put(webSocket, new ConcurrentHashMap<>());
                        webSocket.send("CONNECTED\nversion:1.2\nheart-beat:0,0\n\n\u0000");
                        break;
                    case "SUBSCRIBE":
                        stompSubscriptions.get(webSocket).put(headers.get("destination"), headers.get("id"));
                        break;
                    case "SEND":
                        if ("/heartbeat".equals(headers.get("destination")) && answerPings) {
                            stompSend("/user/" + body + "/heartbeat", "pong");
                        }
                        break;
                    case "DISCONNECT":
                        stompSubscriptions.remove(webSocket);
                        webSocket.close(1000, "bye");
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            stompSubscriptions.remove(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            stompSubscriptions.remove(webSocket);
        }
    };

    /** Sends a MESSAGE to every client subscribed to the destination; returns how many got it. */
    private int stompSend(String destination, String body) {
        int count = 0;
        for (Map.Entry<WebSocket, Map<String, String>> e : stompSubscriptions.entrySet()) {
            String id = e.getValue().get(destination);
            if (id != null && e.getKey().send("MESSAGE\ndestination:" + destination + "\nsubscription:" + id
                    + "\nmessage-id:" + System.nanoTime() + "\ncontent-length:"
                    + body.getBytes(StandardCharsets.UTF_8).length + "\n\n" + body + "\u0000")) {
                count++;
            }
        }
        return count;
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String hex(String algorithm, String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest(algorithm, text)) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static String digits(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(b);
        return sb.toString();
    }

    /** A 1x1 PNG whose colour comes from the path, for the image URLs the content hands out. */
    private static byte[] png(String path) {
        int rgb = path.hashCode();
        byte[] raw = {0, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb};
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] idat = new byte[64];
        idat = java.util.Arrays.copyOf(idat, deflater.deflate(idat));
        Buffer out = new Buffer().write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new Buffer().writeInt(1).writeInt(1).writeByte(8).writeByte(2).writeByte(0).writeByte(0).writeByte(0).readByteArray());
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.readByteArray();
    }

    private static void chunk(Buffer out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.writeInt(data.length).writeUtf8(type).write(data).writeInt((int) crc.getValue());
    }
}
