/*
 * Wraps JPush calls for initialization, stopping and alias binding, each made with the application
 * context. initJPush also triggers vivo push initialization, so one call starts both channels.
 */
package com.GarvoZa.xunhuoapp.integrations.push

import android.content.Context
import android.util.Log

import cn.jpush.android.api.JPushInterface

/**
 * 1. 初始化极光
 * 2. 完成别名绑定 / 解绑
 * 3. 停止推送
 */
object XkJPushHelper {

    /** 初始化极光推送 */
    fun initJPush(context: Context) {
        val appCtx = context.applicationContext

        /* 初始化极光 */
        JPushInterface.init(appCtx)

        // The registration id is read right after init and is only logged here. It may still be
        // empty at this point.
        val rid = JPushInterface.getRegistrationID(appCtx)
        Log.d("JPUSH", "init ok, rid=$rid")
        XkApp.initVivoPush(appCtx)
    }

    /** 停用极光推送 */
    fun stop(context: Context) {
        Log.d("JPUSH", "stop ok")
        JPushInterface.stopPush(context.applicationContext)
    }

    /** 绑定别名 */
    fun bindAlias(context: Context, alias: String) {
        // Sequence 0 is passed, and the outcome arrives asynchronously in
        // XkJPushReceiver.onAliasOperatorResult, which only logs it.
        JPushInterface.setAlias(context.applicationContext, 0, alias)
        Log.d("JPUSH", "setAlias=$alias")
    }

    fun unbindAlias(context: Context) {
        JPushInterface.deleteAlias(context.applicationContext, 0)
        Log.d("JPUSH", "deleteAlias")
    }
}
