/*
 * Coordinates file transfer workers keyed by user id, holding running ones in workers and queuing
 * the rest in pendingWorkers until a running one completes or is removed, or the transfer lock is
 * lifted. startFileWorker is the entry point. A request whose key is already known updates and
 * restarts the existing instance. Otherwise the new worker is prepared, queued or started
 * according to its onlyForPrepare and onlySave options and maxWorkersCount. Each start and
 * progress callback stamps activityTime. onTimerFired stops the timer and cancels or fails
 * prepared workers once idle time exceeds timerTimeOut.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.extensions.count
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.runOnBackgroundThread
import com.zalrebex.zangi.core.utils.runOnMainThread
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap

object ZFileWorkerManager {

    /**
     * RefreshTimerAction creates this and invalidateTimer clears it, both under timerSyncObj; null
     * means no idle check is scheduled.
     */
    internal var timer: Timer? = null
    internal var timerSyncObj = Any()

    /**
     * Wall-clock millis of the last start, completion or progress callback; isTimeOut measures
     * idle time from here.
     */
    private var activityTime: Long = 0
    /**
     * While true, startNewWorker queues workers instead of starting them, and
     * startFromPendingWorkers starts nothing.
     */
    private var _lockAllTransfers: Boolean = false

    private val workers = ConcurrentHashMap<String, FileWorker>()
    /**
     * Holds workers waiting behind the running limit or the lock, plus onlyForPrepare and onlySave
     * workers that are prepared but not started.
     */
    private val pendingWorkers = ConcurrentHashMap<String, FileWorker>()

    /**
     * Maps the status to an action: transferCancel cancels, transferFaildByEncryption fails with
     * encrypt, and any other status, including null, fails with close. The worker is not removed
     * from either map here.
     */
    private fun cancelWorker(worker: FileWorker, status: MessageTransferStatus?) {
        if (status == MessageTransferStatus.transferCancel) {
            Logger.error(TAG, "cancel worker id = " + worker.id)
            worker.cancel()
        } else if (status == MessageTransferStatus.transferFaildByEncryption) {
            Logger.error(TAG, "faild worker id = " + worker.id + " encrypt")
            worker.faild(FileWorkerError.encrypt)
        } else {
            Logger.error(TAG, "faild worker id = " + worker.id + " close")
            worker.faild(FileWorkerError.close)
        }
    }

    /**
     * Timed-out downloads are cancelled; every other worker fails with close, because
     * transferFailed falls into cancelWorker's default branch.
     */
    private fun cancelWorkerFromTimer(worker: FileWorker) {
        if (worker is FileDownloadWorker) {
            cancelWorker(worker, MessageTransferStatus.transferCancel)
        } else {
            cancelWorker(worker, MessageTransferStatus.transferFailed)
        }
    }

    /**
     * Only prepared workers that are neither onlyForPrepare nor onlySave are stopped.
     */
    private fun cancelWorkersFromTimer(dict: ConcurrentHashMap<String, FileWorker>) {
        try {
            val keys = dict.keys
            for (key in keys) {
                val worker = dict[key]
                if (worker != null) {
                    if (worker.option.onlyForPrepare ||
                            worker.option.onlySave ||
                            !worker.isPrepared) {
                        continue
                    }
                    cancelWorkerFromTimer(worker)
                }
            }
        } catch (e: Exception) {
            // retry when the map changed during iteration
            cancelWorkersFromTimer(dict)
        }

    }

    /**
     * Cancelling and then nulling lets the next refreashTimer call create a fresh timer.
     */
    private fun invalidateTimer() {
        synchronized(timerSyncObj) {
            if (timer != null) {
                timer?.cancel()
                timer?.purge()
                timer = null
            }
        }
    }

    /**
     * Example: if now is activityTime + timerTimeOut + 1, this is true; at exactly timerTimeOut it
     * is still false.
     */
    private fun isTimeOut(): Boolean {
        return System.currentTimeMillis() - activityTime > FileWorkerOption.timerTimeOut
    }

    /**
     * _tempWorker's partNumberForDownload chooses what to reset on worker. At the last index
     * (count - 1), all parts are readied; otherwise only that part is. Example: with count 5, part
     * 4 readies all parts and part 2 readies only part 2. With count 0 and part -1 the values
     * match, but the -1 check readies nothing.
     */
    private fun makePartsReadyForWork(worker: FileWorker, _tempWorker: FileWorker?) {
        if (_tempWorker?.partNumberForDownload == _tempWorker?.count?.minus(1)) {
            if (_tempWorker?.partNumberForDownload != -1) {
                Logger.info(TAG, "make all parts ready id = " + worker.id)
                worker.makePartsToReadyForDownload()
            }
        } else {
            _tempWorker?.partNumberForDownload?.let { worker.makePartToReadyForDownload(it) }
        }
    }

    /**
     * While activity is recent the timer keeps running. Once idle, the timer is stopped first so
     * the next refreashTimer restarts it; with both maps empty nothing more happens.
     */
    internal fun onTimerFired() {
        if (!isTimeOut()) {
            return
        }
        Logger.info(TAG, "on timer fired")
        invalidateTimer()
        if (pendingWorkers.count() == 0 && workers.count() == 0) {
            Logger.info(TAG, "on timer fired don't have workers")
            return
        }
        runOnBackgroundThread(StopTransferAction)
    }

    /**
     * The worker is queued before the limit check, so it counts toward pendingWorkers itself. At
     * the limit it stays queued unprepared; if prepare leaves it unprepared, it is dropped from
     * the queue.
     */
    private fun prepareNewWorker(worker: FileWorker) {
        pendingWorkers[worker.user.id] = worker
        if (workers.count() >= FileWorkerOption.maxWorkersCount || pendingWorkers.count() >= FileWorkerOption.maxWorkersCount) {
            return
        }
        worker.prepare()
        if (!worker.isPrepared) {
            pendingWorkers.remove(worker.user.id)
        }
    }

    /**
     * Unlike prepareNewWorker, this ignores the limit and keeps the worker queued even if prepare
     * fails, then readies parts using its own partNumberForDownload.
     */
    private fun prepareSpoildWorker(worker: FileWorker) {
        pendingWorkers[worker.user.id] = worker
        worker.prepare()
        makePartsReadyForWork(worker, worker)
    }

    /**
     * Updates the queued instance from the new request. A request that is not onlySave clears the
     * queued worker's flags so startFromPendingWorkers may start it. That call starts the first
     * eligible pending entry in map iteration order, which need not be this one.
     */
    private fun restartPendingWorker(worker: FileWorker, _tempWorker: FileWorker) {
        val temp = _tempWorker
        Logger.info(TAG, "restartPendingWorker -> id = " + _tempWorker.id)
        makePartsReadyForWork(worker, temp)
        worker.option.startPart = _tempWorker.option.startPart
        if (!_tempWorker.option.onlySave) {
            Logger.info(TAG, "startFromPendingWorkers -> id = " + _tempWorker.id)
            worker.option.onlySave = false
            worker.option.onlyForPrepare = false
            startFromPendingWorkers()
        }
    }

    /**
     * Applies the request's part choice and startPart to the running instance, prepares it if
     * needed and restarts it; the request object is not stored.
     */
    private fun restartWorker(worker: FileWorker, _tempWorker: FileWorker) {
        val temp = _tempWorker
        Logger.info(TAG, "restartWorker -> id = " + _tempWorker.id)
        makePartsReadyForWork(worker, temp)
        worker.option.startPart = _tempWorker.option.startPart
        if (!worker.isPrepared) {
            worker.prepare()
        }
        worker.restart()
    }

    /**
     * Moves at most one worker per call: the first pending entry that is neither onlySave nor
     * onlyForPrepare is started and dequeued. A faild worker is still passed to startWorker and
     * dequeued, but is not added to workers.
     */
    private fun startFromPendingWorkers() {
        if (workers.count() >= FileWorkerOption.maxWorkersCount) {
            Logger.info(TAG, "startFromPendingWorkers -> return")
            return
        }
        if (getLockAllTransfers()) {
            Logger.info(TAG, "startFromPendingWorkers -> transfer is lock return")
            return
        }
        for ((key, value) in pendingWorkers) {
            if (value.option.onlySave || value.option.onlyForPrepare) {
                continue
            }
            Logger.info(TAG, "startFromPendingWorkers -> start worker " + value.id)
            if (value.state != FileWorkerState.faild) {
                workers[value.user.id] = value
            }
            startWorker(value)
            pendingWorkers.remove(key)
            break
        }
    }

    /**
     * onlyForPrepare takes precedence over onlySave. A normal worker is queued when the running
     * limit is reached or transfers are locked; otherwise it is registered, prepared and started.
     */
    private fun startNewWorker(worker: FileWorker) {
        if (worker.option.onlyForPrepare) {
            Logger.info(TAG, "prepareNewWorker -> id = " + worker.id)
            prepareNewWorker(worker)
        } else if (worker.option.onlySave) {
            Logger.info(TAG, "prepareSpoildWorker -> id = " + worker.id)
            prepareSpoildWorker(worker)
        } else {
            if (workers.count() >= FileWorkerOption.maxWorkersCount) {
                Logger.info(TAG, "add to pendings worker -> id = " + worker.id)
                pendingWorkers[worker.user.id] = worker
            } else if (getLockAllTransfers()) {
                Logger.info(TAG, "add to pendings worker -> id = " + worker.id)
                pendingWorkers[worker.user.id] = worker
                Logger.info(TAG, "startNewWorker -> transfer is lock return")
            } else {
                Logger.info(TAG, "startWorker -> id = " + worker.id)
                if (worker.state != FileWorkerState.faild) {
                    workers[worker.user.id] = worker
                }
                worker.prepare()
                startWorker(worker)
            }
        }

    }

    /**
     * start is called on the instance stored in workers under worker.id; if none is stored there,
     * only the progress listener is attached.
     */
    private fun startWorker(worker: FileWorker) {
        val runningWorker = workers[worker.id]
        worker.event?.addProgress(ProgressListener)
        runningWorker?.start()
    }

    /**
     * While transfers are locked, pending workers are left alone and only running ones are
     * stopped.
     */
    internal fun stopTransferFromTimer() {
        if (!getLockAllTransfers()) {
            cancelWorkersFromTimer(pendingWorkers)
        }
        cancelWorkersFromTimer(workers)
    }

    /**
     * Pending workers are checked first, so they win when an id is in both maps; an unknown id
     * does nothing.
     */
    fun cancelTransfer(id: String, state: MessageTransferStatus) {
        for ((key, value) in pendingWorkers) {
            if (key == id) {
                cancelWorker(value, state)
                return
            }
        }
        for ((key, value) in workers) {
            if (key == id) {
                cancelWorker(value, state)
                break
            }
        }
    }

    /**
     * Re-prepares unprepared running workers, then calls start on each running worker; pending
     * workers are untouched.
     */
    fun connectionChanged() {
        if (workers.count() > 0) {
            for ((_, value) in workers) {
                var worker: FileWorker? = value
                if (worker != null) {
                    if (!worker.isPrepared) {
                        worker.prepare()
                    }
                }
                if (worker != null) {
                    worker.start()
                }
            }
        }
    }

    /**
     * After cleanup and removal from both maps, frees a slot for the next pending worker and
     * stamps activity so the idle timer restarts.
     */
    fun fileWorkerCompleted(id: String) {
        Logger.info(TAG, "fileWorkerCompleted -> $id")
        val worker = getWorker(id)
        worker?.onCancel()
        worker?.removeAllParts()
        synchronized(this) {
            workers.remove(id)
            pendingWorkers.remove(id)
        }
        startFromPendingWorkers()
        refreashTimer()
    }

    fun getLockAllTransfers(): Boolean {
        return _lockAllTransfers
    }

    /**
     * Only a change from true to false calls startFromPendingWorkers, which starts at most one
     * worker; locking, or setting the same value, just stores it.
     */
    fun setLockAllTransfers(value: Boolean) {
        if (_lockAllTransfers != value && !value) {
            _lockAllTransfers = value
            startFromPendingWorkers()
        } else {
            _lockAllTransfers = value
        }
    }

    /**
     * A pending entry wins over a running one with the same id; null when the id is in neither
     * map.
     */
    fun getWorker(id: String): FileWorker? {
        var _pendingWorker = pendingWorkers[id]
        if (_pendingWorker != null) {
            return _pendingWorker
        } else {
            val worker = workers[id]
            _pendingWorker = worker
        }
        return _pendingWorker
    }

    /**
     * The timer is created only on the main thread by RefreshTimerAction, which repeats this null
     * check under timerSyncObj.
     */
    fun refreashTimer() {
        activityTime = System.currentTimeMillis()
        if (timer != null) {
            return
        }
        runOnMainThread(RefreshTimerAction)
    }

    /**
     * Fails the worker with FileWorkerError.none and removes it; only removing a running worker
     * frees a slot and starts a pending one.
     */
    fun removeFileWorker(id: String) {
        val worker = workers[id]
        if (worker != null) {
            worker.let { it.faild(FileWorkerError.none) }
            workers.remove(id)
            pendingWorkers.remove(id)
            startFromPendingWorkers()
        } else {
            val pendingWorker = pendingWorkers[id]
            if (pendingWorker != null) {
                pendingWorker.faild(FileWorkerError.none)
                pendingWorkers.remove(id)
            }
        }
    }

    /**
     * Keyed by user.id: a running instance under that key is restarted, else a pending one is
     * updated, and only an unknown key creates a new worker. In the first two cases the passed
     * worker only supplies settings.
     */
    fun startFileWorker(worker: FileWorker) {
        refreashTimer()
        var pendingWorkerId = workers[worker.user.id]
        if (pendingWorkerId != null) {
            restartWorker(pendingWorkerId, worker)
        } else {
            pendingWorkerId = pendingWorkers[worker.user.id]
            if (pendingWorkerId != null) {
                restartPendingWorker(pendingWorkerId, worker)
            }
        }
        if (pendingWorkerId == null) {
            startNewWorker(worker)
        }
    }

    /**
     * Serialises starts against fileWorkerCompleted's map removal and stopFileManager, which lock
     * the same object.
     */
    fun startFileWorkerSync(worker: FileWorker) {
        synchronized(this) { startFileWorker(worker) }
    }

    /**
     * Fails every pending and running worker with close, since transferFailed hits cancelWorker's
     * default branch, but leaves them in both maps.
     */
    fun stopFileManager() {
        synchronized(this) {
            for ((_, value) in pendingWorkers) {
                cancelWorker(value, MessageTransferStatus.transferFailed)
            }
            for ((_, value) in workers) {
                cancelWorker(value, MessageTransferStatus.transferFailed)
            }
        }
    }
}
