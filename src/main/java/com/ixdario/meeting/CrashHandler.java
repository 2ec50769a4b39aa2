/*
 * Records uncaught exceptions to disk. init installs the single instance as the default handler
 * and remembers the one it replaced. setToxID supplies the ID written into each report.
 * uncaughtException writes one file per crash under crashDir, then chains to the remembered
 * handler. init must run before a crash, since crashDir and context come from it.
 */
package com.ixdario.meeting;

import android.content.Context;
import android.os.Build;

import com.ixdario.utils.CommonUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes every uncaught exception as a file into the crash folder (time, device, app version, own
 * ID, thread and stack trace), then hands it to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler instance = new CrashHandler();

    private Context context;
    private String crashDir;
    private String toxID = "";
    private Thread.UncaughtExceptionHandler previousHandler;
    /** Set while this thread's crash is being handled: a chain of handlers that leads back here ends here. */
    private final ThreadLocal<Boolean> handling = new ThreadLocal<>();

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context, String crashDir) {
        this.context = context;
        this.crashDir = crashDir;
        // Without this check, a second init would make this instance its own previous handler and
        // loop on every crash.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public void setToxID(String toxID) {
        this.toxID = toxID;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // A crash while a crash is being handled on the same thread, for instance inside the
        // previous handler, is dropped here rather than handled again.
        if (handling.get() != null) {
            return;
        }
        handling.set(true);
        Date now = new Date();
        // Millisecond precision in the name (pattern yyyyMMdd_HHmmss_SSS) keeps two crashes in the
        // same second from writing to one file.
        String name = "crash_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(now) + ".log";
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(crashDir, name)))) {
            writer.println("Time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now));
            writer.println("Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                    + " (API " + Build.VERSION.SDK_INT + ")");
            writer.println("App: " + CommonUtils.getVersionName(context) + " (" + CommonUtils.getVersionCode(context) + ")");
            writer.println("ID: " + toxID);
            writer.println("Thread: " + thread.getName());
            writer.println();
            throwable.printStackTrace(writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The try-with-resources has already closed the file, so the report is complete before the
        // previous handler runs.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
        // Cleared so that a later crash on this thread, if the thread goes on, is handled again.
        handling.remove();
    }
}
