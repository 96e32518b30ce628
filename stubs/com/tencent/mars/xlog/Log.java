// Stand-in for the xlog front end (see Xlog.java): android.util.Log until setLogImp, then the
// appender.
package com.tencent.mars.xlog;

public class Log {

    private static Xlog logImp;

    public static void setLogImp(Xlog imp) {
        logImp = imp;
    }

    public static void v(String tag, String msg) {
        print(0, tag, msg);
    }

    public static void d(String tag, String msg) {
        print(1, tag, msg);
    }

    public static void i(String tag, String msg) {
        print(2, tag, msg);
    }

    public static void w(String tag, String msg) {
        print(3, tag, msg);
    }

    public static void e(String tag, String msg) {
        print(4, tag, msg);
    }

    public static void printErrStackTrace(String tag, Throwable tr, String format) {
        e(tag, format + "  " + android.util.Log.getStackTraceString(tr));
    }

    /**
     * isSync is ignored here, so every flush writes synchronously, while the library's appender
     * can also flush asynchronously.
     */
    public static void appenderFlush(boolean isSync) {
        if (logImp != null) logImp.flush();
    }

    private static void print(int level, String tag, String msg) {
        if (logImp != null) {
            logImp.write(level, tag, msg);
        } else {
            android.util.Log.println(android.util.Log.VERBOSE + level, tag, msg);
        }
    }
}
