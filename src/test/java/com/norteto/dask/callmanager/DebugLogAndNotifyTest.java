/*
 * Checks two debug helpers. SipDebugLogger must move its log to sip_debug.log.old once the file
 * grows past two megabytes. DebugNotify must keep only its latest notification, shown on a
 * high-importance channel with the launcher icon.
 */
package com.norteto.dask.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DebugLogAndNotifyTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void logRotatesToOldPastTwoMegabytes() throws Exception {
        SipDebugLogger.init(app);
        File log = SipDebugLogger.getLogFile();
        File old = new File(log.getParentFile(), "sip_debug.log.old");
        try (RandomAccessFile file = new RandomAccessFile(log, "rw")) {
            // The log is padded to exactly 2 MiB, the edge of the rotation rule.
            file.setLength(2 * 1024 * 1024);
        }
        SipDebugLogger.log("T", "fits");
        // A file of exactly 2 MiB is not yet past the limit, so this line is appended and nothing
        // rotates.
        assertFalse(old.exists());

        SipDebugLogger.log("T", "rotated");
        // The rotated file holds the padding plus "fits", so it is longer than 2 MiB, and the
        // fresh log holds only the new line.
        assertTrue(old.length() > 2 * 1024 * 1024);
        String fresh = Files.readString(log.toPath());
        assertTrue(fresh.endsWith("  [T]  rotated\n"));
        assertFalse(fresh.contains("fits"));
    }

    @Test
    public void notificationIsReplacedByTheNextOne() {
        DebugNotify.show(app, "first");
        DebugNotify.show(app, "second");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Two calls leave one notification, so the second replaced the first.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("second", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_launcher_foreground, shown.getSmallIcon().getResId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                manager.getNotificationChannel(shown.getChannelId()).getImportance());
    }
}
