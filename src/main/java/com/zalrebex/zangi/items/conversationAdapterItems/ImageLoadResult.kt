package com.zalrebex.zangi.items.conversationAdapterItems

import android.graphics.Bitmap
import com.zalrebex.zangi.core.model.sms.ZangiMessage

/**
 * A picture loaded for one tile of a media bubble: the bitmap (null when the message is gone),
 * its message, the tile's slot, the message's database id (-1 if unknown), the load error if any,
 * and whether a thumbnail file exists.
 */
class ImageLoadResult(
    val bitmap: Bitmap?,
    var message: ZangiMessage?,
    val index: Int,
    val id: Long,
    val error: Throwable?,
    val thumbExist: Boolean
)
