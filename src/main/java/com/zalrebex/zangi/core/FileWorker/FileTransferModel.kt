/*
 * Specializes TransferModel for generic file messages. fileParametrs supplies the URL, name, type
 * and size, which are copied into the transfer bean before the base configuration runs.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.JsonUtils

class FileTransferModel : TransferModel() {

    /**
     * Must be set before configureTransferBean or getFileUrl is called, since both dereference it
     * with !!.
     */
    var fileParametrs: FileTransferModelParametrs? = null

    init {
        messageType = MessageType.file
    }

    private fun setTransferParametrs() {
        // Name, type and size go into msgInfo as JSON. The name also becomes the message text, and
        // the type becomes the file extension.
        val map = HashMap<String, Any>()
        map["fileName"] = fileParametrs!!.fileName
        map["fileType"] = fileParametrs!!.fileType
        map["fileSize"] = fileParametrs!!.fileSize

        val jsonStr = JsonUtils.toJson(map)

        transferBean?.msgInfo = jsonStr
        transferBean?.msg = fileParametrs!!.fileName
        transferBean?.fileSize = fileParametrs!!.fileSize.toString()
        transferBean?.fileExtension = fileParametrs!!.fileType
    }

    override fun configureTransferBean() {
        transferBean!!.fileUrl = fileParametrs!!.fileUrl
        setTransferParametrs()
        super.configureTransferBean()
    }

    /**
     * Returns the parameters' URL whatever message is passed in.
     */
    override fun getFileUrl(msg: ZangiMessage?): String? {
        return fileParametrs!!.fileUrl
    }

    override fun sendFile(message: ZangiMessage?) {
        super.sendFile(message)
    }
}
