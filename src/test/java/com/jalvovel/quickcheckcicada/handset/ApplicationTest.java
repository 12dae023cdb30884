package com.jalvovel.quickcheckcicada.handset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;

import com.jalvovel.quickcheckcicada.handset.config.AppConfig;
import com.jalvovel.quickcheckcicada.handset.utils.LekangSerialPort;

import org.junit.Test;

public class ApplicationTest extends AppTestBase {
    @Test
    public void bootsWithPortByMachineTypeFontAndDownloadFolder() {
        Typeface monospace = Typeface.MONOSPACE;
        HandsetApplication app = app();
        assertTrue(app.getSerialPortUtils() instanceof LekangSerialPort);
        assertTrue(app.getSerialPortUtils().opened);
        assertFalse("no serial screen above Android 6", AppConfig.useSerialPortScreen);
        assertNotSame(monospace, Typeface.MONOSPACE);
        assertEquals(app.getExternalFilesDir("Download") + "/xiaoqi", AppConfig.downloadDir);
    }
}
