/*
 * Checks the launcher screen. It reads the machine's serial number from an AES-encrypted, Base64
 * file on external storage and stores it with the home and scan texts from the server. It then
 * swaps its placeholder logo and, after two seconds, opens either the update prompt or the welcome
 * screen. Further tests cover a machine without the file and with failing server calls, and the
 * storage permission request on Android 6.
 */
package com.jalvovel.quickcheckcicada.handset;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvovel.quickcheckcicada.handset.utils.AesDecryptor;
import com.jalvovel.quickcheckcicada.handset.utils.DeviceInfoPrefs;
import com.jalvovel.quickcheckcicada.handset.utils.HttpManager;
import com.zikang.quickcheckcicada.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import standin.CloudServer.AppVersion;

public class LauncherTest extends AppTestBase {
    @Test
    public void snFileVersionAndContentChooseTheNextScreen() throws Exception {
        // The first serial number runs with version 5 on the server and expects the update prompt;
        // the second removes that version and expects the welcome screen.
        for (String sn : new String[]{"a1b2c3d4e5f6", "0a0b0c0d0e0f"}) {
            boolean newer = sn.startsWith("a");
            if (newer) server.versions.put(5, new AppVersion(5, "修复|优化", "1", new byte[]{5}));
            else server.versions.remove(5);
            // Nine texts per serial number; the first, eighth and ninth are checked below as the
            // home top text, the scan top text and the bottom line.
            server.homeTexts.put(sn, new String[]{"首页" + sn, "1", "2", "3", "4", "5", "6", "扫码" + sn, "底部" + sn});
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AesDecryptor.defaultKey.getBytes(), "AES"),
                    new IvParameterSpec("1269571569321021".getBytes()));
            File snFile = new File(Environment.getExternalStorageDirectory(), ".1103");
            snFile.getParentFile().mkdirs();
            Files.write(snFile.toPath(), Base64.getEncoder().encode(aes.doFinal(sn.getBytes("UTF-8"))));

            StartActivity start = (StartActivity) launch();
            TextView bottom = start.findViewById(R.id.textView);
            ImageView logo = start.findViewById(R.id.imageView);
            waitFor("bottom text", () -> bottom.getText().toString().equals("底部" + sn));
            // The placeholder logo shows first and is replaced once the server's logo arrives.
            assertEquals(R.drawable.start_activity_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
            waitFor("logo", () -> shadowOf(logo.getDrawable()).getCreatedFromResId() != R.drawable.start_activity_logo);
            assertEquals(sn, app().getSerialNum());
            assertEquals(sn, DeviceInfoPrefs.getDeviceSn(app()));
            // A serial number read from the file is stored with link type 1 and marked as
            // configured.
            assertEquals(1, DeviceInfoPrefs.getLinkType(app()));
            assertTrue(DeviceInfoPrefs.isSnConfigured(app()));
            assertEquals("首页" + sn, new JSONObject(DeviceInfoPrefs.getHomeConfig(app())).getString("topText"));
            assertEquals("扫码" + sn, new JSONObject(DeviceInfoPrefs.getScanConfig(app())).getString("topText"));

            // The next screen opens at 2000 ms and not earlier: nothing at 1900 ms, then one
            // intent after 100 ms more.
            advance(1900);
            assertNull(nextStarted());
            advance(100);
            Intent next = awaitNext();
            assertEquals((newer ? VersionUpdateConfirmActivity.class : WelcomeActivity.class).getName(), next.getComponent().getClassName());
            if (newer) {
                assertEquals("5", next.getStringExtra("version"));
                assertEquals("修复|优化", next.getStringExtra("releaseNote"));
                assertEquals("1", next.getStringExtra("mandatory"));
                assertTrue(next.getStringExtra("url").startsWith(server.baseUrl()));
            }
        }
    }

    @Test
    public void noSnFileUnreachableCheckAndRefusedContentLeadToWelcome() throws Exception {
        server.versions.put(5, new AppVersion(5, "修复", "0", new byte[]{5}));
        // Version 5 exists but the update check is unreachable, so the launcher still falls
        // through to welcome after 2 s.
        server.unreachable.add("/app/checkupdate");
        StartActivity start = (StartActivity) launch();
        advance(2000);
        assertEquals(WelcomeActivity.class.getName(), awaitNext().getComponent().getClassName());
        assertFalse(DeviceInfoPrefs.isSnConfigured(app()));
        OkHttpClient client = ReflectionHelpers.getStaticField(HttpManager.class, "httpClient");
        // Waits until OkHttp has no running calls, so the checks below see the state after every
        // reply was handled.
        waitFor("replies handled", () -> client.dispatcher().runningCallsCount() == 0);
        assertNull(DeviceInfoPrefs.getHomeConfig(app()));
        // Without a serial number no home config is stored, and the bottom text stays empty.
        assertEquals("", ((TextView) start.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void asksForStoragePermissionFromAndroid6() {
        // The SDK level is set to 23 before start, so the launcher takes its runtime-permission
        // path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        StartActivity start = start(StartActivity.class);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(start).getLastRequestedPermission().requestedPermissions);
    }
}
