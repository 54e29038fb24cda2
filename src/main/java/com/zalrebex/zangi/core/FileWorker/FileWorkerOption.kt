package com.zalrebex.zangi.core.FileWorker

/**
 * How one worker runs (parts, encryption, compression, prepare or save only), and the limits all
 * workers share (companion).
 */
class FileWorkerOption {
    var isPartsEnable = false
    var securityOn = false
    var isCompress = false
    var isDeleteFileFromServer = false
    var onlySave = false
    var onlyForPrepare = false
    var startPart = 0

    /**
     * How many parts of this worker are cut or transferred at once.
     */
    var fileTransferConnectionsCount = FileWorkerOption.fileTransferConnectionsCount

    companion object {
        const val maxWorkersCount = 3
        const val fileTransferConnectionsCount = 3

        /**
         * Milliseconds without any start or progress after which running transfers are stopped.
         */
        const val timerTimeOut = 60000L

        /**
         * Kilobytes per second under which a worker gets a single connection.
         */
        const val transferSpeedForStartTransferWithParts = 100L

        /**
         * Size of one part when a file is sent in parts.
         */
        const val partSize = 512 * 1024
    }
}
