/*
 * Uploads a voice message, taking the id, file path, amplitude bytes, duration and info from
 * voiceParametrs, which must be set before configuration. The stored voiceUrl is always sent
 * instead of the message's file path.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage

class VoiceTransferModel: TransferModel() {
    var voiceParametrs: VoiceTransferModelParametrs? = null
    private var voiceUrl: String? = null

    init {
        messageType = MessageType.voice
    }

    override fun configureTransferBean() {
        // msgId is replaced first because the base configuration copies it into the bean and
        // builds the remote path from it.
        msgId = voiceParametrs!!.msgId

        voiceUrl = voiceParametrs!!.path
        transferBean!!.fileUrl = voiceUrl
        transferBean!!.msgId = voiceParametrs!!.msgId
        transferBean!!.byteData = voiceParametrs!!.amplitudes
        transferBean!!.msg = voiceParametrs!!.duration
        transferBean!!.msgInfo = voiceParametrs!!.msgInfo

        super.configureTransferBean()
    }

    override fun getFileUrl(msg: ZangiMessage?): String? {
        return voiceUrl
    }
}
