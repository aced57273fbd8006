package com.miteria.cargo.utils

import android.util.Log

/**
 * 日志记录器，用于记录应用的日志
 **/
object LLog {
    /**
     * 日志标签前缀
     **/
    private var TAG = "CargoLog"
    /**
     * 设置日志标签前缀
     * @param tag 标签前缀
     */
    fun setTAG(tag: String) {
        // Process-wide: every later call, from any caller, uses the new prefix.
        TAG = tag
    }
    /**
     * 记录调试日志
     * @param tag 日志标签
     * @param msg 日志信息
     */
    @JvmStatic
    fun d(tag: String, msg: String?) {
        // The final tag is prefix, dot, tag: "CargoLog" and "Main" give "CargoLog.Main".
        printLog("$TAG.$tag", msg, "d")
    }
    /**
     * 记录错误日志
     * @param tag 日志标签
     * @param msg 日志信息
     */
    @JvmStatic
    fun e(tag: String, msg: String?) {
        printLog("$TAG.$tag", msg, "e")
    }
    /**
     * 记录详细日志
     * @param tag 日志标签
     * @param msg 日志信息
     */
    @JvmStatic
    fun v(tag: String, msg: String?) {
        printLog("$TAG.$tag", msg, "v")
    }
    /**
     * 记录错误日志，附带异常堆栈
     * @param tag 日志标签
     * @param msg 日志信息
     * @param throwable 异常
     */
    @JvmStatic
    fun e(tag: String, msg: String?, throwable: Throwable?) {
        // The text is built before the empty check, so a null msg becomes "null" and this overload
        // still logs.
        printLog("$TAG.$tag", "$msg\n${getStackTraceString(throwable)}", "e")
    }

    /**
     * 记录信息日志
     * @param tag 日志标签
     * @param msg 日志信息
     */
    @JvmStatic
    fun i(tag: String, msg: String?) {
        printLog("$TAG.$tag", msg, "i")
    }
    /**
     * 记录警告日志
     * @param tag 日志标签
     * @param msg 日志信息
     */
    @JvmStatic
    fun w(tag: String, msg: String?) {
        printLog("$TAG.$tag", msg, "w")
    }
    /**
     * 获取异常堆栈字符串
     * @param throwable 异常
     */
    @JvmStatic
    fun getStackTraceString(throwable: Throwable?): String {
        return Log.getStackTraceString(throwable)
    }
    /**
     * 按类型输出日志，空信息不输出
     * @param tag 日志标签
     * @param msg 日志信息
     * @param type 日志类型
     */
    @JvmStatic
    private fun printLog(tag: String, msg: String?, type: String) {
        // Null or empty messages are dropped, but whitespace-only text is still logged.
        if (msg == null || msg.isEmpty()) {
            return
        }
        // An unknown type logs nothing.
        when (type) {
            "d" -> Log.d(tag, msg)
            "e" -> Log.e(tag, msg)
            "v" -> Log.v(tag, msg)
            "i" -> Log.i(tag, msg)
            "w" -> Log.w(tag, msg)
        }
    }
}
