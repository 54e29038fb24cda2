package com.zalrebex.zangi.core.FileWorker

/**
 * A worker as the transaction controller sees it: how many transfers it still has to run, how
 * many it may run at once, and how to let it go on when connections are free.
 */
interface IFileWorkerTransaction {
    fun getId(): String

    fun getTransactionsCount(): Int

    fun getMaxTransactionsCount(): Int

    fun startTransaction()
}
