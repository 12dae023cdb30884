package com.jalvovel.quickcheckcicada.handset;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.jalvovel.quickcheckcicada.handset.config.AppConfig;
import com.jalvovel.quickcheckcicada.handset.utils.SerialPortUtils;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import standin.CloudServer;

/** Points the app at the server stand-in before the application starts (it starts on first use), and cleans up after. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTestBase {
    protected CloudServer server;
    /**
     * Every wire handed out, so cleanUp can close them all.
     */
    private final List<SerialWire> wires = new ArrayList<>();
    /**
     * Set on the first app() call; guards wiring and tells cleanUp whether the application exists.
     */
    private boolean started;

    @Before
    public void pointAppAtServer() throws Exception {
        server = new CloudServer();
        AppConfig.siteUrl = server.baseUrl();
        AppConfig.apiBaseUrl = server.baseUrl();
        AppConfig.socketUrl = server.socketUrl();
        ReflectionHelpers.setStaticField(com.jalvovel.quickcheckcicada.handset.utils.LogUtils.class, "uploadUrl", server.baseUrl() + "/equipment/log");
        // The log folder as a new process computes it, in this test's external storage.
        String logDir = android.os.Environment.getExternalStorageDirectory() + "/Logger/";
        ReflectionHelpers.setStaticField(com.jalvovel.quickcheckcicada.handset.utils.LogUtils.class, "logDir", logDir);
        // logFilePath is derived from the same logDir, so both point into this test's storage.
        ReflectionHelpers.setStaticField(com.jalvovel.quickcheckcicada.handset.utils.LogUtils.class, "logFilePath", logDir + "logs_0.csv");
        AppConfig.machineType = AppConfig.MachineType.WSD;
        AppConfig.useSerialPortScreen = true;
        AppConfig.productionMode = false;
    }

    /** The device's end of the app's serial port and of the serial screen (Android 6 and older). */
    protected SerialWire device, screen;

    /** The application, started on first call, with the machine's serial ports wired as its type and Android version make them. */
    protected HandsetApplication app() {
        if (!started) {
            started = true;
            // Android 6 is API 23, so old is true up to and including it.
            boolean old = Build.VERSION.SDK_INT <= 23;
            try {
                // A test can wire its own port before app(), and this keeps that wire.
                if (device == null) {
                    // Any type but HANDSET, on newer Android, gets ttyS4. Otherwise the port is
                    // ttyS1 when useTtyS1 is set, else ttyS3; a HANDSET above API 23 with useTtyS1
                    // false gets ttyS3.
                    device = wire(AppConfig.machineType != AppConfig.MachineType.HANDSET && !old ? "ttyS4"
                            : AppConfig.useTtyS1 ? "ttyS1" : "ttyS3");
                }
                if (old && screen == null) screen = wire("ttyS6");
            } catch (Exception e) {
                // Wraps the checked exception so a wiring failure fails the test.
                throw new AssertionError(e);
            }
        }
        // Wires exist before this access creates the application, so the app finds its ports while
        // starting.
        return (HandsetApplication) RuntimeEnvironment.getApplication();
    }

    /** Starts the app, then the activity as Android would (created, started, resumed, visible). */
    protected <T extends Activity> T start(Class<T> activity) {
        // Called first so the ports are wired before the activity can open them.
        app();
        return Robolectric.buildActivity(activity).setup().get();
    }

    /** Starts the activity the intent names. */
    protected <T extends Activity> T start(Class<T> activity, Intent intent) {
        app();
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** A serial wire for /dev/NAME; call it before app() when the app should find the port at start. */
    protected SerialWire wire(String name) throws Exception {
        // Registered before return, so it is closed even if the test fails afterwards.
        SerialWire wire = new SerialWire(name);
        wires.add(wire);
        return wire;
    }

    /** Runs the main looper, in real time, until the condition holds (10 s at most). */
    protected void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, not looper time; advance does not move it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // idle() runs only tasks due now without moving the clock, so delayed tasks still need
            // advance.
            shadowOf(Looper.getMainLooper()).idle();
            // The pause gives serial and network threads real time to deliver.
            Thread.sleep(10);
        }
    }

    /** Advances the main looper's clock by the app's own delays. */
    protected void advance(long millis) {
        // Moves the paused clock forward and runs every task whose delay falls within those
        // milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Starts the manifest's launcher activity as Android does (storage permission granted). */
    protected Activity launch() throws Exception {
        // Grants storage before the launcher activity exists, so it never has to ask.
        shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        android.content.pm.ActivityInfo info = app().getPackageManager().resolveActivity(main, 0).activityInfo;
        return Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), main.setClassName(info.packageName, info.name)).setup().get();
    }

    /** Waits (main looper running) for the next activity the app starts and returns its intent. */
    protected Intent awaitNext() throws InterruptedException {
        Intent[] next = new Intent[1];
        // The array lets the lambda keep the intent it took, because nextStarted hands each intent
        // out only once.
        waitFor("the next screen", () -> (next[0] = nextStarted()) != null);
        return next[0];
    }

    /** The next activity the app started, or null. */
    protected Intent nextStarted() {
        // Robolectric removes the intent it returns, so repeated calls walk through started
        // activities in order.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @After
    public void cleanUp() throws Exception {
        // Skipped when app() never ran, so cleanup does not start the application just to close
        // ports.
        if (started) {
            SerialPortUtils port = app().getSerialPortUtils();
            // The app's own ports are closed before the device ends of the wires below.
            if (port != null && port.opened) port.closePort();
            if (app().getSerialPortScreenUtils() != null && app().getSerialPortScreenUtils().opened) {
                app().getSerialPortScreenUtils().closePort();
            }
        }
        for (SerialWire wire : wires) wire.close();
        server.stop();
        // Clears the adapters into a thread-safe list: threads a test leaves behind may still log while the next test adds its own.
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(Logger.class, "printer"), "logAdapters", new java.util.concurrent.CopyOnWriteArrayList<>());
    }
}
