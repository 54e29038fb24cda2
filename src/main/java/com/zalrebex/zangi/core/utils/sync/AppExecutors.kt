package com.zalrebex.zangi.core.utils.sync

import android.os.Handler
import android.os.Looper

object AppExecutors {

    /**
     * Runs the action once, delayMs after the last trigger: triggers that come sooner push the
     * run back and only the last value is handed on.
     */
    class DebouncingTimer<T>(private val delayMs: Long, private val action: (T?) -> Unit) {
        private val handler = Handler(Looper.getMainLooper())
        private var pending: T? = null
        private val runnable = Runnable {
            val value = synchronized(this) { pending.also { pending = null } }
            action(value)
        }

        constructor(delayMs: Long, action: () -> Unit) : this(delayMs, { _: T? -> action() })

        fun trigger(value: T) {
            synchronized(this) {
                pending = value
            }
            handler.removeCallbacks(runnable)
            handler.postDelayed(runnable, delayMs)
        }
    }
}
