/*
 * An exception holding a text message. Equality compares only that text, so the new instance each
 * companion getter creates still equals any other error with the same text.
 */
package com.zalrebex.zangi.core.FileWorker

class FileTransferDecryptError(var msg: String) : Exception(msg) {

    val localizedDescription: String
        get() = msg

    override fun equals(other: Any?): Boolean {
        val err = other as? FileTransferDecryptError ?: return false
        return err.localizedDescription == localizedDescription
    }

    companion object {

        val decryptFaild: FileTransferDecryptError
            get() = FileTransferDecryptError("can't decrypt part")


        val fileNotFound: FileTransferDecryptError
            get() = FileTransferDecryptError("can't find file")


        val fileNotFoundInServer: FileTransferDecryptError
            get() = FileTransferDecryptError("can't find file in server")
    }
}
