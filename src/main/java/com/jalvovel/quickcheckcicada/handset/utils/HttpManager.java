/*
 * Sends asynchronous HTTP requests to the back end through one shared OkHttp client. getInstance
 * lazily creates the single HttpManager, whose constructor builds the static client with the TLS
 * socket factory and hostname verifier from SslUtils. Every request method builds an OkHttp
 * request and enqueues it. Results reach only the caller's Callback, on an OkHttp worker thread
 * rather than the calling thread.
 */
package com.jalvovel.quickcheckcicada.handset.utils;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.jalvovel.quickcheckcicada.handset.config.AppConfig;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
 * HTTP 通讯管理类
 */
public class HttpManager {
    public static String TAG = "OkHttpManager";
    private static HttpManager instance = null;
    /**
     * This field is static but is assigned in the private constructor, so it stays null until
     * getInstance has run once. Callers must go through getInstance before any request method.
     */
    private static OkHttpClient httpClient;
    public volatile boolean connected = false;
    public volatile boolean paused = false;

    /**
     * Any failure inside SslUtils.getSocketFactory surfaces here as a RuntimeException on the
     * first getInstance call.
     */
    private HttpManager() {
        httpClient = new OkHttpClient().newBuilder()
                .sslSocketFactory(SslUtils.getSocketFactory())
                .hostnameVerifier(SslUtils.getHostnameVerifier())
                .build();
    }

    /**
     * 获取HTTP通讯管理类单实例，全局只初始化并使用一个
     *
     * @return
     */
    public static HttpManager getInstance() {
        // Locking on the class makes the null check and the creation one atomic step, so
        // concurrent first callers still share a single instance and client.
        synchronized (HttpManager.class) {
            if (instance == null) {
                instance = new HttpManager();
            }
        }
        return instance;
    }

    /////////////////////////////////////////////////////////////
    // Helper functions
    /////////////////////////////////////////////////////////////
    public final static String createExamUrl = AppConfig.siteUrl + "/" + "api/machine/createExamOriginal";

    /**
     * These constants concatenate AppConfig.siteUrl once, when the class initializes, so later
     * changes to that value never reach them.
     */
    public final static String startExamUrl = AppConfig.siteUrl + "/" + "api/machine/startExam";
    public final static String cancelExamUrl = AppConfig.siteUrl + "/" + "api/machine/cancelExam";
    public final static String sendAlreadyReceivedUrl = AppConfig.siteUrl + "/" + "api/machine/sendAlredayReceived";
    public final static String queryDataCheckUrl = AppConfig.siteUrl + "/" + "api/machine/queryDataCheck";
    public final static String sendMachineLocationUrl = AppConfig.siteUrl + "/" + "api/machine/sendmachinelocation";
    public final static String scanIdentityCardUrl = AppConfig.siteUrl + "/" + "api/machine/scanidentitycard";
    public final static String queryMachineInfoUrl = AppConfig.siteUrl + "/" + "api/machine/queryMachineInfo";
    public final static String queryReportTypeNameUrl = AppConfig.siteUrl + "/" + "api/machine/queryReportTypeName";
    public final static String getConnectionStatusUrl = AppConfig.siteUrl + "/" + "api/machine/getconnectionstatus";

    /**
     * Unlike the constants, each getter rebuilds its address from AppConfig on every call. The
     * last two getters use apiBaseUrl rather than siteUrl.
     */
    public static String getTestReportOriginalUrl() {
        return AppConfig.siteUrl + "/" + "api" + "/" + "v1" + "/" + "app" + "/" + "report" + "/" + "getTestReportOriginal";
    }
    public static String getStartExamUrl() {
        return AppConfig.siteUrl + "/" + "api" + "/" + "machine" + "/" + "startExam";
    }

    public static String getCancelExamUrl() {
        return AppConfig.siteUrl + "/" + "api" + "/" + "machine" + "/" + "cancelExam";
    }

    public static String getSendAlreadyReceivedUrl() {
        return AppConfig.siteUrl + "/" + "api" + "/" + "machine" + "/" + "sendAlredayReceived";
    }

