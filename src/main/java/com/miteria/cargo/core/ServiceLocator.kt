/*
 * App-wide holders that must be assigned before any read, or lateinit access throws.
 */
package com.miteria.cargo.core

import android.content.Context
import android.os.Looper
import androidx.lifecycle.LifecycleCoroutineScope

object ServiceLocator {
    lateinit var context: Context
    lateinit var threadLooper: Looper
    lateinit var lifecycleScope: LifecycleCoroutineScope
}
