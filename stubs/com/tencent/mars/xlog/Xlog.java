// Stand-in for the xlog appender, which no registry here serves: only the members that the
// library calls. It writes plain text lines (no compression, no encryption: pubKey is unused)
// to <logDir>/<namePrefix>_yyyyMMdd.xlog.
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Xlog {

    private static int level = 0;
    private static File logDir;
    private static String namePrefix = "";
    private static boolean consoleOpen = true;
    private static final StringBuilder buffer = new StringBuilder();

    /**
     * isLoadLib, mode and cacheDir are ignored here: no native library loads and nothing is
     * cached. The library, by contrast, uses mode to choose synchronous or asynchronous appending.
     */
    public static void open(boolean isLoadLib, int level, int mode, String cacheDir, String logDir,
                            String namePrefix, String pubKey) {
        Xlog.level = level;
        Xlog.logDir = new File(logDir);
        Xlog.logDir.mkdirs();
        Xlog.namePrefix = namePrefix;
    }

    public static void setConsoleLogOpen(boolean open) {
        consoleOpen = open;
    }

    /** Levels: 0 verbose, 1 debug, 2 info, 3 warning, 4 error. */
    void write(int lineLevel, String tag, String msg) {
        if (lineLevel < level) return;
        if (consoleOpen) android.util.Log.println(android.util.Log.VERBOSE + lineLevel, tag, msg);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        synchronized (buffer) {
            buffer.append('[').append("VDIWE".charAt(lineLevel)).append("][").append(time)
                    .append("][").append(tag).append("] ").append(msg).append('\n');
        }
    }

    void flush() {
        if (logDir == null) return;
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        synchronized (buffer) {
            try (FileWriter writer = new FileWriter(new File(logDir, namePrefix + "_" + day + ".xlog"), true)) {
                writer.write(buffer.toString());
                buffer.setLength(0);
            } catch (IOException e) {
                android.util.Log.e("Xlog", "flush failed", e);
            }
        }
    }
}
