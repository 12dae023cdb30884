/*
 * Tests the update flow. When the server offers a newer version, launching leads after 2000 ms to
 * VersionUpdateConfirmActivity. From there VersionUpdateActivity downloads the APK into
 * AppConfig.downloadDir and asks to install it through the fileprovider URI. The other choices
 * return to WelcomeActivity, and a failed download shows UpdateFailActivity. Robolectric records
 * started intents instead of running them, so each next screen is built from the intent the app
 * started.
 */
package com.jalvovel.quickcheckcicada.handset;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvovel.quickcheckcicada.handset.config.AppConfig;
import com.zikang.quickcheckcicada.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.CloudServer.AppVersion;

public class UpdateTest extends AppTestBase {
    private VersionUpdateConfirmActivity offer() throws Exception {
        launch();
        advance(2000);
        // Builds the confirm screen from the intent the launch started.
        return Robolectric.buildActivity(VersionUpdateConfirmActivity.class, awaitNext()).setup().get();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void assertScreen(Class<?> expected, Intent started) {
        assertEquals(expected.getName(), started.getComponent().getClassName());
    }

    @Test
    public void mandatoryOrChosenUpdateDownloadsAndInstallsTheApk() throws Exception {
        Intent install = null;
        // Version 4 is mandatory (flag "1") and version 5 optional (flag "0"). Each pass adds a
        // higher version, so the second offer shows V5.
        for (int code = 4; code <= 5; code++) {
            byte[] apk = new byte[5000 * code];
            // The APKs are 20,000 bytes of 4 and 25,000 bytes of 5, so a mixed-up file would fail
            // the byte comparison.
            Arrays.fill(apk, (byte) code);
            server.versions.put(code, new AppVersion(code, "新功能|修复" + code, code == 4 ? "1" : "0", apk));
            VersionUpdateConfirmActivity confirm = offer();
            View screen = confirm.getWindow().getDecorView();
            assertEquals("发现新版本V" + code, text(screen, R.id.textView_title));
            // The bar in the release note becomes a line break.
            assertEquals("新功能\n修复" + code, text(screen, R.id.textView_release_note));
            if (code == 4) {
                assertEquals(View.GONE, screen.findViewById(R.id.button_optional_update).getVisibility());
                advance(1000);
                // After 1000 ms the countdown shows 9, so it counts down from 10.
                assertEquals("9秒后自动更新", text(screen, R.id.mandatory_remind_text));
                // A further 9500 ms makes 10,500 in all, past the 10 s, so the download screen has
                // started without any click.
                advance(9500);
            } else {
                assertEquals(View.GONE, screen.findViewById(R.id.button_mandatory_update).getVisibility());
                screen.findViewById(R.id.button_optional_update).performClick();
            }
            Intent download = nextStarted();
            assertScreen(VersionUpdateActivity.class, download);
            VersionUpdateActivity update = Robolectric.buildActivity(VersionUpdateActivity.class, download).setup().get();
            // The download screen starts the install intent itself once the file is complete.
            install = awaitNext();
            ProgressBar bar = update.findViewById(R.id.progressBar_VersionUpdate);
            waitFor("full progress", () -> bar.getProgress() == 100);
            // The saved file is named after the last path segment of the download URL.
            String name = Uri.parse(download.getStringExtra("url")).getLastPathSegment();
            assertArrayEquals(apk, Files.readAllBytes(new File(AppConfig.downloadDir, name).toPath()));
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
            assertEquals("com.zikang.quickcheckcicada.fileprovider", install.getData().getAuthority());
            assertEquals(name, install.getData().getLastPathSegment());
        }
        // Version 5 is already downloaded, so choosing update goes straight to install with the
        // same URI and no new download.
        offer().findViewById(R.id.button_optional_update).performClick();
        Intent again = nextStarted();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, again.getAction());
        assertEquals(install.getData(), again.getData());
    }

    @Test
    public void nextTimeIgnoreAndFailedDownload() throws Exception {
        server.versions.put(4, new AppVersion(4, "说明", "0", new byte[]{4}));
        VersionUpdateConfirmActivity confirm = offer();
        advance(1000);
        // The optional offer counts down from 120 s, so it shows 119 after one second.
        assertEquals("下次再说(119秒)", text(confirm.getWindow().getDecorView(), R.id.button_optional_next_time));
        confirm.findViewById(R.id.button_optional_next_time).performClick();
        assertScreen(WelcomeActivity.class, nextStarted());
        confirm.findViewById(R.id.button_optional_ignore).performClick();
        assertScreen(WelcomeActivity.class, nextStarted());
        // Ignore stores the offered version code as text under IgnoreVersion.
        assertEquals("4", confirm.getSharedPreferences("versionSettings", 0).getString("IgnoreVersion", null));

        // Makes the APK download unreachable, so the download screen must start
        // UpdateFailActivity.
        server.unreachable.add(".apk");
        confirm.findViewById(R.id.button_optional_update).performClick();
        Robolectric.buildActivity(VersionUpdateActivity.class, nextStarted()).setup();
        Intent failed = awaitNext();
        assertScreen(UpdateFailActivity.class, failed);
        Robolectric.buildActivity(UpdateFailActivity.class, failed).setup();
        server.unreachable.clear();
        // The server has no app-9.apk, so this download gets a 404.
        Robolectric.buildActivity(VersionUpdateActivity.class, new Intent().putExtra("url", server.baseUrl() + "/apk/app-9.apk")).setup();
        assertScreen(UpdateFailActivity.class, awaitNext());
        // A 404 must leave no partial file behind.
        assertFalse("nothing saved from a 404", new File(AppConfig.downloadDir, "app-9.apk").exists());

        // Version 4 is now ignored, so a new launch goes to WelcomeActivity instead of the offer.
        launch();
        advance(2000);
        assertScreen(WelcomeActivity.class, awaitNext());
    }
}
