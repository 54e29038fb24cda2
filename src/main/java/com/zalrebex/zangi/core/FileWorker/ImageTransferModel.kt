/*
 * Image case of the image/video transfer model: it marks itself as an image message. When a bitmap
 * is set, the size and resolution come from that bitmap; otherwise they fall back to the inherited
 * size and the stored resolution.
 */
package com.zalrebex.zangi.core.FileWorker

import android.graphics.Bitmap
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.media.ImageResolution

class ImageTransferModel : ImageVideoTransferModel() {
    var image: Bitmap? = null
    var imageUrl: String? = null

    init {
        messageType = MessageType.image
    }

    override fun configureTransferBean() {
        // The image and URL go on the bean before super runs; transferBean must already be set or
        // !! throws.
        transferBean!!.image = image
        transferBean!!.fileUrl = imageUrl
        super.configureTransferBean()
    }

    override fun getFileSize(): Int {
        // byteCount is the bitmap's in-memory pixel size, not the size of an encoded file.
        return image?.byteCount ?: super.getFileSize()
    }

    /**
     * The message argument is ignored; the stored imageUrl is always returned.
     */
    override fun getFileUrl(msg: ZangiMessage?): String? {
        return imageUrl
    }

    override fun getImageResolution(): ImageResolution {
        return image?.let {
            ImageResolution(it.width.toFloat(), it.height.toFloat())
        } ?: resolution
    }


}
