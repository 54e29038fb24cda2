/*
 * Keeps one FileTransferManagerProgress per transfer id in a map guarded by the object's own lock.
 * Writers create the entry when it is missing, so progress can be set and a model attached in
 * either order. Readers report 1.0 for an id with no entry. The lock covers only map access: in
 * setProgress and ressetProgress, the progress value is written after the lock is released.
 */
package com.zalrebex.zangi.core.FileWorker

object FileTransferProgress {

    private val progresses: HashMap<String, FileTransferManagerProgress>

    init {
        this.progresses = HashMap()
    }

    fun addProgressModel(key: String?, model: FileTransferManagerProgressModel?) {
        if (key == null) {
            return
        }
        synchronized(FileTransferProgress) {
            var item: FileTransferManagerProgress? = this.progresses[key]
            if (item == null)
                item = FileTransferManagerProgress()
            item!!.model = model
            this.progresses[key] = item
        }
    }

    /**
     * A null key, or an id with no entry, reports 1.0.
     */
    fun getProgress(key: String?): Double {
        if (key == null) {
            return 1.0
        }
        var progressStatus = 1.0
        synchronized(FileTransferProgress) {
            val item = progresses[key]
            if (item != null)
                progressStatus = item.progress
        }
        return progressStatus
    }

    fun removeAllProgresses() {
        synchronized(FileTransferProgress) {
            progresses.clear()
        }
    }

    /**
     * Drops the whole entry, so a later getProgress for this key returns 1.0.
     */
    fun removeProgress(key: String?) {
        if (key == null)
            return
        synchronized(FileTransferProgress) {
            progresses.remove(key)
        }
    }

    /**
     * Detaches only the model; the entry and its progress value stay.
     */
    fun removeProgressModel(key: String?) {
        if (key == null) {
            return
        }
        synchronized(FileTransferProgress) {
            val item = progresses[key]
            item?.model = null
        }
    }

    /**
     * Resets through set_progress, whereas setProgress assigns the progress property. Both write
     * outside the lock to the entry that was found or created under it.
     */
    fun ressetProgress(id: String) {
        var item: FileTransferManagerProgress?
        synchronized(FileTransferProgress) {
            item = progresses[id]
            if (item == null) {
                item = FileTransferManagerProgress()
                progresses[id] = item!!
            }
        }
        item?.set_progress(0.0)
    }

    fun setProgress(id: String, progress: Double) {
        var item: FileTransferManagerProgress?
        synchronized(FileTransferProgress) {
            item = progresses[id]
            if (item == null) {
                val newitem = FileTransferManagerProgress()
                progresses[id] = newitem
                item = newitem
            }
        }
        item?.progress = progress

    }
}
