/*
 * Keeps, for the whole process, the photo and video transfers picked in the gallery: one list of
 * all transfers in pick order, separate photo and video lists, and a map from a gallery entry's id
 * to its transfer. startTransfer builds an image or video model for an entry, sets its
 * conversation, starts its preparation, then files it in the lists and the map. isTransferring and
 * cancelTransferFor look transfers up by the entry id. Most methods lock on the object itself, and
 * cancelling calls remove() on the model before dropping it from every collection.
 */
package com.zalrebex.zangi.screens.sms.gallery

import com.zalrebex.zangi.core.FileWorker.ImageTransferModel
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.FileWorker.VideoTransferModel
import com.zalrebex.zangi.core.enums.ListItemType
import com.zalrebex.zangi.core.utils.GalleryObject
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry

object GalleryTransferManager {
    /**
     * getAllTransfers hands out this same list, not a copy.
     */
    private val allTransfers = ArrayList<ImageVideoTransferModel>()
    /**
     * Public, mutable lists that callers can read and change directly.
     */
    val videoTransfers = ArrayList<ImageVideoTransferModel>()
    val photoTransfers = ArrayList<ImageVideoTransferModel>()
    /**
     * Maps a gallery id (imageId or videoId) to its transfer. A second transfer with the same id
     * replaces the first in the map, while both stay in the lists.
     */
    private val imageTransferModels = HashMap<Int, ImageVideoTransferModel>()

    /**
     * The live list of picked items, in the order they were picked.
     */
    @JvmStatic
    fun getAllTransfers(): ArrayList<ImageVideoTransferModel> = allTransfers

    fun addTransfers(list: ArrayList<ImageVideoTransferModel>) {
        synchronized(this) {
            allTransfers.addAll(list)
            for (item in list) {
                // An item counts as a photo only when its gallery object's type is PHOTO_ENTRY.
                // Everything else takes the video branch and is cast to VideoEntry.
                val type = item.galleryObject?.type
                if (type == ListItemType.PHOTO_ENTRY) {
                    photoTransfers.add(item)
                    imageTransferModels[(item.galleryObject as PhotoEntry).imageId] =
                        item
                } else {
                    videoTransfers.add(item)
                    imageTransferModels[(item.galleryObject as VideoEntry).videoId] =
                        item
                }
            }
        }
    }

    /**
     * Files the model as a photo and does not touch the id map. startImageTransfer calls this
     * under startTransfer's lock and adds the map entry afterwards.
     */
    fun addTransfer(model: ImageVideoTransferModel) {
        allTransfers.add(model)
        photoTransfers.add(model)
    }

    private fun startVideoTransfer(videoEntry: VideoEntry, conversationId: String) {
        val videoTransferModel = VideoTransferModel()
        videoTransferModel.galleryObject = videoEntry
        videoTransferModel.galleryId = videoEntry.videoId
        videoTransferModel.videoUrl = videoEntry.path
        videoTransferModel.conversationId = conversationId
        // Preparation starts before the model is put into the lists and the map.
        videoTransferModel.prepareAsync()
        allTransfers.add(videoTransferModel)
        videoTransfers.add(videoTransferModel)
        imageTransferModels[videoEntry.videoId] = videoTransferModel
    }

    private fun startImageTransfer(photoEntry: PhotoEntry, conversationId: String) {
        val imageTransferModel = ImageTransferModel()
        imageTransferModel.galleryObject = photoEntry
        imageTransferModel.galleryId = photoEntry.imageId
        imageTransferModel.imageUrl = photoEntry.path
        imageTransferModel.conversationId = conversationId
        // Preparation starts here too, before addTransfer lists the model.
        imageTransferModel.prepareAsync()
        addTransfer(imageTransferModel)
        imageTransferModels[photoEntry.imageId] = imageTransferModel
    }

    fun startTransfer(objectType: GalleryObject, conversationId: String) {
        synchronized(this) {
            // An object that is neither a VideoEntry nor a PhotoEntry is ignored.
            if (objectType is VideoEntry) {
                startVideoTransfer(objectType, conversationId)
            } else if (objectType is PhotoEntry) {
                startImageTransfer(objectType, conversationId)
            }
        }
    }

    fun clearAll() {
        synchronized(this) {
            allTransfers.clear()
            photoTransfers.clear()
            videoTransfers.clear()
            imageTransferModels.clear()
        }
    }

    fun isTransferring(galleryObject: GalleryObject?): Boolean {
        synchronized(this) {
            for (imageVideoTransferModel in allTransfers) {
                // The match is by entry id alone, so any model whose entry has the same imageId or
                // videoId counts, whatever its type.
                if (getEntryId(imageVideoTransferModel.galleryObject as GalleryObject?) == getEntryId(
                        galleryObject
                    )
                ) {
                    return true
                }
            }
            return false
        }
    }

    fun cancelAll() {
        synchronized(this) {
            // Each model's remove() runs under the lock. clearAll then empties every collection in
            // a second locked step.
            val iterator: Iterator<*> = allTransfers.iterator()
            while (iterator.hasNext()) {
                (iterator.next() as ImageVideoTransferModel).remove()
            }
        }
        clearAll()
    }

    fun removeTransferAt(index: Int): ImageVideoTransferModel? {
        // The bounds check runs under the lock; an out-of-range index returns null.
        val imageVideoTransferModel =
            synchronized(this) {
                if (index < 0 || index >= allTransfers.size) {
                    return null
                }
                allTransfers[index]
            }
        // The cancel runs outside the first lock, and cancelTransfer takes the lock again.
        cancelTransfer(imageVideoTransferModel)
        return imageVideoTransferModel
    }

    fun cancelTransfer(imageVideoTransferModel: ImageVideoTransferModel?) {
        imageVideoTransferModel?.let {
            // The model's remove() and its removal from every collection happen under one lock. A
            // null model does nothing.
            synchronized(this) {
                it.remove()
                removeTransfer(it)
            }
        }
    }

    fun cancelTransferFor(galleryObject: GalleryObject?) {
        var imageVideoTransferModel: ImageVideoTransferModel? = null
        synchronized(this) {
            val entryId = getEntryId(galleryObject)
            // Only a photo or video entry is looked up. Anything else leaves the model null, which
            // cancelTransfer ignores.
            if (entryId != -1) {
                imageVideoTransferModel = imageTransferModels[entryId]
            }
        }
        cancelTransfer(imageVideoTransferModel)
    }

    fun removeTransfer(imageVideoTransferModel: ImageVideoTransferModel?) {
        // Takes no lock itself; cancelTransfer calls it while holding the lock. The map entry is
        // dropped by galleryId, which the start methods set to the entry's id.
        if (imageVideoTransferModel != null) {
            allTransfers.remove(imageVideoTransferModel)
            photoTransfers.remove(imageVideoTransferModel)
            videoTransfers.remove(imageVideoTransferModel)
            imageTransferModels.remove(imageVideoTransferModel.galleryId)
        }
    }

    private fun getEntryId(galleryObject: GalleryObject?): Int {
        // Returns -1 for null and for any object that is neither kind.
        return if (galleryObject is VideoEntry) {
            galleryObject.videoId
        } else if (galleryObject is PhotoEntry) {
            galleryObject.imageId
        } else {
            -1
        }
    }
}
