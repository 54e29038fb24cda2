/*
 * Adds a caption, gallery reference and resolution to the base transfer model. A non-empty caption
 * becomes the bean's message both when the bean is configured and before the message is saved and
 * the file sent.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.media.ImageResolution
import com.zalrebex.zangi.core.utils.GalleryObject

open class ImageVideoTransferModel : TransferModel() {

    var caption: String = ""
    var galleryId: Int = -1
    var galleryObject: GalleryObject? = null
    var resolution: ImageResolution = ImageResolution.empty()

    override fun configureTransferBean() {
        // The resolution goes through getImageResolution so subclasses can supply it; the caption
        // is applied after super, so it replaces any message super set.
        transferBean!!.imageResolution = getImageResolution()
        super.configureTransferBean()
        if (caption != "") {
            transferBean?.msg = caption
        }
    }

    override fun createMessageToDBAndSendFile() {
        // An empty caption leaves the bean's existing message unchanged.
        if (caption != "") {
            transferBean?.msg = caption
        }
        super.createMessageToDBAndSendFile()
    }

    open fun getImageResolution(): ImageResolution {
        return resolution
    }

    /**
     * Runs the base reset, then clears galleryId. Caption, galleryObject and resolution keep their values.
     */
    override fun resset() {
        super.resset()
        galleryId = -1
    }
}
