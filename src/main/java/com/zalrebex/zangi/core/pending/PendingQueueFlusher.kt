/*
 * Holds pending messages keyed by messageId until they are removed. While any remain, it wakes a
 * listener every four seconds so the caller can retry. enqueue starts the timer, and the tick
 * stops it once the map is empty; removeById also stops it on the last removal. Map changes and
 * timer start or stop inside enqueue and removeById run under one lock, and firstMessage tracks a
 * current head entry.
 */
package com.zalrebex.zangi.core.pending

import com.zalrebex.zangi.core.utils.Logger
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

class PendingQueueFlusher {
    /**
     * Held weakly, so the flusher does not keep the listener alive; a cleared reference just skips
     * the callback.
     */
    var listener: WeakReference<ConnectionListener>? = null
    private var timer: Timer? = null
    var firstMessage: PendingMessage? = null
        private set
    val intervalMillis: Long = 4000
    var pendingById = HashMap<String, PendingMessage>()
        private set
    private var lock = Any()

    /**
     * Runs on the timer thread. The timer stops itself once the queue is empty; the check and the
     * stop are taken under the lock, so an enqueue cannot slip in between them.
     */
    private fun notifyListener() {
        this.listener?.get()?.onConnectionChanged()
        synchronized(lock) {
            if (size() == 0) {
                stopTimer()
            }
        }
    }

    private fun startTimer() {
        if (timer != null)
            return
        onFlushTimerStart()
        // The first tick comes after intervalMillis and then repeats every intervalMillis, for
        // example at 4 s, 8 s and 12 s.
        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                notifyListener()
            }
        }, intervalMillis, intervalMillis)
    }

    private fun onFlushTimerStart() {
        if (PendingQueueConfig.isEnabled)
            Logger.info(PendingQueueConfig.queueName, "MQ -> flush timer started, ${size()} pending")
    }

    private fun stopTimer() {
        timer?.cancel()
        timer?.purge()
        timer = null
    }

    fun enqueue(pendingMessage: PendingMessage) {
        if (pendingMessage.messageId == null)
            return
        synchronized(lock) {
            startTimer()
            // A duplicate id is ignored and the first instance stays, though the timer is still
            // started.
            if (pendingById[pendingMessage.messageId!!] == null) {
                if (size() == 0)
                    firstMessage = pendingMessage
                pendingById[pendingMessage.messageId!!] = pendingMessage
            }
        }
    }

    fun size(): Int {
        return pendingById.size
    }

    fun removeMessage(pendingMessage: PendingMessage) {
        val key = pendingMessage.messageId
        removeById(key)
    }

    fun removeById(key: String?) {
        if (key == null)
            return
        synchronized(lock) {
            pendingById.remove(key)
            if (size() == 0) {
                firstMessage = null
                stopTimer()
            } else if (firstMessage?.messageId == key) {
                // The new head is whatever HashMap iteration yields first, not the next message
                // that was enqueued.
                val iterator = pendingById.iterator()
                if (iterator.hasNext()) {
                    firstMessage = iterator.next().value
                }
            }
        }
    }

    fun clear() {
        stopTimer()
        synchronized(lock) { pendingById.clear() }
    }
}
