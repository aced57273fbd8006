/*
 * Handles the system text-selection action: it forwards the selected text to MainActivity tagged
 * as a report request, then returns the same text as its result and closes at once.
 */
package com.GarvoZa.xunhuoapp.page.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.GarvoZa.xunhuoapp.MainActivity

/**
 * PROCESS_TEXT 入口。
 *
 * 把选中的文本转发给 [MainActivity]，并把原文作为结果返回。
 */
class ReportProcessTextActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra becomes an empty string, so MainActivity always receives a non-null
        // payload.
        val processText: String =
            intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString().orEmpty()

        val intentMain = Intent(this, MainActivity::class.java).apply {
            putExtra("procText.action", "report_text")   // 区分 share 入口
            putExtra("procText.payload", processText)
            // If MainActivity is already in the task, these flags clear what sits above it and
            // hand it this intent through onNewIntent instead of creating a new instance.
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        }
        startActivity(intentMain)

        // Returning the unchanged text leaves the caller's selection as it was.
        setResult(
            RESULT_OK,
            Intent().putExtra(Intent.EXTRA_PROCESS_TEXT, processText)
        )
        finish()
    }
}
