/*
 * Serves as the app's entry Application: attachBaseContext sets up the Sophix patch manager before
 * anything else, and the annotated stub names HandsetApplication as the application Sophix starts
 * afterward.
 */
package com.jalvovel.quickcheckcicada.handset;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.Log;

import com.taobao.sophix.SophixApplication;
import com.taobao.sophix.SophixEntry;
import com.taobao.sophix.SophixManager;
import com.taobao.sophix.listener.PatchLoadStatusListener;

/**
 * SophixStubApplication 是Sophix的入口类，负责初始化Sophix和加载补丁包
 * 使用RealApplicationStub注释实际的Application（HandsetApplication）
 */
public class SophixStubApplication extends SophixApplication {
    private final String TAG = "SophixStubApplication";

    @Keep
    @SophixEntry(HandsetApplication.class)
    static class RealApplicationStub {

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        initSophix();
    }

    /**
     * 在本方法里调用Sophix.init接口，并设置相关参数。
     */
    private void initSophix() {
        // Falls back to "0.0.0" if the package lookup throws; the exception is ignored.
        String appVersion = "0.0.0";
        try {
            appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        final SophixManager instance = SophixManager.getInstance();
        instance.setContext(this)
                .setAppVersion(appVersion)
                .setSecretMetaData(null, null, null)
                .setEnableDebug(false)
                .setEnableFullLog()
                .setPatchLoadStatusStub(new PatchLoadStatusListener() {
                    @Override
                    public void onLoad(final int mode, final int code, final String info, final int handlePatchVersion) {
                        // Only codes 1 (patch loaded) and 12 (preloaded, active after restart) are
                        // logged; all other codes are ignored.
                        switch (code) {
                            case 1:
                                Log.i(TAG, "sophix load patch success!");
                                break;
                            case 12:
                                Log.i(TAG, "sophix preload patch success. restart app to make effect.");
                                break;
                        }
                    }
                }).initialize();
    }

}
