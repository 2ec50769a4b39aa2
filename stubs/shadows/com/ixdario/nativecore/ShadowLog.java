/*
 * Robolectric shadow for Log's native logging: initLog appends to <tag>.log under path and returns
 * -1 when the directory or file cannot be opened, its level argument is ignored, and writeLog
 * drops messages until a file is open.
 */
package com.ixdario.nativecore;

import com.ixdario.utils.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the native "bylog" library behind com.ixdario.utils.Log (absent here): initLog
 * opens &lt;path&gt;/&lt;tag&gt;.log for appending, writeLog adds one line per message.
 */
@Implements(Log.class)
public class ShadowLog {
    private static final String[] LEVELS = {"D", "I", "W", "E"};
    private static Writer writer;
    private static boolean showSource;

    @Implementation
    protected static synchronized int initLog(boolean showSource, int level, String tag, String path) {
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return -1;
        }
        try {
            if (writer != null) {
                writer.close();
            }
            writer = new FileWriter(new File(dir, tag + ".log"), true);
        } catch (IOException e) {
            writer = null;
            return -1;
        }
        ShadowLog.showSource = showSource;
        return 0;
    }

    @Implementation
    protected static synchronized void writeLog(int level, String tag, String source, String msg) {
        if (writer == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try {
            writer.write(time + " " + LEVELS[level] + "/" + tag + (showSource ? " " + source : "") + ": " + msg + "\n");
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
