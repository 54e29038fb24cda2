/*
 * Holds a file message's URL, name, type and size, and can rebuild the last three from a JSON
 * string.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.utils.JsonUtils

class FileTransferModelParametrs {
    var fileUrl: String? = null
    var fileName = ""
    var fileType = ""
    var fileSize: Long = 0

    companion object {

        /**
         * An empty string or missing keys leave the defaults, and a fileSize value that is not a
         * Long gives 0. fileUrl is never read from the JSON and stays null.
         */
        fun getFileTransferModelParametrs(json: String): FileTransferModelParametrs {
            val parametrs = FileTransferModelParametrs()
            if (json != "") {
                val map: HashMap<String, Any>? = JsonUtils.fromJson(json)
                parametrs.fileName = map?.get("fileName") as? String ?: ""
                parametrs.fileType = map?.get("fileType") as? String ?: ""
                parametrs.fileSize = map?.get("fileSize") as? Long ?: 0
            }
            return parametrs
        }

    }

}
