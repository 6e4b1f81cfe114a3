package com.norteto.dask.callmanager;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Λεπτομερές logger μόνο για SIP debugging.
 * Γράφει σε external app-files (ή στα internal files αν δεν υπάρχουν): sip_debug.log
 */
public class SipDebugLogger {

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes. Rotation happens only once this is exceeded, so the file
     * can run one line over.
     */
    private static final long   MAX_FILE_SIZE = 2 * 1024 * 1024; // 2 MB
    private static final String FILE_NAME     = "sip_debug.log";
    private static final String TAG           = "SipDebugLogger";
    private static File logFile;


    private static final SimpleDateFormat TS_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

    private static final Object lock = new Object();

    /**
     * Only the first call sets the path; later calls and contexts are ignored.
     */
    public static synchronized void init(Context ctx) {
        if (logFile != null) return; // ήδη αρχικοποιήθηκε

        File dir = ctx.getExternalFilesDir(null);
        if (dir == null) {                            // fallback αν δεν υπάρχει external storage
            dir = ctx.getFilesDir();
        }
        logFile = new File(dir, FILE_NAME);
        Log.i(TAG, "SIP debug log path: " + logFile.getAbsolutePath());

    }

    /**
     * Κύρια μέθοδος logging.
     */
    public static void log(String tag, String message) {
        // Before init, messages are lost and only a warning goes to logcat.
        if (logFile == null) {
            Log.w(TAG, "init() δεν κλήθηκε ακόμα, χάνεται: " + message);
            return;
        }

        // The lock serialises rotation and writes and guards the shared SimpleDateFormat, which is
        // not thread-safe.
        synchronized (lock) {
            rotateIfNeeded();

            String line = TS_FORMAT.format(new Date()) + "  [" + tag + "]  " + message + "\n";

            // The file is opened and closed for each line, so every line is flushed at once.
            try (FileWriter fw = new FileWriter(logFile, /*append*/ true)) {
                fw.write(line);
            } catch (IOException e) {
                Log.e(TAG, "Αποτυχία εγγραφής log", e);
            }
        }
    }

    /** Αν το αρχείο ξεπέρασε το όριο μεγέθους, το μετονομάζει σε .old και ξεκινά νέο. */
    private static void rotateIfNeeded() {
        // Keeps at most one previous file, about 4 MB on disk in all, because an existing .old is
        // deleted first.
        if (!logFile.exists() || logFile.length() <= MAX_FILE_SIZE) return;

        File old = new File(logFile.getParentFile(), FILE_NAME + ".old");
        if (old.exists()) old.delete();
        logFile.renameTo(old);
    }

    public static File getLogFile() { return logFile; }
}
