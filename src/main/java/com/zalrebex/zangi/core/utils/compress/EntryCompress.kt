package com.zalrebex.zangi.core.utils.compress

import com.zalrebex.zangi.core.model.sms.ZangiMessage

/**
 * A video waiting to be compressed before it is sent: the original at filePath, the copy to write
 * at tmpFilePath, and the sizes CompressManager measured.
 */
class EntryCompress {

    interface TransferRequestListener : CompressTask.TransferRequestListener

    @JvmField
    var filePath: String? = null

    @JvmField
    var tmpFilePath: String? = null

    @JvmField
    var message: ZangiMessage? = null

    @JvmField
    var originalSize: Long = 0

    @JvmField
    var compressedSize: Long = 0

    @JvmField
    var taskHandle: String? = null

    private var requestListener: TransferRequestListener? = null

    val listener: TransferRequestListener?
        get() = requestListener

    fun setListener(listener: TransferRequestListener?) {
        requestListener = listener
    }
}
