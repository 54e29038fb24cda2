/*
 * Uploads a video: it sets the message type to video and supplies videoUrl as the file. The URL is
 * set before the base configuration so size and compression checks see it, and it is also used at
 * send time instead of the message's path.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage

class VideoTransferModel: ImageVideoTransferModel() {
    var videoUrl: String? = null

    init {
        messageType = MessageType.video
    }

    override fun configureTransferBean() {
        transferBean!!.fileUrl = videoUrl
        super.configureTransferBean()
    }

    override fun getFileUrl(msg: ZangiMessage?): String? {
        return videoUrl
    }
}
