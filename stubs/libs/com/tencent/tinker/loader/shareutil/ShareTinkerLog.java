/*
 * Stand-in: Tinker 1.9.14 (the served version) has no ShareTinkerLog. This one has the members the
 * app calls and hands every call on to the served com.tencent.tinker.lib.util.TinkerLog.
 */
package com.tencent.tinker.loader.shareutil;

import com.tencent.tinker.lib.util.TinkerLog;

public class ShareTinkerLog {
    public interface TinkerLogImp {
        void v(String tag, String msg, Object... args);
        void i(String tag, String msg, Object... args);
        void w(String tag, String msg, Object... args);
        void d(String tag, String msg, Object... args);
        void e(String tag, String msg, Object... args);
        void printErrStackTrace(String tag, Throwable tr, String format, Object... args);
    }

    public static void setTinkerLogImp(final TinkerLogImp imp) {
        TinkerLog.setTinkerLogImp(new TinkerLog.TinkerLogImp() {
            @Override public void v(String tag, String msg, Object... args) { imp.v(tag, msg, args); }
            @Override public void i(String tag, String msg, Object... args) { imp.i(tag, msg, args); }
            @Override public void w(String tag, String msg, Object... args) { imp.w(tag, msg, args); }
            @Override public void d(String tag, String msg, Object... args) { imp.d(tag, msg, args); }
            @Override public void e(String tag, String msg, Object... args) { imp.e(tag, msg, args); }
            @Override public void printErrStackTrace(String tag, Throwable tr, String format, Object... args) {
                imp.printErrStackTrace(tag, tr, format, args);
            }
        });
    }

    public static void v(String tag, String msg, Object... args) { TinkerLog.v(tag, msg, args); }
    public static void i(String tag, String msg, Object... args) { TinkerLog.i(tag, msg, args); }
    public static void w(String tag, String msg, Object... args) { TinkerLog.w(tag, msg, args); }
    public static void d(String tag, String msg, Object... args) { TinkerLog.d(tag, msg, args); }
    public static void e(String tag, String msg, Object... args) { TinkerLog.e(tag, msg, args); }
    public static void printErrStackTrace(String tag, Throwable tr, String format, Object... args) {
        TinkerLog.printErrStackTrace(tag, tr, format, args);
    }
}
