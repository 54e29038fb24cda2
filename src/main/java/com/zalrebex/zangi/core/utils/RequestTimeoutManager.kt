/*
 * Tracks pending requests by their creation time in whole seconds, and reports each one to the
 * delegate once it has been pending for timeoutSeconds. The first addRequest starts a
 * java.util.Timer, which calls removeExpired once a second on its own thread. The timer stops when
 * the list empties or clearRequests runs. Expired requests are removed under the instance lock,
 * then passed to onFinish outside it, which forwards them to the delegate on the timer thread.
 */
package com.zalrebex.zangi.core.utils

import java.util.Timer
import java.util.TimerTask

/**
 * We use timestamp for detecting timeouted requests.
 */
class RequestTimeoutManager (private val delegate: RequestFinishListener) : RequestFinishListener {
    private val tag: String? = RequestTimeoutManager::class.java.canonicalName
    private var timer: Timer? = null
    val objects = ArrayList<Timestamped>()
    val requestCount: Int
        get() = objects.size
    private var timeoutSeconds: Long = 5

    private fun removeExpired() {
        val currrentTimestamp = System.currentTimeMillis() / 1000
        val removedObjects = ArrayList<Timestamped>()
        synchronized(this) {
            val itr: MutableIterator<Timestamped> = objects.iterator()
            while (itr.hasNext()) {
                val currObject = itr.next()
                // Example: a request created at second 100 with the default timeout of 5 expires
                // on the first tick at or after second 105.
                if (currObject.createTime + timeoutSeconds <= currrentTimestamp) {
                    removedObjects.add(currObject)
                    itr.remove()
                }
            }
            // Once stopped here, the timer is null, so the next addRequest starts a new Timer.
            if (objects.size == 0) {
                stopTimer()
            }
        }

        for (request in removedObjects) {
            onFinish(request)
        }
    }

    private fun startTimer() {
        if (timer != null) return
        Logger.info(tag, "init timer")
        timer = Timer()
        val task: TimerTask = object : TimerTask() {
            override fun run() {
                removeExpired()
            }
        }
        timer?.schedule(task, 1000, 1000)
    }

    private fun stopTimer() {
        timer?.cancel()
        timer?.purge()
        timer = null
    }

    @Synchronized
    fun addRequest(request: Timestamped) {
        startTimer()

        var needAdd = true
        for (item in objects) {
            // A request equal to one already tracked restarts that request's clock instead of
            // being added twice.
            if (item == request) {
                item.createTime = System.currentTimeMillis() / 1000
                needAdd = false
            }
        }

        if (needAdd) {
            request.createTime = System.currentTimeMillis() / 1000
            objects.add(request)
        }
    }

    @Synchronized
    fun clearRequests() {
        stopTimer()
        objects.clear()
    }

    /**
     * @param timeoutSeconds seconds for detecting expired
     */
    fun setTimeoutSeconds(timeoutSeconds: Long) {
        this.timeoutSeconds = timeoutSeconds
    }

    override fun onFinish(request: Timestamped) {
        delegate.onFinish(request)
    }
}
