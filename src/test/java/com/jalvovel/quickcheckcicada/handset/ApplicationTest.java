/*
 * Boot-time checks of HandsetApplication. They cover the serial port class chosen by machine type,
 * the font and download folder, the hot-fix entry's settings, startup with an empty process list,
 * and how PermissionUtil reads granted and denied permissions.
 */
package com.jalvovel.quickcheckcicada.handset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Typeface;

import com.jalvovel.quickcheckcicada.handset.config.AppConfig;
import com.jalvovel.quickcheckcicada.handset.utils.LekangSerialPort;
import com.ta.permission.PermissionUtil;
import com.taobao.sophix.SophixManager;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ApplicationTest extends AppTestBase {
    @Test
    public void bootsWithPortByMachineTypeFontAndDownloadFolder() {
        // Taken before app() starts the application, so assertNotSame shows that startup replaced
        // Typeface.MONOSPACE.
        Typeface monospace = Typeface.MONOSPACE;
        HandsetApplication app = app();
        // The base defaults to WSD, and that type yields a LekangSerialPort that is already open
        // after boot.
        assertTrue(app.getSerialPortUtils() instanceof LekangSerialPort);
        assertTrue(app.getSerialPortUtils().opened);
        // The base set useSerialPortScreen to true, so false here means startup cleared it on this
        // Android version.
        assertFalse("no serial screen above Android 6", AppConfig.useSerialPortScreen);
        assertNotSame(monospace, Typeface.MONOSPACE);
        assertEquals(app.getExternalFilesDir("Download") + "/xiaoqi", AppConfig.downloadDir);
    }

    @Test
    public void hotFixEntryHandsVersionAndListenerToSophix() {
        SophixStubApplication stub = new SophixStubApplication();
        // Attaching the stub to the running application is enough to configure SophixManager.
        stub.attachBaseContext(app());
        assertEquals("1.0.3", SophixManager.getInstance().getAppVersion());
        assertNotNull(SophixManager.getInstance().getPatchLoadStatusListener());
        // enableDebug is private, so it is read by reflection; false is required.
        assertFalse("patch signatures checked", (Boolean) ReflectionHelpers.getField(SophixManager.getInstance(), "enableDebug"));
    }

    @Test
    public void bootsWhereTheProcessListIsUnavailable() {
        // With no processes listed, a second application instance must still boot.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        // Created and attached by hand, so the test calls onCreate itself.
        HandsetApplication second = new HandsetApplication();
        ReflectionHelpers.callInstanceMethod(second, "attachBaseContext", ReflectionHelpers.ClassParameter.from(Context.class, app()));
        second.onCreate();
        assertTrue(second.getSerialPortUtils().opened);
        // cleanUp closes only app()'s ports, so this instance's port is closed here.
        second.getSerialPortUtils().closePort();
    }

    @Test
    public void permissionUtilReadsTheGrants() {
        shadowOf(app()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        shadowOf(app()).denyPermissions("android.permission.READ_PHONE_STATE");
        assertTrue(PermissionUtil.hasStoragePermission(app()));
        assertFalse(PermissionUtil.hasPhoneStatePermission(app()));
    }
}
