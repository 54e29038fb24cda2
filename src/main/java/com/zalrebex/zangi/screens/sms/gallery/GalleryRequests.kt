package com.zalrebex.zangi.screens.sms.gallery

/**
 * What the gallery is opened for, and the keys of its requests.
 */
object GalleryRequests {

    /**
     * What the picked media is for. The gallery gets it as the DESTINATION_ENUM_KEY extra.
     */
    enum class GalleryDestinationType {
        SELECT_IMAGE_FOR_PROFILE, SELECT_IMAGE_AND_VIDEO
    }

    /**
     * Kinds of work a gallery selection screen is shown for.
     */
    enum class GalleryOpenRequest

    /**
     * Keys of the extra arguments handed to a gallery selection screen.
     */
    enum class GalleryArgKey

    @JvmField
    val SELECT_IMAGE_FOR_PROFILE = GalleryDestinationType.SELECT_IMAGE_FOR_PROFILE
}
