/*
 * Transfer states of a message file, each with the integer code it is stored as, including several
 * named failure variants.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.model.sms.EnumCompanion

enum class MessageTransferStatus(val value: Int) {
    transferNone(0),
    transferDone(1),
    transferCompress(2),
    transferSending(3),
    transferDownloading(4),
    transferCloud(5),
    transferCancel(6),
    transferFailed(7),
    transferFaildByLowDataUsage(8),
    transferFaildByEncryption(9),
    transferFaildByPremium(10);

    companion object: EnumCompanion<Int, MessageTransferStatus>(values().associateBy { it.value }) {
        // A code with no match reads as transferNone instead of throwing, so a stored value
        // outside 0 to 10 appears as no transfer.
        fun fromInt(type: Int) = MessageTransferStatus.valueOf(type) ?: transferNone
    }

}
