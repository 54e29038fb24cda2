/*
 * Runs callback on a java.util.Timer thread every period milliseconds while resumed, with the
 * first run right away. pause cancels the timer and drops it, so the next resume builds a new
 * Timer.
 */
package com.zalrebex.zangi.core.utils

import java.util.Timer
import java.util.TimerTask

class PeriodicTimer(private var period: Long) {
    private var timer: Timer? = null
    private var state = TimerState.suspended
    var callback: (() -> Unit)? = null

    private val ensureTimer: Timer?
        get() {
            if (timer == null) {
                timer = Timer().apply {
                    schedule(object : TimerTask() {
                        override fun run() {
                            // callback is read on each tick, so replacing it takes effect on the
                            // next run, and null makes the tick do nothing.
                            callback?.invoke()
                        }
                    }, 0, period)
                }
            }
            return timer
        }

    fun resume() {
        if (state == TimerState.resumed) {
            return
        }
        state = TimerState.resumed
        // creating the timer starts the periodic callback
        ensureTimer
    }

    fun pause() {
        if (state == TimerState.suspended) {
            return
        }
        state = TimerState.suspended
        timer?.cancel()
        timer = null
    }
}
