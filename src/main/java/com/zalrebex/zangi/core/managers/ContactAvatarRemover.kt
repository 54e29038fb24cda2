/*
 * Deletes a contact's avatar from the remote bucket by sending a FileDeleteRequest for
 * <identifier>/image.png. If the reply has status SUCCESS and a non-empty body list, it then sends
 * one more delete for each object name in that list. On every shown path the completion is called
 * once, and always with true; when follow-up deletes are sent, it waits until each one has
 * answered.
 */
package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.FileWorker.FileDeleteRequest
import java.util.concurrent.atomic.AtomicInteger

class ContactAvatarRemover {

    fun removeContactAvatarFromServer(identifire: String, completition: ((result: Boolean) -> Unit)) {
        val path = identifire + "/" + "image.png"
        val objectsList = ArrayList<String>()
        objectsList.add(path)
        val fileRequest = FileDeleteRequest(objectList = objectsList, bucket = "ellocontactavatar")
        // The response is read as a map carrying "status" and "body" entries.
        fileRequest.sendRequestAsync { response, errorType, status ->
            val result = response as? HashMap<*, *>
            if (result != null) {
                if ((result["status"] as String) == "SUCCESS") {
                    val bodyList = result["body"]
                    val list = bodyList as? ArrayList<*>
                    if (list != null && list.size > 0) {
                        // With three names the counter starts at 3, and each reply lowers it by
                        // one whatever its outcome or order. The completion fires only on the
                        // reply that brings it to 0.
                        val remaining = AtomicInteger(list.size)
                        for (objectName in list) {
                            val deleteRequest = FileDeleteRequest(remotePath = (objectName as String))
                            deleteRequest.sendRequestAsync { response, errorType, status ->
                                if (remaining.decrementAndGet() == 0) {
                                    completition(true)
                                }
                            }
                        }
                    } else {
                        // An empty or missing body, a status other than SUCCESS, and a response
                        // that is not a map all end the call with true as well.
                        completition(true)
                    }
                } else {
                    completition(true)
                }
            } else {
                completition(true)
            }
        }
    }
}