    public static String getQueryDataCheckUrl() {
        return AppConfig.siteUrl + "/" + "api" + "/" + "machine" + "/" + "queryDataCheck";
    }

    public static String getSendMachineLocationUrl() {
        return AppConfig.siteUrl + "/" + "api" + "/" + "machine" + "/" + "sendmachinelocation";
    }

    public static String getScanIdentityCardUrl() {
        return AppConfig.siteUrl + "/" + "api" + "/" + "machine" + "/" + "scanidentitycard";
    }
    public static String getWaitReportUrl() {
        return AppConfig.siteUrl + "/" + "api" + "/" + "v1" + "/" + "app" + "/" + "report" + "/" + "getWaitReport";
    }
    public static String getJudgeMachinePopUpUrl() {
        return AppConfig.siteUrl + "/" + "api" + "/" + "erp" + "/" + "machine2" + "/" + "judgeMachinePopUpOpenQRCode";
    }
    public static String getDynamicContentUrl() {
        return AppConfig.apiBaseUrl + "/" + "app" + "/" + "biz" + "/" + "app" + "/" + "dynamic" + "/" + "content";
    }
    public static String getCheckUpdateUrl() {
        return AppConfig.apiBaseUrl + "/" + "app" + "/" + "biz" + "/" + "app" + "/" + "checkupdate";
    }
    /////////////////////////////////////////////////////////////
    // Public interfaces
    /////////////////////////////////////////////////////////////

    /**
     * Http GET方式请求
     *
     * @param baseUrl  服务器基本地址
     * @param callback Callback
     */
    public void get(String baseUrl, Callback callback) {
        // The call is only enqueued and the method returns at once; both errors and responses
        // arrive solely through callback.
        Request request = new Request.Builder()
                .url(baseUrl)
                .build();
        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * 使用post方式提交指定名称的数据
     * @param baseUrl
     * @param param_name
     * @param data
     * @param callback
     */
    public void postContent(String baseUrl, String param_name, String data, Callback callback) {
        LogUtils.logDebug(TAG,"Post content: " + data);
        // With null data nothing is sent and the callback is never invoked; only an error log
        // records the skipped request.
        if (data != null) {
            FormBody formBody = new FormBody.Builder()
                    .add(param_name, data)
                    .build();
            Request request = new Request.Builder()
                    .url(baseUrl)
                    .post(formBody)
                    .build();
            httpClient.newCall(request).enqueue(callback);
        } else {
            LogUtils.logError(TAG, "postKeyValuePair content null");
        }
    }

    public void postForm(String baseUrl, Map<String, String> forms, Callback callback) {
        LogUtils.logDebug(TAG, "--------URL = " + baseUrl);
        FormBody.Builder formBuilder = new FormBody.Builder();
        // A null map is allowed and sends an empty form body. Entries are added in the map's
        // iteration order.
        if (forms != null) {
            Iterator<Map.Entry<String, String>> iterator = forms.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                String val = entry.getValue();
                formBuilder.add(key, val);
            }
        }

        FormBody formBody = formBuilder.build();
        Request request = new Request.Builder()
                .post(formBody)
                .url(baseUrl)
                .build();
        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * 上传文件
     *
     * @param params
     * @param file
     * @param callback
     */
    public void uploadPhoto(Map<String, String> params, File file, Callback callback) {
        // Text parts from params are added first, then the optional file, all in one multipart
        // form body.
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        if (params != null) {
            Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                String val = entry.getValue();
                multipartBuilder.addFormDataPart(key, val);
            }
        }

        // Without a file, the request still goes out carrying only the text parts.
        if (file != null) {
            // 上传的文件类型
            RequestBody body = RequestBody.create(MediaType.parse("image/bmp"), file);
            // 参数分别为， 请求key ，文件名称 ， 请求体
            multipartBuilder.addFormDataPart("photo", file.getName(), body);
        }

        RequestBody requestBody = multipartBuilder.build();
        // The target is always the scan-identity-card address, whatever the params contain.
        Request request = new Request.Builder()
                .post(requestBody)
                .url(getScanIdentityCardUrl())
                .build();
        httpClient.newCall(request).enqueue(callback);
    }
}
