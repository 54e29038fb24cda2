/*
 * Contract for turning a relative name or a message into a storage path.
 */
package com.zalrebex.zangi.core.utils.messagetype

import com.zalrebex.zangi.core.model.sms.ZangiMessage

interface MediaPathResolver {
    fun resolvePath(path: String?): String

    fun resolveMessagePath(message: ZangiMessage?): String
}
