/*
 * Handles the text-selection "share long text" action. It passes the selected text to MainActivity
 * tagged as a long-text share, then finishes at once without setting a result.
 */
package com.GarvoZa.xunhuoapp.page.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.GarvoZa.xunhuoapp.MainActivity

/**
 * PROCESS_TEXT 入口（系统文本选择菜单的“分享长文本”）。
 * 把选中的文本作为 payload 交给 [MainActivity]。
 */
class ShareProcessTextActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("SharePTAct", "onCreate called")

        // A missing extra yields an empty payload rather than null.
        val selectedText: String = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)
            ?.toString().orEmpty()
        Log.i("SharePTAct", "selectedText=$selectedText")

        val intentMain = Intent(this, MainActivity::class.java).apply {
            putExtra("procText.action", "share_long_text")
            putExtra("procText.payload", selectedText)
            // An existing MainActivity in the task receives this intent through onNewIntent rather
            // than a new copy being started.
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        }
        startActivity(intentMain)

        // No result is set, so the caller gets RESULT_CANCELED.
        finish()
    }
}
