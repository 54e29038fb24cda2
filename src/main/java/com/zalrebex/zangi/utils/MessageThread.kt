/*
 * Runs an Android looper on its own thread, started from the constructor, so other threads can
 * queue Runnables on it in order. Handler() binds to this thread's looper because run calls
 * Looper.prepare first.
 */
package com.zalrebex.zangi.utils

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.util.concurrent.CountDownLatch

class MessageThread(name: String) : Thread(name) {
    private val readyLatch = CountDownLatch(1)
    @Volatile
    private var handler: Handler? = null

    init {
        this.start()
    }

    fun dispatchMessage(inputMessage: Message) {}

    override fun run() {
        Looper.prepare()
        this.handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                this@MessageThread.dispatchMessage(msg)
            }
        }
        this.readyLatch.countDown()
        Looper.loop()
    }

    fun post(runnable: Runnable) {
        this.postDelayed(runnable, 0)
    }

    fun postDelayed(runnable: Runnable, delay: Long) {
        try {
            // Blocks until run has created the handler. An interruption is swallowed and the
            // runnable is dropped.
            this.readyLatch.await()
            if (delay <= 0) this.handler?.post(runnable)
            else this.handler?.postDelayed(runnable, delay)
        } catch (e: java.lang.Exception) {
        }
    }
}
