package com.jalvovel.quickcheckcicada.handset;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.jalvovel.quickcheckcicada.handset.config.AppConfig;
import com.jalvovel.quickcheckcicada.handset.utils.DeviceInfoPrefs;
import com.jalvovel.quickcheckcicada.handset.utils.SerialPortUtils;
import com.zikang.quickcheckcicada.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the welcome screen twice, first as a WSD machine and then as a LECON machine. Each pass
 * checks the texts the screen shows from the stored home config and the no-network alert. It also
 * checks which buttons and serial START commands open the scan screen, and that clicking quite
 * sends the task to the back. The app, server, device and activity helpers come from AppTestBase.
 */
public class WelcomeTest extends AppTestBase {
    @Test
    public void showsSnVnHomeTextsAndOpensTheScanScreen() throws Exception {
        for (String sn : new String[]{"a1b2c3d4e5f6", "0a0b0c0d0e0f"}) {
            // The first letter of the SN picks the machine type, so the first pass runs as WSD and
            // the second as LECON.
            boolean wsd = sn.startsWith("a");
            AppConfig.machineType = wsd ? AppConfig.MachineType.WSD : AppConfig.MachineType.LECON;
            app().setSerialNum(sn);
            // Only the WSD fifth line is longer than 20 characters: a 20-character head plus the
            // SN. This lets the test check that the screen splits it across leftText5 and
            // leftText6.
            String fifth = wsd ? "第五行共有二十个字符要在这里分开显示出来" + sn : "第五行";
            DeviceInfoPrefs.setHomeConfig(app(), new JSONObject().put("topText", "首页" + sn).put("leftText",
                    new JSONArray().put("一").put("二").put("三").put("四").put(fifth).put("六" + sn))
                    .put("rightImgUrl", server.baseUrl() + "/img/home-" + sn + ".png").toString());
            // Only the LECON pass has no active network, and the alert check below expects the
            // screen to report that.
            if (!wsd) shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

            WelcomeActivity welcome = start(WelcomeActivity.class);
            // The SN is shown upper-cased, so a1b2c3d4e5f6 appears as A1B2C3D4E5F6. For LECON the
            // short fifth line leaves leftText6 empty, and the sixth config line lands in
            // leftText7.
            String[] expected = {"SN(设备号):" + sn.toUpperCase(), "VN(版本号):1.0.3", "首页" + sn, "一", "二", "三", "四",
                    wsd ? fifth.substring(0, 20) : fifth, wsd ? fifth.substring(20) : "", "六" + sn};
            int[] ids = {R.id.textView_sn, R.id.textView_vn, R.id.textView_title, R.id.leftText1, R.id.leftText2,
                    R.id.leftText3, R.id.leftText4, R.id.leftText5, R.id.leftText6, R.id.leftText7};
            for (int i = 0; i < ids.length; i++) {
                assertEquals(expected[i], ((TextView) welcome.findViewById(ids[i])).getText().toString());
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The network alert appears only in the LECON pass; in the WSD pass no dialog is
            // expected at all.
            assertEquals(wsd ? null : "无网络连接, 请检查网络设置。", dialog == null ? null : shadowOf(dialog).getMessage().toString());

            welcome.findViewById(R.id.button3).performClick();
            Intent scan = nextStarted();
            // button3 opens a screen only on WSD, and that intent carries examType 1; on LECON
            // nothing starts.
            assertEquals(wsd, scan != null);
            if (wsd) assertEquals("1", scan.getStringExtra("examType"));
            welcome.findViewById(R.id.button).performClick();
            scan = nextStarted();
            // button opens the scan screen on both machine types, and never with an examType.
            assertEquals(ScanQRCodeActivity.class.getName(), scan.getComponent().getClassName());
            assertNull(scan.getStringExtra("examType"));
            // The serial START command starts the scan screen asynchronously, hence awaitNext
            // instead of nextStarted; its examType follows the machine type, as with button3.
            device.send(SerialPortUtils.START_COMMAND);
            scan = awaitNext();
            assertEquals(ScanQRCodeActivity.class.getName(), scan.getComponent().getClassName());
            assertEquals(wsd ? "1" : null, scan.getStringExtra("examType"));

            welcome.findViewById(R.id.quite).performClick();
            // Clicking quite must move the task to the back, which the activity's shadow records.
            assertTrue(shadowOf(welcome).isTaskMovedToBack());
        }
    }
}
