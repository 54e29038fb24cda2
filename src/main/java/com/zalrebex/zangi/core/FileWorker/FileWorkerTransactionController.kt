/*
 * Shares a fixed budget of transfer connections among file workers. A worker added through
 * addWorker takes as many free connections as it has transactions, or waits in a map keyed by id
 * when none are free. Removing a transaction or a worker calls startNextWorker, which gives the
 * freed connections to active workers first and then promotes waiting ones, starting each on a
 * secondary thread. The budget drops to one connection while the measured transfer speed is below
 * a threshold. The speed is measured once and is reset to 0 when no workers remain. Most public
 * methods lock the object; calculateTransferSpeed does not.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.bytesToKilobytes
import com.zalrebex.zangi.core.utils.runOnSecondaryThread

object FileWorkerTransactionController {

    /**
     * Waiting workers keyed by id; HashMap order is unspecified, so they are not promoted in the
     * order they were added.
     */
    private val waitingWorkers = HashMap<String, FileWorkerTransactionModel>()
    /**
     * The usedTransactionsCount of every entry is subtracted from the connection budget.
     */
    private val activeWorkers = ArrayList<FileWorkerTransactionModel>()
    /**
     * 0 means not measured yet; calculateTransferSpeed writes only while it is 0, and removeWorker
     * sets it back to 0.
     */
    private var _transferSpeed: Long = 0
    private val isLogEnabled = true

    private var transferSpeed: Long
        get() = _transferSpeed
        set(value) {
            _transferSpeed = value
            Logger.info(TAG, "transfer speed = $_transferSpeed")
        }

    /**
     * Keeps only the first measurement, e.g. an offset that converts to 500 kilobytes with size
     * 2000 gives 500 / 2 = 250, truncated by toLong.
     */
    fun calculateTransferSpeed(size: Long, offset: Double) {

        if (transferSpeed != 0.toLong()) {
            return
        }

        transferSpeed = (offset.bytesToKilobytes() / (size.toDouble() / 1000)).toLong()
    }

    /**
     * With no free connection the worker is parked; otherwise it takes all free connections,
     * capped at its own transaction count.
     */
    private fun addWorkerModel(worker: FileWorkerTransactionModel) {
        val freeTransactionsCount = getFreeTransactionsCount()
        if (isLogEnabled) Logger.info(
            TAG,
            "freeTransactionsCount = $freeTransactionsCount"
        )
        if (freeTransactionsCount == 0) {
            waitingWorkers.put(worker.worker.getId(), worker)
        } else {
            setUsedTransactionsCountForWorker(worker, freeTransactionsCount)
            activeWorkers.add(worker)
        }
    }

    private fun getActiveWorkerModel(id: String): FileWorkerTransactionModel? {
        for (worker in activeWorkers) {
            if (worker.worker.getId() == id) {
                return worker
            }
        }

        return null
    }

    /**
     * An unmeasured speed of 0 also counts as slow, so only one connection is allowed until a
     * speed is recorded; e.g. a budget of 4 with active workers using 3 and 1 leaves 0.
     */
    private fun getFreeTransactionsCount(): Int {
        var workerConnectionCount = FileWorkerOption.fileTransferConnectionsCount

        if ((transferSpeed < FileWorkerOption.transferSpeedForStartTransferWithParts) && (transferSpeed > -1)) {
            workerConnectionCount = 1
        }

        for (worker in activeWorkers) {
            workerConnectionCount -= worker.usedTransactionsCount
        }
        return workerConnectionCount
    }

    private fun getTransactionModelById(id: String): FileWorkerTransactionModel? {
        val activeWorker = getActiveWorkerModel(id)
        return if (activeWorker == null) waitingWorkers[id] else activeWorker
    }

    private fun isActiveWorker(id: String): Boolean {
        return getActiveWorkerModel(id) != null
    }

    private fun isExistWorker(id: String): Boolean {
        return getTransactionModelById(id) != null
    }

    /**
     * Only the first match is removed, and the break stops the loop before it indexes past the
     * shortened list.
     */
    private fun removeFromActiveWorkers(id: String) {

        val count = activeWorkers.size
        for (i in 0 until count) {
            val workerMod = activeWorkers[i]
            if (workerMod.worker.getId() == id) {
                activeWorkers.removeAt(i)
                break
            }
        }
    }

    /**
     * Removal happens after the loop in startNextWorker, because changing the map while iterating
     * over it would throw ConcurrentModificationException.
     */
    private fun removeModelsFromWatingWorkers(models: ArrayList<FileWorkerTransactionModel>) {
        for (worker in models) {
            waitingWorkers.remove(worker.worker.getId())
        }
    }

    /**
     * Clamps to the worker's transaction count, e.g. a count of 5 for a worker with 3 transactions
     * gives 3.
     */
    private fun setUsedTransactionsCountForWorker(worker: FileWorkerTransactionModel, count: Int) {
        if (count > worker.allTransactionsCount) {
            worker.usedTransactionsCount = worker.allTransactionsCount
        } else {
            worker.usedTransactionsCount = count
        }

        if (isLogEnabled) Logger.info(
            TAG,
            "usedTransactionsCount = " + worker.usedTransactionsCount + " " + "id = " + worker.worker.getId()
        )
    }

    private fun startNextWorker() {
        val freeTransactionsCount = getFreeTransactionsCount()
        if (isLogEnabled) Logger.info(
            TAG,
            "freeTransactionsCount = $freeTransactionsCount"
        )
        if (freeTransactionsCount == 0) {
            return
        }
        // Each active worker takes every free connection, up to its cap, and is restarted even if
        // its count did not change.
        for (worker in activeWorkers) {
            val usedCount = worker.usedTransactionsCount + getFreeTransactionsCount()
            setUsedTransactionsCountForWorker(worker, usedCount)
            runOnSecondaryThread { worker.worker.startTransaction() }
            if (getFreeTransactionsCount() == 0) {
                return
            }
        }

        val workersForRemove = ArrayList<FileWorkerTransactionModel>()
        for ((_, worker) in waitingWorkers) {
            // The free count is nonzero here, so addWorkerModel activates the worker instead of
            // parking it again.
            addWorkerModel(worker)
            runOnSecondaryThread { worker.worker.startTransaction() }
            workersForRemove.add(worker)
            if (getFreeTransactionsCount() == 0) {
                break
            }
        }

        removeModelsFromWatingWorkers(workersForRemove)
    }

    @Synchronized
    fun addWorker(worker: IFileWorkerTransaction) {
        // Ids already active or waiting are ignored, so adding the same worker twice has no
        // effect.
        if (isExistWorker(worker.getId())) return
        if (isLogEnabled) Logger.info(TAG, "add worker " + worker.getId())

        val workerModel = FileWorkerTransactionModel()
        workerModel.worker = worker
        workerModel.allTransactionsCount = worker.getTransactionsCount()
        addWorkerModel(workerModel)
    }

    fun getFreeTransactionsCountForWorker(id: String): Int {
        synchronized(this) {
            // An active worker gets the smaller of its used count and getMaxTransactionsCount(). A
            // waiting worker gets 0 and, when nothing is active, calls startNextWorker. An unknown
            // id gets 0.
            if (waitingWorkers[id] == null) {
                val worker = getActiveWorkerModel(id)
                if (worker != null) {
                    var count = worker.worker.getMaxTransactionsCount()
                    if (worker.usedTransactionsCount < count) count = worker.usedTransactionsCount
                    return count
                }
            } else if (activeWorkers.size == 0) startNextWorker()
        }
        return 0
    }

    @Synchronized
    fun removeTransaction(id: String) {
        val worker = getTransactionModelById(id)
        if (worker != null) {
            // On the last transaction the worker leaves the active list. Otherwise used is trimmed
            // to the remaining count, e.g. 3 used of 3 becomes 2 of 2, which frees one connection
            // for startNextWorker.
            if (worker.allTransactionsCount == 1) {
                removeFromActiveWorkers(id)
            } else {
                worker.allTransactionsCount--
                if (worker.allTransactionsCount < worker.usedTransactionsCount) {
                    worker.usedTransactionsCount = worker.allTransactionsCount
                }
            }
        }

        startNextWorker()
    }

    @Synchronized
    fun removeWorker(worker: IFileWorkerTransaction) {
        waitingWorkers.remove(worker.getId())
        removeFromActiveWorkers(worker.getId())
        startNextWorker()

        // With no workers left the speed goes back to 0, so the next batch measures it again.
        if (waitingWorkers.size == 0 && activeWorkers.size == 0) {
            transferSpeed = 0
        }
    }

}
