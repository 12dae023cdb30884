package com.jalvovel.quickcheckcicada.handset;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvovel.quickcheckcicada.handset.utils.DeviceInfoPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.IdCardReader;
import standin.UsbSensor;

/**
 * The start: does the Android host's part. It launches the manifest's launcher activity, then each activity the app
 * starts, advancing the main looper through the app's own delays, prints each screen and its visible texts, and stops
 * on the welcome screen. The cloud is the server stand-in on 127.0.0.1; the serial device answers nothing, so the SN is
 * the one an earlier run stored; the device stand-ins (USB sensor, ID-card reader) are registered, with nothing plugged
 * in.
 */
@Config(shadows = {UsbSensor.Connection.class, IdCardReader.Engine.class, IdCardReader.Decoder.class, IdCardReader.NoSu.class})
public class AppStartExample extends AppTestBase {
    @Test
    public void start() throws Exception {
        server.machines.add("1704b1010816");
        server.homeTexts.put("1704b1010816", new String[]{"欢迎使用", "第一行", "第二行", "第三行", "第四行",
                "第五行的文字比较长，它在第二十个字符处分成两行显示出来", "第六行", "请扫描二维码", "快速检测"});
        // This is the first app() call, so the application starts here, with serial wires in place
        // and the SN stored before any activity runs.
        DeviceInfoPrefs.setDeviceSn(app(), "1704b1010816");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity finds the manifest's launcher entry; the intent is then made explicit
        // with that component.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        Intent intent = launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // The ten-screen cap ends the walk even if screens keep starting each other.
        for (int screens = 0; screens < 10 && intent != null; screens++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            Intent next = null;
            // The budget is 120000 ms of looper time in 100 ms steps, so at most 1200 rounds.
            // WelcomeActivity skips the loop, so next stays null and the walk stops there.
            for (int ms = 0; ms < 120000 && next == null && type != WelcomeActivity.class; ms += 100) {
                advance(100);
                // Real sleep lets the app's worker threads, such as network calls, make progress
                // between simulated clock steps.
                Thread.sleep(5);
                next = nextStarted();
                if (next != null && next.getComponent() == null) next = null; // the permission request, no screen of the app
            }
            System.out.println("== " + type.getSimpleName());
            print(activity.getWindow().getDecorView());
            // A null intent ends the outer loop after this screen is printed.
            intent = next;
        }
    }

    // Prints the texts of a view tree depth first.
    private static void print(View view) {
        // A view that is INVISIBLE or GONE hides its whole subtree, so the children are not
        // visited.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and EditTexts are TextViews too, so their labels are printed; empty texts are
        // skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
