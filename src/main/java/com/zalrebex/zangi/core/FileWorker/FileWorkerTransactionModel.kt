/*
 * Bookkeeping for each worker: its remaining transactions and how many connections it holds.
 */
package com.zalrebex.zangi.core.FileWorker

class FileWorkerTransactionModel {
    lateinit var worker: IFileWorkerTransaction
    var allTransactionsCount = 0
    var usedTransactionsCount = 0
}
